package com.obvavik.db.util;

/**
 * Flags kept as a string of letters, one letter a flag.
 */
public final class Flags {

  private Flags() {
  }

  /**
   * @param flags the flags, may be <code>null</code>
   * @param flag  the flag to set
   * @return the flags with this one.
   */
  public static String add(String flags, char flag) {
    if (flags == null) return String.valueOf(flag);
    return flags.indexOf(flag) >= 0 ? flags : flags + flag;
  }

  /**
   * @param flags the flags, may be <code>null</code>
   * @param flag  the flag to clear
   * @return the flags without this one.
   */
  public static String remove(String flags, char flag) {
    if (flags == null) return "";
    return flags.replace(String.valueOf(flag), "");
  }
}
