package com.obvavik.xml.util;

/**
 * String helpers of the XML tools.
 */
public final class StringUtils {

  private StringUtils() {
  }

  /**
   * @return <code>true</code> if the value is null, empty or only white space
   */
  public static boolean isBlank(String value) {
    return value == null || value.trim().isEmpty();
  }
}
