package com.obvavik.base.document;

import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.model.URI;

import java.io.File;

/**
 * Where the files of internal documents are, and which are PSML.
 */
public final class PSMLFiles {

  private PSMLFiles() {
  }

  /**
   * @param name A file name or path
   * @return <code>true</code> if it names a PSML file.
   */
  public static boolean isPSML(String name) {
    return name != null && name.toLowerCase().endsWith(".psml");
  }

  /**
   * @param uri An internal document
   * @return its file: its decoded path, without the site prefix, under the document folder.
   */
  public static File toFile(URI uri) {
    String path = uri.getDecodedPath();
    String prefix = GlobalSettings.get("sitePrefix", "/ps");
    if (path.startsWith(prefix + "/")) path = path.substring(prefix.length());
    return new File(Settings.getDocumentPath(), path);
  }

}
