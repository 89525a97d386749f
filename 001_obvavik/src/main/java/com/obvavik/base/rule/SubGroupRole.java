package com.obvavik.base.rule;

/**
 * The role that the members of a subgroup have in its parent group, as its role flags hold it
 * ('e' editor, 'a' approver).
 */
public enum SubGroupRole {

  /** Reads and comments. */
  REVIEWER("reviewer"),

  /** Also edits documents. */
  CONTRIBUTOR("contributor"),

  /** Also approves. */
  APPROVER("approver");

  private final String attribute;

  SubGroupRole(String attribute) {
    this.attribute = attribute;
  }

  /** @return the name of the role in XML attributes. */
  public String attribute() {
    return this.attribute;
  }

  /**
   * @param flags The role flags of a subgroup membership
   * @return the role.
   */
  public static SubGroupRole forGroupForGroupFlags(String flags) {
    if (flags != null && flags.indexOf('a') != -1) return APPROVER;
    if (flags != null && flags.indexOf('e') != -1) return CONTRIBUTOR;
    return REVIEWER;
  }

}
