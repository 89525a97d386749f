package com.obvavik.common.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Resolves the tokens in a string: each <code>{name}</code> is replaced by the value of
 * <code>name</code> in the token values.
 */
public final class TokenResolver {

  private TokenResolver() {
  }

  /**
   * @param values the values of the tokens
   * @param s      the string holding tokens, may be <code>null</code>
   * @return the string with its tokens replaced; <code>null</code> if it is <code>null</code> or a
   *         token has no value.
   */
  public static String resolve(TokenValues values, String s) {
    if (s == null) return null;
    StringBuilder out = new StringBuilder();
    int from = 0;
    for (int start = s.indexOf('{'); start >= 0; start = s.indexOf('{', from)) {
      int end = s.indexOf('}', start);
      if (end < 0) break;
      String value = values.getProperty(s.substring(start + 1, end));
      if (value == null) return null;
      out.append(s, from, start).append(value);
      from = end + 1;
    }
    out.append(s.substring(from));
    return out.toString();
  }

  /**
   * @param values the values of the tokens
   * @param s      the string holding tokens, may be <code>null</code>
   * @return the resolved string as a one-item array, or <code>null</code> as for {@link #resolve}.
   */
  public static String[] resolveValues(TokenValues values, String s) {
    String value = resolve(values, s);
    return value != null ? new String[] { value } : null;
  }

  /**
   * @param s          the string holding tokens, may be <code>null</code>
   * @param tokensOnly <code>true</code> for the names of the tokens only; <code>false</code> for
   *                   the text parts too, tokens kept with their braces
   * @return the parts of the string, in order.
   */
  public static List<String> tokenise(String s, boolean tokensOnly) {
    List<String> parts = new ArrayList<>();
    if (s == null) return parts;
    int from = 0;
    for (int start = s.indexOf('{'); start >= 0; start = s.indexOf('{', from)) {
      int end = s.indexOf('}', start);
      if (end < 0) break;
      if (!tokensOnly && start > from) parts.add(s.substring(from, start));
      parts.add(tokensOnly ? s.substring(start + 1, end) : s.substring(start, end + 1));
      from = end + 1;
    }
    if (!tokensOnly && from < s.length()) parts.add(s.substring(from));
    return parts;
  }
}
