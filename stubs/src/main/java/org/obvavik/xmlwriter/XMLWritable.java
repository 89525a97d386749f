// Stands in for the XML writer library that cannot be had: a small replacement written from its
// callers in this project.
package org.obvavik.xmlwriter;

import java.io.IOException;

/**
 * An object that can write itself as XML.
 */
public interface XMLWritable {

  /**
   * Writes this object as XML.
   *
   * @param xml the writer to use
   * @throws IOException if the writer fails
   */
  void toXML(XMLWriter xml) throws IOException;

}
