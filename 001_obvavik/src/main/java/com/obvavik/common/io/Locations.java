package com.obvavik.common.io;

import java.io.File;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Utilities for locations: '/'-separated paths such as <code>/WEB-INF/template/default/a.xsl</code>.
 */
public final class Locations {

  private Locations() {
  }

  /**
   * @param location a location
   * @return its last part, the file name.
   */
  public static String getFilename(String location) {
    String l = location.endsWith("/") ? location.substring(0, location.length() - 1) : location;
    return l.substring(l.lastIndexOf('/') + 1);
  }

  /**
   * @param location a location
   * @return the folder of its file, with no leading or trailing '/'; "" at the root.
   */
  public static String getFolder(String location) {
    String l = location.endsWith("/") ? location.substring(0, location.length() - 1) : location;
    int slash = l.lastIndexOf('/');
    if (slash <= 0) return "";
    return l.charAt(0) == '/' ? l.substring(1, slash) : l.substring(0, slash);
  }

  /**
   * @param root     a folder
   * @param location a location within it
   * @return the file at that location, or <code>null</code> if there is no folder or the location
   *         leads out of it.
   */
  public static @Nullable File toFile(@Nullable File root, @Nullable String location) {
    if (root == null || location == null) return null;
    File f = new File(root, location.replace('/', File.separatorChar));
    return Files.isDescendantOf(root, f) ? f : null;
  }
}
