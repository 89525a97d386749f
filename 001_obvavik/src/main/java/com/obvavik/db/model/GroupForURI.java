package com.obvavik.db.model;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;

/**
 * What a group says about a URI (an external one): title, description, labels.
 */
public class GroupForURI extends DBObject {

  /** The identifier, set when stored. */
  private Long id;

  private Group group;

  private URI uri;

  private String title;

  private String description;

  private String labels;

  private Boolean archived;

  /**
   * @param db the database the object is meant for
   * @return a new GroupForURI, not yet stored.
   */
  public static GroupForURI create(Database db) {
    return new GroupForURI();
  }

  /**
   * Stores this object.
   *
   * @param db the database
   * @return the stored object.
   * @throws DatabaseException when it cannot be stored.
   */
  public GroupForURI insert(Database db) throws DatabaseException {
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
   * @param uri the uri
   */
  public void setUri(URI uri) {
    this.uri = uri;
  }

  /**
   * @return the title.
   */
  public String getTitle() {
    return this.title;
  }

  /**
   * @param title the title
   */
  public void setTitle(String title) {
    this.title = title;
  }

  /**
   * @return the description.
   */
  public String getDescription() {
    return this.description;
  }

  /**
   * @param description the description
   */
  public void setDescription(String description) {
    this.description = description;
  }

  /**
   * @return the labels.
   */
  public String getLabels() {
    return this.labels;
  }

  /**
   * @param labels the labels
   */
  public void setLabels(String labels) {
    this.labels = labels;
  }

  /**
   * @param archived the archived
   */
  public void setArchived(Boolean archived) {
    this.archived = archived;
  }

  /**
   * @return the URI.
   */
  public URI getURI() {
    return this.uri;
  }

  /**
   * @return whether the group archived the URI.
   */
  public boolean isArchived() {
    return Boolean.TRUE.equals(this.archived);
  }
}
