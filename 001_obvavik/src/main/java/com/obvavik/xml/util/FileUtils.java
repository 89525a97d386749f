package com.obvavik.xml.util;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.imageio.ImageIO;

/**
 * File helpers of the XML tools.
 */
public final class FileUtils {

  private FileUtils() {
  }

  /**
   * Creates a missing path: a file when its name has an extension (with its parent folders), a
   * folder otherwise.
   *
   * @return <code>true</code> if the path exists afterwards
   */
  public static boolean createNewFileOrDirectory(File file) throws IOException {
    if (getExtension(file).isEmpty()) return file.mkdirs() || file.isDirectory();
    createFile(file);
    return file.isFile();
  }

  /**
   * Creates the file and its parent folders when it does not exist; an existing file is kept.
   */
  public static void createFile(File file) throws IOException {
    if (file.exists()) return;
    File parent = file.getAbsoluteFile().getParentFile();
    if (parent != null) parent.mkdirs();
    file.createNewFile();
  }

  /**
   * Copies a file, replacing the target.
   */
  public static void copy(File from, File to) throws IOException {
    Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
  }

  /**
   * @return the part of the file name after its last dot, or "" if it has none
   */
  public static String getExtension(File file) {
    String name = file.getName();
    int dot = name.lastIndexOf('.');
    return dot < 0 ? "" : name.substring(dot + 1);
  }

  /**
   * @return <code>true</code> for an existing file named <code>*.xml</code> or <code>*.psml</code>
   *         (any case)
   */
  public static boolean isXML(File file) {
    if (file == null || !file.isFile()) return false;
    String extension = getExtension(file).toLowerCase();
    return extension.equals("xml") || extension.equals("psml");
  }

  /**
   * @param withDirectories whether folders are accepted too (to walk them)
   * @return a filter accepting the XML files (see {@link #isXML(File)})
   */
  public static FileFilter getOnlyXML(boolean withDirectories) {
    return file -> isXML(file) || (withDirectories && file.isDirectory());
  }

  /**
   * @return the width and height of the image file, or 0x0 when it cannot be read as an image
   */
  public static Dimension getImageDimension(String path) {
    try {
      BufferedImage image = ImageIO.read(new File(path));
      if (image != null) return new Dimension(image.getWidth(), image.getHeight());
    } catch (IOException ex) {
      // not an image that can be read: no dimension
    }
    return new Dimension();
  }

  /**
   * Closes the stream, if any, ignoring errors.
   */
  public static void smoothlyClose(InputStream in) {
    if (in == null) return;
    try {
      in.close();
    } catch (IOException ex) {
      // nothing to do
    }
  }
}
