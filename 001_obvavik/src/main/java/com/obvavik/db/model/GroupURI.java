package com.obvavik.db.model;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.Predicate;

/**
 * The folder (scheme, host, port and path) of a group.
 */
public class GroupURI extends DBObject {

  /** The identifier, set when stored. */
  private Long id;

  private Host host;

  private String scheme;

  private Integer port;

  private String path;

  private Boolean external;

  private Set<Group> groups = new HashSet<>();

  /**
   * @param db the database the object is meant for
   * @return a new GroupURI, not yet stored.
   */
  public static GroupURI create(Database db) {
    return new GroupURI();
  }

  /**
   * Stores this object.
   *
   * @param db the database
   * @return the stored object.
   * @throws DatabaseException when it cannot be stored.
   */
  public GroupURI insert(Database db) throws DatabaseException {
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
   * @return the scheme.
   */
  public String getScheme() {
    return this.scheme;
  }

  /**
   * @param scheme the scheme
   */
  public void setScheme(String scheme) {
    this.scheme = scheme;
  }

  /**
   * @return the port.
   */
  public Integer getPort() {
    return this.port;
  }

  /**
   * @param port the port
   */
  public void setPort(Integer port) {
    this.port = port;
  }

  /**
   * @return the path.
   */
  public String getPath() {
    return this.path;
  }

  /**
   * @param path the path
   */
  public void setPath(String path) {
    this.path = path;
  }

  /**
   * @return the external.
   */
  public Boolean getExternal() {
    return this.external;
  }

  /**
   * @param p the filter, ordering and page
   * @return the groups of this folder that the predicate selects.
   */
  public Iterator<Group> getGroups(Predicate p) {
    return related(p, Group.class, "groupURIs.contains(?)", this);
  }

  /**
   * @param p the filter, ordering and page
   * @return the documents in this folder that the predicate selects.
   */
  public Iterator<URI> getURIs(Predicate p) {
    return related(p, URI.class, "groupURIs.contains(?)", this);
  }
}
