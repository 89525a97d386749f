package com.obvavik.db.util;

import com.obvavik.db.model.URI;

/**
 * Helpers for documents.
 */
public final class URIs {

  private URIs() {
  }

  /**
   * @param uri a document
   * @return whether it is outside the server (the URI or its host is external).
   */
  public static boolean isExternal(URI uri) {
    return Boolean.TRUE.equals(uri.getExternal()) || (uri.getHost() != null && uri.getHost().isExternal());
  }

  /**
   * @param uri a document
   * @return its address: scheme://host[:port]path, the port left out when it is the default one.
   */
  public static String getURIString(URI uri) {
    StringBuilder s = new StringBuilder();
    s.append(uri.getScheme()).append("://").append(uri.getHost().getName());
    Integer port = uri.getPort();
    boolean dflt = port == null || port <= 0 || (port == 80 && "http".equals(uri.getScheme()))
        || (port == 443 && "https".equals(uri.getScheme()));
    if (!dflt) s.append(':').append(port);
    return s.append(uri.getPath()).toString();
  }
}
