package com.obvavik.db.model;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;

/**
 * Another name of a host.
 */
public class HostAlias extends DBObject {

  /** The identifier, set when stored. */
  private Long id;

  private String name;

  private Host host;

  /**
   * @param db the database the object is meant for
   * @return a new HostAlias, not yet stored.
   */
  public static HostAlias create(Database db) {
    return new HostAlias();
  }

  /**
   * Stores this object.
   *
   * @param db the database
   * @return the stored object.
   * @throws DatabaseException when it cannot be stored.
   */
  public HostAlias insert(Database db) throws DatabaseException {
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
   * @return the name.
   */
  public String getName() {
    return this.name;
  }

  /**
   * @param name the name
   */
  public void setName(String name) {
    this.name = name;
  }

  /**
   * @return the host.
   */
  public Host getHost() {
    return this.host;
  }

  /**
   * @param host the host
   */
  public void setHost(Host host) {
    this.host = host;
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
