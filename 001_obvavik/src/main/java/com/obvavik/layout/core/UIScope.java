package com.obvavik.layout.core;

import java.util.EnumSet;

/**
 * Scope of the URL Pattern used to determine which group a pattern should be attached to.
 */
public enum UIScope {

  /**
   * Server-wide scope.
   */
  SERVER,

  /**
   * Project scope.
   */
  PROJECT,

  /**
   * Group scope.
   */
  GROUP,

  /**
   * Document scope.
   */
  DOCUMENT;

  /**
   * Parse the scopes from the specified string.
   *
   * @param scope The string value to parse.
   *
   * @return the corresponding array of scopes.
   */
  static UIScope[] toScopes(String scope) {
    // Null or empty means every scope. Entries are upper-cased but not trimmed, so "server, group"
    // makes valueOf throw IllegalArgumentException.
    if (scope == null || "".equals(scope))
      return UIScope.values();
    String[] values = scope.toUpperCase().split(",");
    UIScope[] scopes = new UIScope[values.length];
    for (int i = 0; i < values.length; i++) {
      scopes[i] = UIScope.valueOf(values[i]);
    }
    return scopes;
  }

  /**
   * Follows the same parsing rules as toScopes, but duplicate entries collapse into one.
   */
  static EnumSet<UIScope> toScopeSet(String scope) {
    if (scope == null || "".equals(scope))
      return EnumSet.allOf(UIScope.class);
    String[] values = scope.toUpperCase().split(",");
    EnumSet<UIScope> set = EnumSet.noneOf(UIScope.class);
    for (String value : values) {
      set.add(UIScope.valueOf(value));
    }
    return set;
  }

  public static String toString(Iterable<UIScope> scopes) {
    StringBuilder out = new StringBuilder();
    for (UIScope scope : scopes) {
      out.append(scope.toString()).append(',');
    }
    // Drops the trailing comma, e.g. "server,group". No scopes give "".
    return out.length() > 0 ? out.substring(0, out.length()-1) : "";
  }

  @Override
  public String toString() {
    return super.toString().toLowerCase();
  }

}
