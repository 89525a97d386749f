// Stands in for the publisher web framework that cannot be had: a small replacement written from its
// callers in this project.
package org.weborganic.berlioz.xml;

import java.io.IOException;
import java.io.Reader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.weborganic.berlioz.BerliozException;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * XML helpers.
 */
public final class XMLUtils {

  /** Static only. */
  private XMLUtils() {
  }

  /**
   * Parses XML with a SAX handler (namespace aware).
   *
   * @param handler  The handler.
   * @param reader   The XML.
   * @param validate Whether to validate against the DTD.
   *
   * @throws BerliozException If the XML cannot be parsed.
   */
  public static void parse(DefaultHandler handler, Reader reader, boolean validate) throws BerliozException {
    SAXParserFactory factory = SAXParserFactory.newInstance();
    factory.setNamespaceAware(true);
    factory.setValidating(validate);
    try {
      factory.newSAXParser().parse(new InputSource(reader), handler);
    } catch (ParserConfigurationException | SAXException | IOException ex) {
      throw new BerliozException("Unable to parse XML: " + ex.getMessage(), ex);
    }
  }

}
