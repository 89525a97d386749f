package com.obvavik.db.util;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The properties of an object kept as a string: <code>name=value</code> pairs joined with '&amp;',
 * URL-encoded; a name may repeat.
 */
public final class ObjectProperties {

  private ObjectProperties() {
  }

  /**
   * @param properties the properties string, may be <code>null</code>
   * @return the values of each name, in order (a new, changeable map).
   */
  public static Map<String, List<String>> toMap(String properties) {
    Map<String, List<String>> map = new LinkedHashMap<>();
    if (properties == null || properties.isEmpty()) return map;
    for (String pair : properties.split("&")) {
      if (pair.isEmpty()) continue;
      int eq = pair.indexOf('=');
      String name = decode(eq < 0 ? pair : pair.substring(0, eq));
      String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
      map.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
    }
    return map;
  }

  /**
   * @param map the values of each name
   * @return the properties string.
   */
  public static String toString(Map<String, List<String>> map) {
    StringBuilder out = new StringBuilder();
    for (Map.Entry<String, List<String>> e : map.entrySet()) {
      for (String value : e.getValue()) {
        if (out.length() > 0) out.append('&');
        out.append(encode(e.getKey())).append('=').append(encode(value));
      }
    }
    return out.toString();
  }

  private static String encode(String s) {
    return URLEncoder.encode(s, StandardCharsets.UTF_8);
  }

  private static String decode(String s) {
    return URLDecoder.decode(s, StandardCharsets.UTF_8);
  }
}
