/*
 * Holds the directives of a content security policy together with its header string, which is
 * computed once when the builder is turned into a policy. The builder collects name and value
 * pairs, and the static checks isValidName and isValidValue are meant to gate what callers add.
 */
package com.obvavik.layout.core;

import com.obvavik.common.util.GenericBuilder;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Represents a CSP to be used within the Layout model.
 *
 *
 */
public final class UIContentSecurityPolicy {

  /**
   * All the known directives
   */
  private final Map<String, String> _directives;

  /**
   * This CSP as a HTTP header.
   */
  private final String _header;

  /**
   * Private constructor.
   * @param builder The builder defining this CSP.
   */
  private UIContentSecurityPolicy(Builder builder) {
    this._directives = Collections.unmodifiableMap(builder.directives);
    this._header = toHTTPHeader(builder.directives);
  }

  public String getDirective(String name) {
    return this._directives.get(name);
  }

  public String toHTTPHeader() {
    return this._header;
  }

  @Override
  public String toString() {
    return this._header;
  }

  public static String toHTTPHeader(Map<String, String> directives) {
    StringBuilder header = new StringBuilder();
    // Sorting by name makes the header independent of hash order: {"script-src": "'self'",
    // "default-src": "'none'"} gives "default-src 'none';script-src 'self'".
    SortedMap<String, String> sorted = new TreeMap<>(directives);
    for (Map.Entry<String, String> d : sorted.entrySet()) {
      if (header.length() > 0)
        header.append(';');
      header.append(d.getKey()).append(' ').append(d.getValue());
    }
    return header.toString();
  }

  public static boolean isValidName(String name) {
    return name != null && name.matches("^[a-z0-9-]+$");
  }

  public static boolean isValidValue(String value) {
    // Only printable ASCII from space to tilde is accepted, without ';' or ',', since those would
    // split the header into extra directives or policies.
    return value != null && value.matches("^[\\x20!-~]+$") && value.indexOf(';') < 0 && value.indexOf(',') < 0;
  }

  /**
   * A builder for a content security policy.
   */
  static final class Builder implements GenericBuilder<UIContentSecurityPolicy> {

    private final Map<String, String> directives = new HashMap<>();

    public Builder() {}

    public Builder(UIContentSecurityPolicy csp) {
      if (csp != null)
        this.directives.putAll(csp._directives);
    }

    public void addDirective(String directory, String value) {
      // A repeated name replaces the earlier value.
      this.directives.put(directory, value);
    }

    @Override
    public UIContentSecurityPolicy build() {
      return new UIContentSecurityPolicy(this);
    }
  }
}
