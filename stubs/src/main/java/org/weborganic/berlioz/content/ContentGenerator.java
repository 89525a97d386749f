// Stands in for the publisher web framework that cannot be had: a small replacement written from its
// callers in this project.
package org.weborganic.berlioz.content;

import java.io.IOException;

import org.obvavik.xmlwriter.XMLWriter;
import org.weborganic.berlioz.BerliozException;

/**
 * Writes the XML content of a service.
 */
public interface ContentGenerator {

  /**
   * @param req The request.
   * @param xml The XML writer the content goes to.
   *
   * @throws BerliozException If the content cannot be made.
   * @throws IOException If writing fails.
   */
  void process(ContentRequest req, XMLWriter xml) throws BerliozException, IOException;

}
