package com.obvavik.common.util;

/**
 * Rules of the web.
 */
public final class Rules {

  private Rules() {
  }

  /**
   * @param scheme a URL scheme
   * @return its default port: 443 for https, 21 for ftp, else 80.
   */
  public static int getDefaultPort(String scheme) {
    if ("https".equalsIgnoreCase(scheme)) return 443;
    if ("ftp".equalsIgnoreCase(scheme)) return 21;
    return 80;
  }
}
