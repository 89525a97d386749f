package com.obvavik.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * String utilities.
 */
public final class Strings {

  private Strings() {
  }

  /**
   * @param s a string or <code>null</code>
   * @return <code>true</code> if it is <code>null</code> or empty.
   */
  public static boolean isEmpty(String s) {
    return s == null || s.isEmpty();
  }

  /**
   * Splits a string at each separator; empty parts are kept, except that an empty string gives none.
   *
   * @param s   the string to split
   * @param sep the separator
   * @return the parts.
   */
  public static String[] split(String s, char sep) {
    if (isEmpty(s)) return new String[0];
    List<String> parts = new ArrayList<>();
    int from = 0;
    for (int i = s.indexOf(sep); i >= 0; i = s.indexOf(sep, from)) {
      parts.add(s.substring(from, i));
      from = i + 1;
    }
    parts.add(s.substring(from));
    return parts.toArray(new String[0]);
  }

  /**
   * Splits a string at each separator that the escape character does not precede; the escape
   * character is removed before the character it escapes.
   *
   * @param s      the string to split
   * @param sep    the separator
   * @param escape the escape character
   * @return the parts.
   */
  public static String[] split(String s, char sep, char escape) {
    if (isEmpty(s)) return new String[0];
    List<String> parts = new ArrayList<>();
    StringBuilder part = new StringBuilder();
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == escape && i + 1 < s.length()) {
        part.append(s.charAt(++i));
      } else if (c == sep) {
        parts.add(part.toString());
        part.setLength(0);
      } else {
        part.append(c);
      }
    }
    parts.add(part.toString());
    return parts.toArray(new String[0]);
  }

  /**
   * @param parts the strings to join
   * @param sep   the separator between them
   * @return the strings joined.
   */
  public static String join(Collection<String> parts, char sep) {
    StringBuilder out = new StringBuilder();
    for (String part : parts) {
      if (out.length() > 0) out.append(sep);
      out.append(part);
    }
    return out.toString();
  }
}
