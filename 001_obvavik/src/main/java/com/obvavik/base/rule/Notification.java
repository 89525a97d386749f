package com.obvavik.base.rule;

/**
 * How a member is told of the new comments of a group (the notification of a membership).
 */
public enum Notification {

  /** Not told. */
  NONE("None"),

  /** Told of each comment. */
  IMMEDIATE("Immediate"),

  /** Told once a day. */
  DAILY("Daily");

  /** The value stored in memberships. */
  private final String type;

  Notification(String type) {
    this.type = type;
  }

  /**
   * @return the value stored in memberships: "None", "Immediate" or "Daily".
   */
  public String type() {
    return this.type;
  }

  /**
   * @param type A stored value, in any case
   * @return the notification, <code>null</code> if there is none of this type.
   */
  public static Notification forType(String type) {
    if (type != null) {
      for (Notification n : values()) {
        if (n.type.equalsIgnoreCase(type.trim())) return n;
      }
    }
    return null;
  }

  /**
   * The default notification of a group: flag 'n' gives {@link #NONE} (before 'i'), flag 'i' gives
   * {@link #DAILY}, otherwise {@link #IMMEDIATE}.
   *
   * @param flags The flags of the group (may be <code>null</code>)
   * @return the default notification.
   */
  public static Notification forFlags(String flags) {
    if (flags != null && flags.indexOf('n') != -1) return NONE;
    if (flags != null && flags.indexOf('i') != -1) return DAILY;
    return IMMEDIATE;
  }

}
