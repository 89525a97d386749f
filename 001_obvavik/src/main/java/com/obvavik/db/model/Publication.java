package com.obvavik.db.model;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;

/**
 * A publication of an XLink (a version) on a host.
 */
public class Publication extends DBObject {

  /** The identifier, set when stored. */
  private Long id;

  private String publicationId;

  private Host host;

  private Long xlinkId;

  /**
   * @param db the database the object is meant for
   * @return a new Publication, not yet stored.
   */
  public static Publication create(Database db) {
    return new Publication();
  }

  /**
   * Stores this object.
   *
   * @param db the database
   * @return the stored object.
   * @throws DatabaseException when it cannot be stored.
   */
  public Publication insert(Database db) throws DatabaseException {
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
   * @return the publicationId.
   */
  public String getPublicationId() {
    return this.publicationId;
  }

  /**
   * @param publicationId the publicationId
   */
  public void setPublicationId(String publicationId) {
    this.publicationId = publicationId;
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
   * @param xlinkId the xlinkId
   */
  public void setXlinkId(Long xlinkId) {
    this.xlinkId = xlinkId;
  }

  /**
   * @return the id of the published XLink.
   */
  public Long getXLinkId() {
    return this.xlinkId;
  }
}
