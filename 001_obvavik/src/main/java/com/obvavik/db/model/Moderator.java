package com.obvavik.db.model;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;

/**
 * The moderation quota of a membership.
 */
public class Moderator extends DBObject {

  /** The identifier, set when stored. */
  private Long id;

  private Integer quota;

  private Integer quotaReceived;

  /**
   * @param db the database the object is meant for
   * @return a new Moderator, not yet stored.
   */
  public static Moderator create(Database db) {
    return new Moderator();
  }

  /**
   * Stores this object.
   *
   * @param db the database
   * @return the stored object.
   * @throws DatabaseException when it cannot be stored.
   */
  public Moderator insert(Database db) throws DatabaseException {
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
   * @return the quota.
   */
  public Integer getQuota() {
    return this.quota;
  }

  /**
   * @param quota the quota
   */
  public void setQuota(Integer quota) {
    this.quota = quota;
  }

  /**
   * @return the quotaReceived.
   */
  public Integer getQuotaReceived() {
    return this.quotaReceived;
  }

  /**
   * @param quotaReceived the quotaReceived
   */
  public void setQuotaReceived(Integer quotaReceived) {
    this.quotaReceived = quotaReceived;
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
