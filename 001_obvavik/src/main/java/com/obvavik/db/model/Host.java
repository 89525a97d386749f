package com.obvavik.db.model;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;

/**
 * A host name that URIs are on.
 */
public class Host extends DBObject {

  /** The identifier, set when stored. */
  private Long id;

  private String name;

  private Boolean external;

  private Set<HostAlias> hostAliases = new HashSet<>();

  /**
   * @param db the database the object is meant for
   * @return a new Host, not yet stored.
   */
  public static Host create(Database db) {
    return new Host();
  }

  /**
   * Stores this object.
   *
   * @param db the database
   * @return the stored object.
   * @throws DatabaseException when it cannot be stored.
   */
  public Host insert(Database db) throws DatabaseException {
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
   * @param external the external
   */
  public void setExternal(Boolean external) {
    this.external = external;
  }

  /**
   * @return the aliases of this host.
   */
  public Iterator<HostAlias> getHostAliases() {
    return new ArrayList<>(this.hostAliases).iterator();
  }

  /**
   * @return whether the host is external.
   */
  public boolean isExternal() {
    return Boolean.TRUE.equals(this.external);
  }

  /**
   * @param child the alias to add
   */
  public void addHostAliases(HostAlias child) {
    child.setHost(this);
    this.hostAliases.add(child);
  }

  /**
   * Deletes this object and its aliases.
   *
   * @param db the database
   * @throws DatabaseException when it cannot be deleted.
   */
  public void delete(Database db) throws DatabaseException {
    db.getPersistenceManager().deletePersistentAll(this.hostAliases);
    remove(db, this);
  }
}
