package com.obvavik.db.model;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;

/**
 * The link between a locator and an XLink, with the role of the locator.
 */
public class LocatorForXLink extends DBObject {

  /** The identifier, set when stored. */
  private Long id;

  private Locator locator;

  private XLink xlink;

  private String role;

  /**
   * @param db the database the object is meant for
   * @return a new LocatorForXLink, not yet stored.
   */
  public static LocatorForXLink create(Database db) {
    return new LocatorForXLink();
  }

  /**
   * Stores this object.
   *
   * @param db the database
   * @return the stored object.
   * @throws DatabaseException when it cannot be stored.
   */
  public LocatorForXLink insert(Database db) throws DatabaseException {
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
   * @return the locator.
   */
  public Locator getLocator() {
    return this.locator;
  }

  /**
   * @param locator the locator
   */
  public void setLocator(Locator locator) {
    this.locator = locator;
  }

  /**
   * @param xlink the xlink
   */
  public void setXlink(XLink xlink) {
    this.xlink = xlink;
  }

  /**
   * @return the role.
   */
  public String getRole() {
    return this.role;
  }

  /**
   * @param role the role
   */
  public void setRole(String role) {
    this.role = role;
  }

  /**
   * @return the XLink.
   */
  public XLink getXLink() {
    return this.xlink;
  }
}
