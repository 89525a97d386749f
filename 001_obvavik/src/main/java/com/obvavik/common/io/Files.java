package com.obvavik.common.io;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * File utilities.
 */
public final class Files {

  private Files() {
  }

  /**
   * @param root a folder
   * @param f    a file within it
   * @return the path of the file from the folder, '/'-separated, with no leading '/'.
   * @throws IOException if a canonical path cannot be had.
   */
  public static String path(File root, File f) throws IOException {
    String r = root.getCanonicalPath();
    String p = f.getCanonicalPath();
    if (p.startsWith(r)) p = p.substring(r.length());
    p = p.replace(File.separatorChar, '/');
    return p.startsWith("/") ? p.substring(1) : p;
  }

  /**
   * @param root a folder
   * @param f    a file
   * @return <code>true</code> if the file is within the folder (or is the folder).
   */
  public static boolean isDescendantOf(File root, File f) {
    if (root == null || f == null) return false;
    return f.toPath().toAbsolutePath().normalize().startsWith(root.toPath().toAbsolutePath().normalize());
  }

  /**
   * @param dir  a folder
   * @param name a path within it
   * @return the file at that path.
   * @throws IOException if the path leads out of the folder.
   */
  public static File descendantFile(File dir, String name) throws IOException {
    File f = new File(dir, name);
    if (!isDescendantOf(dir, f)) throw new IOException("Path outside of " + dir + ": " + name);
    return f;
  }

  /**
   * Copies a file, making the target's folder when needed.
   *
   * @param from the file to copy
   * @param to   the copy
   * @throws IOException if the copy fails.
   */
  public static void copy(File from, File to) throws IOException {
    File parent = to.getParentFile();
    if (parent != null) parent.mkdirs();
    java.nio.file.Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
  }

  /**
   * @param from the file to copy
   * @param out  the stream to copy it to, left open
   * @throws IOException if the copy fails.
   */
  public static void copy(File from, OutputStream out) throws IOException {
    java.nio.file.Files.copy(from.toPath(), out);
  }

  /**
   * Deletes a folder and all its content.
   *
   * @param dir the folder to delete
   * @throws IOException if a file cannot be deleted.
   */
  public static void deleteFolder(File dir) throws IOException {
    if (!dir.exists()) return;
    try (Stream<Path> paths = java.nio.file.Files.walk(dir.toPath())) {
      for (Path p : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
        java.nio.file.Files.delete(p);
      }
    }
  }
}
