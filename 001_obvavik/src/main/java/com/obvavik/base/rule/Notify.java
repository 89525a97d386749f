package com.obvavik.base.rule;

/**
 * Who is told of a new version or workflow of a document.
 */
public enum Notify {

  /** Nobody. */
  SILENT,

  /** The members who asked to be told. */
  NORMAL,

  /** Every member of the group. */
  ANNOUNCE,

  /** Not a known value. */
  UNKNOWN;

  /**
   * @param value The name of a value, in any case
   * @return the value, {@link #UNKNOWN} if there is none by that name (or it is <code>null</code>).
   */
  public static Notify fromString(String value) {
    if (value != null) {
      for (Notify n : values()) {
        if (n != UNKNOWN && n.name().equalsIgnoreCase(value.trim())) return n;
      }
    }
    return UNKNOWN;
  }

}
