package com.obvavik.db.model;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;

/**
 * A piece of content of an XLink.
 */
public class Content extends DBObject {

  /** The identifier, set when stored. */
  private Long id;

  private String type;

  private String data;

  private XLink xlink;

  /**
   * @param db the database the object is meant for
   * @return a new Content, not yet stored.
   */
  public static Content create(Database db) {
    return new Content();
  }

  /**
   * Stores this object.
   *
   * @param db the database
   * @return the stored object.
   * @throws DatabaseException when it cannot be stored.
   */
  public Content insert(Database db) throws DatabaseException {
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
   * @return the type.
   */
  public String getType() {
    return this.type;
  }

  /**
   * @param type the type
   */
  public void setType(String type) {
    this.type = type;
  }

  /**
   * @return the data.
   */
  public String getData() {
    return this.data;
  }

  /**
   * @param data the data
   */
  public void setData(String data) {
    this.data = data;
  }

  /**
   * @param xlink the XLink this content belongs to
   */
  void setXLink(XLink xlink) {
    this.xlink = xlink;
  }
}
