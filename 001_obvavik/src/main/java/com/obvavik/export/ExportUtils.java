package com.obvavik.export;

/**
 * Utilities for exports.
 */
public final class ExportUtils {

  /**
   * Utility class.
   */
  private ExportUtils() {
  }

  /**
   * Turns the full path of a file into a path relative to a folder.
   *
   * <p>Only paths under the context are relativised; other paths are returned as they are.
   *
   * @param fullPath     The full path of the file (e.g. <code>/ps/docs/g/a/b.png</code>).
   * @param parentFolder The full path of the folder the path is made relative to (e.g. <code>/ps/docs/g/c</code>).
   * @param context      The URL-encoded context, ending with '/' (e.g. <code>/ps/docs/</code>).
   * @param groupRoot    The URL-encoded root of the group's folder, ending with '/' (under the context, so the
   *                     relative path is the same from either).
   * @return the relative path (e.g. <code>../a/b.png</code>).
   */
  public static String relativiseFullPath(String fullPath, String parentFolder, String context, String groupRoot) {
    String root = context;
    if (!fullPath.startsWith(root) || !(parentFolder + "/").startsWith(root)) return fullPath;
    String[] from = (parentFolder + "/").substring(root.length()).split("/");
    String[] to = fullPath.substring(root.length()).split("/");
    int common = 0;
    while (common < from.length && common < to.length - 1 && from[common].equals(to[common])) common++;
    StringBuilder relative = new StringBuilder();
    for (int i = common; i < from.length; i++) {
      if (!from[i].isEmpty()) relative.append("../");
    }
    for (int i = common; i < to.length; i++) {
      relative.append(to[i]);
      if (i < to.length - 1) relative.append('/');
    }
    return relative.toString();
  }

}
