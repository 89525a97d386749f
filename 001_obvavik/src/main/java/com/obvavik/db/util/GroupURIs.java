package com.obvavik.db.util;

/**
 * Helpers for the folders of groups.
 */
public final class GroupURIs {

  private GroupURIs() {
  }

  /**
   * @param path a folder path or URL
   * @return the path without its trailing '/*', '/%' or '/' ("/" stays).
   */
  public static String truncatePath(String path) {
    if (path != null && (path.endsWith("/*") || path.endsWith("/%"))) path = path.substring(0, path.length() - 1);
    if (path == null || path.length() <= 1 || !path.endsWith("/")) return path;
    return path.substring(0, path.length() - 1);
  }
}
