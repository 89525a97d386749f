package com.obvavik.db.model;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;

/**
 * The link between a group and an XLink shared with it.
 */
public class GroupForXLink extends DBObject {

  /** The identifier, set when stored. */
  private Long id;

  private Group group;

  private XLink xlink;

  /**
   * @param db the database the object is meant for
   * @return a new GroupForXLink, not yet stored.
   */
  public static GroupForXLink create(Database db) {
    return new GroupForXLink();
  }

  /**
   * Stores this object.
   *
   * @param db the database
   * @return the stored object.
   * @throws DatabaseException when it cannot be stored.
   */
  public GroupForXLink insert(Database db) throws DatabaseException {
    return store(db, this);
  }

  /**
   * @return the identifier, <code>null</code> until stored.
   */
  @Override
  public Long getId() {
    return this.id;
  }

  /**
   * @return the group.
   */
  public Group getGroup() {
    return this.group;
  }

  /**
   * @param group the group
   */
  public void setGroup(Group group) {
    this.group = group;
  }

  /**
   * @param xlink the xlink
   */
  public void setXlink(XLink xlink) {
    this.xlink = xlink;
  }

  /**
   * @return the XLink.
   */
  public XLink getXLink() {
    return this.xlink;
  }

  /**
   * Deletes this object.
   *
   * @param db the database
   * @throws DatabaseException when it cannot be deleted.
   */
  public void delete(Database db) throws DatabaseException {
    remove(db, this);
  }
}
