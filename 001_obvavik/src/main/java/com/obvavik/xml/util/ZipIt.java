package com.obvavik.xml.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zips files into one archive.
 */
public class ZipIt {

  /**
   * Writes the files into the zip, each under its own name, replacing the zip if it exists.
   */
  public void zipIt(File zip, List<File> files) throws IOException {
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
      for (File file : files) {
        out.putNextEntry(new ZipEntry(file.getName()));
        Files.copy(file.toPath(), out);
        out.closeEntry();
      }
    }
  }
}
