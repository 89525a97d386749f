// Stands in for the publisher web framework that cannot be had: a small replacement written from its
// callers in this project.
package org.weborganic.berlioz.xml;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Properties stored as XML, in the form {@link org.weborganic.berlioz.GlobalSettings} reads.
 */
public class XMLProperties extends Properties {

  private static final long serialVersionUID = 1L;

  /**
   * Writes these properties as XML (UTF-8).
   */
  @Override
  public void store(OutputStream out, String comment) throws IOException {
    storeToXML(out, comment, "UTF-8");
  }

}
