package com.obvavik.common.net;

import com.obvavik.common.util.Rules;

/**
 * URL utilities.
 */
public final class URLs {

  private URLs() {
  }

  /**
   * @param scheme the scheme, e.g. "http"
   * @param host   the host
   * @param port   the port, left out when it is the default of the scheme or negative
   * @param path   the path, starting with '/'
   * @return the URL.
   */
  public static String asString(String scheme, String host, int port, String path) {
    StringBuilder url = new StringBuilder(scheme).append("://").append(host);
    if (port >= 0 && port != Rules.getDefaultPort(scheme)) url.append(':').append(port);
    return url.append(path != null ? path : "").toString();
  }
}
