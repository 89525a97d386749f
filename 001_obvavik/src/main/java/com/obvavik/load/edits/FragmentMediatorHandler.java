package com.obvavik.load.edits;

import com.obvavik.layout.utils.UIErrorHandler;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Base SAX handler for edit documents: subclasses collect fragments from the parse events, and
 * parse() feeds a document to them.
 */
public abstract class FragmentMediatorHandler extends DefaultHandler {

  /**
   * The JAXP factory for SAX parsers.
   */
  private static SAXParserFactory factory;
  
  public abstract Collection<String> getFragments();
  
  public abstract Fragment getFragment(String fragment);
  
  public abstract List<String> getErrors();
  public abstract List<String> getWarnings();

  /**
   * Parse the specified input and writes the output contained in the data handler.
   *
   * @param xmlContents The XML to parse.
   *
   * @throws SAXException If a SAX error occurred.
   * @throws IOException  If a general Input/Output error occurred.
   */
  public final void parse(InputStream xmlContents) throws SAXException, IOException {
    // The factory is built on the first parse and reused by every later parse.
    if (factory == null) {
      initFactory();
    }
    XMLReader reader;
    try {
      reader = factory.newSAXParser().getXMLReader();
    } catch (ParserConfigurationException ex) {
      // Parser configuration failures surface as IOException, so callers handle a single I/O
      // failure type.
      throw new IOException("Failed to create an XML Reader", ex);
    }
    reader.setContentHandler(this);
    reader.setErrorHandler(new UIErrorHandler());
    try {
      // parse the document and let events tell the output stream what to do
      reader.parse(new InputSource(xmlContents));

    } finally {
      // The stream is always closed, even when parsing fails, so callers must not reuse it.
      xmlContents.close();
    }
  }

  /**
   * Initializes the SAX parser factory.
   *
   */
  private static void initFactory() {
    SAXParserFactory f = SAXParserFactory.newInstance();
    f.setValidating(false);
    // Namespace awareness is required so handlers receive the namespace URI and local name they
    // match elements by.
    f.setNamespaceAware(true);
    // do not resolve external entities or load external DTDs
    try {
      f.setFeature("http://xml.org/sax/features/external-general-entities", false);
      f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    } catch (ParserConfigurationException | SAXNotRecognizedException | SAXNotSupportedException ex) {
      // feature not supported by this parser
    }
    factory = f;
  }

}
