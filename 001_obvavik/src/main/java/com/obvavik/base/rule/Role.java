package com.obvavik.base.rule;

/**
 * The role of a member in a group, as the membership forms name it. A membership holds it in its
 * editor flag (contributors and above) and editor flags: 'a' an approver, 'e' a manager of the
 * group (moderators and approvers have it); moderators are those with a moderator record.
 */
public enum Role {

  /** Reads and comments. */
  REVIEWER("reviewer", "Reviewer", false, false, false),

  /** Also edits documents. */
  CONTRIBUTOR("contributor", "Contributor", true, false, false),

  /** Also approves. */
  APPROVER("approver", "Approver", true, true, false),

  /** Moderates the group. */
  MODERATOR("moderator", "Moderator", true, false, true),

  /** Moderates and approves. */
  MODERATOR_AND_APPROVER("moderator_and_approver", "Moderator and Approver", true, true, true);

  private final String attribute;

  private final String title;

  private final boolean editor;

  private final boolean approver;

  private final boolean moderator;

  Role(String attribute, String title, boolean editor, boolean approver, boolean moderator) {
    this.attribute = attribute;
    this.title = title;
    this.editor = editor;
    this.approver = approver;
    this.moderator = moderator;
  }

  /** @return the name of the role in XML attributes. */
  public String attribute() {
    return this.attribute;
  }

  /** @return whether the role edits documents. */
  public boolean isEditor() {
    return this.editor;
  }

  /** @return whether the role moderates the group. */
  public boolean isModerator() {
    return this.moderator;
  }

  /**
   * @return the editor flags of this role: "ae" for an approver, "e" for a moderator, else "".
   */
  public String getFlags() {
    return this.approver ? "ae" : this.moderator ? "e" : "";
  }

  /**
   * @param flags The editor flags of a membership (may be <code>null</code>)
   * @return the flags with the role letters of this role instead of those they had.
   */
  public String updateFlags(String flags) {
    String f = flags != null ? flags.replace("e", "").replace("a", "") : "";
    return f + getFlags();
  }

  /**
   * @param title The title of a role ("Reviewer", "Moderator and Approver"...), or its attribute
   *              name, in any case
   * @return the role, <code>null</code> if there is none by that title.
   */
  public static Role forTitle(String title) {
    if (title == null) return null;
    for (Role r : values()) {
      if (r.title.equalsIgnoreCase(title.trim()) || r.attribute.equalsIgnoreCase(title.trim())) return r;
    }
    return null;
  }

  /**
   * @param attribute The attribute name of a role ("reviewer", "moderator_and_approver"...)
   * @return the role, <code>null</code> if there is none by that name.
   */
  public static Role forAttribute(String attribute) {
    if (attribute == null) return null;
    for (Role r : values()) {
      if (r.attribute.equals(attribute)) return r;
    }
    return null;
  }

  /**
   * @param flags     The editor flags
   * @param editor    Whether the membership is an editor one
   * @param moderator Whether the member moderates the group
   * @return the role these make.
   */
  static Role of(String flags, boolean editor, boolean moderator) {
    boolean approver = flags != null && flags.indexOf('a') != -1;
    boolean edits = editor || (flags != null && flags.indexOf('e') != -1);
    if (moderator) return approver ? MODERATOR_AND_APPROVER : MODERATOR;
    if (approver) return APPROVER;
    return edits ? CONTRIBUTOR : REVIEWER;
  }

}
