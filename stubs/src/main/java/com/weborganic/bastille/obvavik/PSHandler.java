// Stands in for the security library of the publisher that cannot be had: a small replacement written
// from its callers in this project.
package com.weborganic.bastille.obvavik;

import org.obvavik.xmlwriter.XMLWriter;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Receives the XML answered by the main application; {@link PSConnector} sets the writer the output
 * goes to before parsing.
 */
public abstract class PSHandler extends DefaultHandler {

  /** The XML writer the output goes to. */
  protected XMLWriter _xml;

}
