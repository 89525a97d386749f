package com.obvavik.db.model;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;

/**
 * A subgroup of a group (its members belong to the group).
 */
public class GroupForGroup extends DBObject {

  /** The identifier, set when stored. */
  private Long id;

  private Group group;

  private Group memberGroup;

  private Boolean listed;

  private String roleFlags;

  private String notification;

  /**
   * @param db the database the object is meant for
   * @return a new GroupForGroup, not yet stored.
   */
  public static GroupForGroup create(Database db) {
    return new GroupForGroup();
  }

  /**
   * Stores this object.
   *
   * @param db the database
   * @return the stored object.
   * @throws DatabaseException when it cannot be stored.
   */
  public GroupForGroup insert(Database db) throws DatabaseException {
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
   * @return the memberGroup.
   */
  public Group getMemberGroup() {
    return this.memberGroup;
  }

  /**
   * @param memberGroup the memberGroup
   */
  public void setMemberGroup(Group memberGroup) {
    this.memberGroup = memberGroup;
  }

  /**
   * @return the listed.
   */
  public Boolean getListed() {
    return this.listed;
  }

  /**
   * @param listed the listed
   */
  public void setListed(Boolean listed) {
    this.listed = listed;
  }

  /**
   * @return the roleFlags.
   */
  public String getRoleFlags() {
    return this.roleFlags;
  }

  /**
   * @param roleFlags the roleFlags
   */
  public void setRoleFlags(String roleFlags) {
    this.roleFlags = roleFlags;
  }

  /**
   * @return the notification.
   */
  public String getNotification() {
    return this.notification;
  }

  /**
   * @param notification the notification
   */
  public void setNotification(String notification) {
    this.notification = notification;
  }
}
