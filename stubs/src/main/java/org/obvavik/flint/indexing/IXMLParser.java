// Stand-in for the search-index library "flint" (org.obvavik.flint), which cannot be had: own code on Lucene 5.5.5.
package org.obvavik.flint.indexing;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexableField;
import org.obvavik.flint.catalog.Catalog;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Turns iXML into Lucene documents.
 *
 * <p>iXML is what the index XSLT produces:
 * <pre>
 * &lt;documents&gt;
 *   &lt;document&gt;
 *     &lt;field name="title" store="true"&gt;Some title&lt;/field&gt;
 *     &lt;field name="size" numeric-type="int" doc-values="sorted-numeric" store="true"&gt;12&lt;/field&gt;
 *   &lt;/document&gt;
 * &lt;/documents&gt;</pre>
 * The attributes of <code>field</code> are those of {@link FlintField}.
 */
public final class IXMLParser extends DefaultHandler {

  private final List<Document> documents = new ArrayList<>();

  private final Catalog catalog;

  private Document document = null;

  private FlintField field = null;

  private final StringBuilder text = new StringBuilder();

  private IXMLParser(Catalog catalog) {
    this.catalog = catalog;
  }

  /**
   * @param ixml    the iXML
   * @param catalog the catalog to record the field definitions in (may be null)
   * @return the documents
   * @throws IOException if the iXML cannot be read or is not valid
   */
  public static List<Document> parse(Reader ixml, Catalog catalog) throws IOException {
    IXMLParser handler = new IXMLParser(catalog);
    try {
      SAXParserFactory factory = SAXParserFactory.newInstance();
      factory.setNamespaceAware(true);
      factory.newSAXParser().parse(new InputSource(ixml), handler);
    } catch (SAXException | ParserConfigurationException ex) {
      throw new IOException("Invalid iXML: " + ex.getMessage(), ex);
    }
    return handler.documents;
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
    if ("document".equals(localName)) {
      this.document = new Document();
    } else if ("field".equals(localName) && this.document != null) {
      try {
        this.field = FlintField.fromAttributes(atts);
      } catch (IllegalArgumentException ex) {
        throw new SAXException("Invalid field: " + ex.getMessage(), ex);
      }
      this.text.setLength(0);
    }
  }

  @Override
  public void characters(char[] ch, int start, int length) {
    if (this.field != null) this.text.append(ch, start, length);
  }

  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException {
    if ("field".equals(localName) && this.field != null) {
      try {
        for (IndexableField f : this.field.toFields(this.text.toString())) {
          this.document.add(f);
        }
      } catch (IOException ex) {
        throw new SAXException(ex.getMessage(), ex);
      }
      if (this.catalog != null) this.catalog.add(this.field);
      this.field = null;
    } else if ("document".equals(localName) && this.document != null) {
      this.documents.add(this.document);
      this.document = null;
    }
  }
}
