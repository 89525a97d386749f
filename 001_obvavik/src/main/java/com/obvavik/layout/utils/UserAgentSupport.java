package com.obvavik.layout.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class to determine the level of support of a user agent, and what
 * browsers.
 *
 */
public final class UserAgentSupport {

  public enum SupportLevel {

    /**
     * The browser is supported, we know what it is.
     */
    SUPPORTED,

    /**
     * The browser is not supported, we know what it is.
     */
    UNSUPPORTED,

    /**
     * We have no idea what that browser is.
     */
    UNKNOWN

  }

  /**
   * Display list only; the version checks use the thresholds below.
   */
  private static final List<String> SUPPORTED_BROWSERS = new ArrayList<String>();

  private static final double MSIE_SUPPORTED = 9.0d;
  private static final double TRIDENT_SUPPORTED = 4.0d;
  private static final double GECKO_SUPPORTED = 1.92d;
  private static final double WEBKIT_SUPPORTED = 528.0d;
  private static final double PRESTO_SUPPORTED = 2.2d;

  /**
   * Group 1 captures only the number; "MSIE 10.0" gives 10.0.
   */
  private static final Pattern MSIE_VERSION = Pattern.compile("(?>MSIE\\s)(\\d+\\.\\d)");
  private static final Pattern TRIDENT_VERSION = Pattern.compile("(?>Trident/)(\\d+\\.\\d+)");
  /**
   * Gecko is judged by its "rv:" value, with the micro version folded into the minor, so "rv:1.9.2" gives 1.92.
   */
  private static final Pattern GECKO_VERSION = Pattern.compile("(?>rv:)(\\d+\\.\\d+)(?:\\.(\\d+))?");
  private static final Pattern WEBKIT_VERSION = Pattern.compile("(?>AppleWebKit/)(\\d+\\.\\d+)");
  private static final Pattern PRESTO_VERSION = Pattern.compile("(?>Presto/)(\\d+\\.\\d+)");

  static {
    SUPPORTED_BROWSERS.add("Internet Explorer 9.0+");
    SUPPORTED_BROWSERS.add("Firefox 3.6+");
    SUPPORTED_BROWSERS.add("Safari 4.0+");
    SUPPORTED_BROWSERS.add("Chrome");
    SUPPORTED_BROWSERS.add("Opera 10+");
  }

  private UserAgentSupport() {
  }

  /**
   * Check a user agent.
   *
   * @param agent User agent string.
   * @return The level of support of the user-agent
   */
  public static SupportLevel check(String agent) {
    if (agent == null) return SupportLevel.UNKNOWN;
    double version;
    // Order matters: an agent carrying both MSIE and Trident is judged by its MSIE version, and
    // Opera with Presto by its Presto version.
    if (agent.indexOf("MSIE") >= 0) {
      version = versionFor(agent, MSIE_VERSION);
      // A missing version returns -1, so the agent counts as UNSUPPORTED, not UNKNOWN.
      return version >= MSIE_SUPPORTED ? SupportLevel.SUPPORTED : SupportLevel.UNSUPPORTED;
    } else if (agent.indexOf("Trident/") >= 0) {
      version = versionFor(agent, TRIDENT_VERSION);
      return version >= TRIDENT_SUPPORTED ? SupportLevel.SUPPORTED : SupportLevel.UNSUPPORTED;
    } else if (agent.indexOf("Gecko/") >= 0) {
      version = versionFor(agent, GECKO_VERSION);
      return version >= GECKO_SUPPORTED ? SupportLevel.SUPPORTED : SupportLevel.UNSUPPORTED;
    } else if (agent.indexOf("AppleWebKit/") >= 0) {
      version = versionFor(agent, WEBKIT_VERSION);
      return version >= WEBKIT_SUPPORTED ? SupportLevel.SUPPORTED : SupportLevel.UNSUPPORTED;
    } else if (agent.indexOf("Presto/") >= 0) {
      version = versionFor(agent, PRESTO_VERSION);
      return version >= PRESTO_SUPPORTED ? SupportLevel.SUPPORTED : SupportLevel.UNSUPPORTED;
    } else if (agent.indexOf("Opera") >= 0) {
      return SupportLevel.UNSUPPORTED;
    } else {
      return SupportLevel.UNKNOWN;
    }
  }

  /**
   * @return The list of browser supported.
   */
  public static List<String> getSupportedBrowsers() {
    return SUPPORTED_BROWSERS;
  }

  /**
   * Returns -1.0 when the pattern does not match, below every threshold.
   */
  private static double versionFor(String agent, Pattern p) {
    Matcher m = p.matcher(agent);
    if (m.find()) {
      try {
        String version = m.group(1);
        if (p == GECKO_VERSION && m.group(2) != null) {
          version = version + m.group(2);
        }
        if (p == PRESTO_VERSION) {
          // A multi-digit minor version (e.g. "2.10") is bumped by one so it ranks above single-digit ones
          if (version.length() - version.indexOf('.') > 2) {
            // "2.10" parses as 2.1, under 2.9; bumped, it becomes 3.1.
            return Double.parseDouble(version) + 1.0d;
          }
        }
        return Double.parseDouble(version);
      } catch (NumberFormatException ex) {
        // The pattern captures only digits and a dot, so this is not expected to fail.
        throw new IllegalArgumentException(ex);
      }
    }
    return -1.0;
  }

}
