package com.obvavik.base.util;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * Reads the cookies set by the user interface.
 */
public final class Cookies {

  /** The cookie holding the time zone offset of the browser in minutes. */
  public static final String TIMEZONE = "ps-timezone";

  /** The prefix of the cookies of the user interface. */
  public static final String PREFIX = "ps-";

  private Cookies() {
  }

  /**
   * @param cookies The cookies of the request (may be <code>null</code>)
   *
   * @return the time zone offset in minutes, 0 when the cookie is missing or invalid.
   */
  public static int getTimezone(Cookie[] cookies) {
    String value = find(cookies, TIMEZONE);
    if (value == null) return 0;
    try {
      return Integer.parseInt(value.trim());
    } catch (NumberFormatException ex) {
      return 0;
    }
  }

  /**
   * @param req  The HTTP request
   * @param name The name of the cookie
   * @param def  The value returned when there is no such cookie
   *
   * @return the value of the cookie or the default.
   */
  public static String getCookieValue(HttpServletRequest req, String name, String def) {
    String value = find(req.getCookies(), name);
    return value != null ? value : def;
  }

  /**
   * @param req  The HTTP request
   * @param name The name of the cookie without its <code>ps-</code> prefix
   * @param def  The value returned when there is no such cookie
   *
   * @return the value of the cookie or the default.
   */
  public static String getPSCookieValue(HttpServletRequest req, String name, String def) {
    return getCookieValue(req, PREFIX + name, def);
  }

  /**
   * Returns a value from a cookie that holds several, as <code>key=value</code> pairs joined by
   * <code>&amp;</code> (URL-encoded).
   *
   * @param req  The HTTP request
   * @param name The name of the cookie
   * @param key  The key of the value
   *
   * @return the value or <code>null</code>.
   */
  public static String getCookieSubValue(HttpServletRequest req, String name, String key) {
    String value = find(req.getCookies(), name);
    if (value == null) return null;
    for (String pair : URLDecoder.decode(value, StandardCharsets.UTF_8).split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0 && pair.substring(0, eq).equals(key)) return pair.substring(eq + 1);
    }
    return null;
  }

  private static String find(Cookie[] cookies, String name) {
    if (cookies == null) return null;
    for (Cookie c : cookies) {
      if (name.equals(c.getName())) return c.getValue();
    }
    return null;
  }

}
