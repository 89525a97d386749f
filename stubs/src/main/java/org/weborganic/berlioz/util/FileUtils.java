// Stands in for the publisher web framework that cannot be had: a small replacement written from its
// callers in this project.
package org.weborganic.berlioz.util;

import java.io.File;
import java.net.URLConnection;

/**
 * File helpers.
 */
public final class FileUtils {

  /** Static only. */
  private FileUtils() {
  }

  /**
   * @param file The file.
   * @return Its media type by its extension, <code>application/octet-stream</code> if unknown.
   */
  public static String getMediaType(File file) {
    String name = file.getName().toLowerCase();
    String type = URLConnection.getFileNameMap().getContentTypeFor(name);
    if (type == null) {
      if (name.endsWith(".psml") || name.endsWith(".xsl") || name.endsWith(".xslt")) type = "application/xml";
      else if (name.endsWith(".css")) type = "text/css";
      else if (name.endsWith(".js")) type = "application/javascript";
      else type = "application/octet-stream";
    }
    return type;
  }

}
