package com.obvavik.db.model;

/**
 * The role of a member in a group.
 */
public enum Role {

  /** Reads and comments. */
  REVIEWER("reviewer", false, false),

  /** Also edits documents. */
  CONTRIBUTOR("contributor", true, false),

  /** Also approves. */
  APPROVER("approver", true, false),

  /** Moderates the group. */
  MODERATOR("moderator", true, true),

  /** Moderates and approves. */
  MODERATOR_AND_APPROVER("moderator_and_approver", true, true);

  private final String attribute;

  private final boolean editor;

  private final boolean moderator;

  Role(String attribute, boolean editor, boolean moderator) {
    this.attribute = attribute;
    this.editor = editor;
    this.moderator = moderator;
  }

  /**
   * @return the name of the role in XML attributes.
   */
  public String attribute() {
    return this.attribute;
  }

  /**
   * @return whether a member with this role edits documents.
   */
  public boolean isEditor() {
    return this.editor;
  }

  /**
   * @return whether a member with this role moderates the group.
   */
  public boolean isModerator() {
    return this.moderator;
  }
}
