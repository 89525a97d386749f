/*
 * Copies each SAX event it receives to an XML writer, rewriting some link attributes on the way.
 * The `src` attribute on `graphic`/`image` elements and the `href` attribute on xref-style
 * elements are turned into paths relative to the parent folder. Image sources under the site
 * prefix's `/uri/` path are first resolved to a stored path by ID through the database. Unresolved
 * images are recorded, and they abort the parse unless `failOnFirstError` is off. Writer I/O
 * errors surface as `SAXException`s, and `endDocument` flushes the output.
 */
package com.obvavik.export;

import com.obvavik.base.util.RuleUtils;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.URI;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterNSImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public final class PathsRelativiser extends DefaultHandler {

  /**
   * Logger for this class.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(PathsRelativiser.class);

  /**
   * XML Writer
   */
  private final XMLWriter xml;

  private final Database database;

  private final String context;

  private final String parentFolder;

  private final String groupRoot;

  /**
   * Holds the original src values that could not be resolved; a value is added before any
   * exception is thrown, so it holds the failing value even when parsing stops.
   */
  private final List<String> failedImagePaths = new ArrayList<>();

  private boolean failOnFirstError = true;

  public PathsRelativiser(Writer out, String folder, String ctxt, String groupctxt,
                          Database db) {
    this.xml = new XMLWriterNSImpl(out);
    this.parentFolder = folder;
    // One trailing slash is stripped before encoding and one is appended after, so "ctx/" and
    // "ctx" yield the same value.
    this.context = RuleUtils.URLEncodeFilepath(ctxt.replaceAll("/$", "")) + "/";
    this.groupRoot = RuleUtils.URLEncodeFilepath(groupctxt.replaceAll("/$", "")) + "/";
    this.database = db;
  }

  /**
   * Read per attribute, so a change applies to attributes handled after the call.
   */
  public void setFailOnFirstError(boolean fail) {
    this.failOnFirstError = fail;
  }

  @Override
  public void startPrefixMapping(String prefix, String uri) {
    this.xml.setPrefixMapping(uri, prefix);
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
    try {
      // An empty namespace URI is passed as null so the element is written without a namespace.
      xml.openElement(Strings.isEmpty(uri) ? null : uri, localName, false);
      for (int i = 0; i < attributes.getLength(); i++) {
        attribute(localName, i, attributes);
      }
    } catch (IOException ex) {
      error(ex);
    }
  }

  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException {
    try {
      xml.closeElement();
    } catch (IOException ex) {
      error(ex);
    }
  }

  @Override
  public void startDocument() throws SAXException {
    try {
      xml.xmlDecl();
    } catch (IOException ex) {
      error(ex);
    }
  }

  @Override
  public void endDocument() throws SAXException {
    try {
      xml.flush();
    } catch (IOException ex) {
      error(ex);
    }
  }

  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {
    try {
      xml.writeText(ch, start, length);
    } catch (IOException ex) {
      error(ex);
    }
  }

  @Override
  public void processingInstruction(String target, String data) throws SAXException {
    try {
      xml.writePI(target, data);
    } catch (IOException ex) {
      error(ex);
    }
  }

  /**
   * Returns the field itself, so entries added by later parsing show up in the caller's list.
   */
  public List<String> getFailedImagePaths() {
    return this.failedImagePaths;
  }

  /**
   * Wraps the I/O error in a SAX exception.
   *
   * @param ex The exception
   *
   * @throws SAXException Always!
   */
  private void error(IOException ex) throws SAXException {
    // Only the message is carried over; the IOException is not attached as the cause.
    throw new SAXException("Failed to write XML to output: " + ex.getMessage());
  }

  /**
   * Writes the attribute, relativising image sources and xref hrefs.
   *
   * @param elemName   The parent element name.
   * @param index      The index of the attribute to write.
   * @param attributes The attributes of the parent element.
   *
   * @throws IOException If cannot write some content to XML.
   */
  private void attribute(String elemName, int index, Attributes attributes) throws IOException {

    String attname  = attributes.getLocalName(index);
    String attvalue = attributes.getValue(index);

    if ("graphic".equals(elemName) || "image".equals(elemName)) {

      if ("src".equals(attname)) {
        String siteprefix = GlobalSettings.get("sitePrefix");
        // Only sources under the prefix's /uri/ path are looked up by ID; any other source is
        // treated as a file path.
        if (attvalue.startsWith(siteprefix + "/uri/")) {
          try {
            // The 5 skips "/uri/"; e.g. prefix "/ps" and "/ps/uri/123.png" give "123.png", and
            // stripping non-digits leaves 123. If no digits remain, parseLong throws and the catch
            // below handles it.
            Long id = Long.parseLong(attvalue.substring(siteprefix.length() + 5).replaceAll("[^\\d]", ""));
            URI imageURI = DatabaseQuery.getURIById(database, id);
            if (imageURI == null) {
              LOGGER.error("Failed to retrieve URI from image src {}", attvalue);
              this.failedImagePaths.add(attvalue);
              // When failures are tolerated, the original src is written unchanged.
              if (this.failOnFirstError)
                throw new IOException("Failed to retrieve URI from image src " + attvalue);
            } else {
              attvalue = ExportUtils.relativiseFullPath(imageURI.getPath(), this.parentFolder, this.context, this.groupRoot);
            }
          } catch (NumberFormatException | QueryFailedException ex) {
            LOGGER.error("Failed to retrieve URI from image src {}: {}", attvalue, ex.getMessage());
            this.failedImagePaths.add(attvalue);
            if (this.failOnFirstError)
              throw new IOException("Failed to retrieve URI from image src " + attvalue, ex);
          }
        } else {
          // A relative src is first resolved against the parent folder so that relativising always
          // starts from a full path.
          if (!attvalue.startsWith("/"))
            attvalue = RuleUtils.computeFullPath(this.parentFolder, attvalue);
          attvalue = ExportUtils.relativiseFullPath(attvalue, this.parentFolder, this.context, this.groupRoot);
        }
      }

    } else if ("xref".equals(elemName) || "blockXref".equalsIgnoreCase(elemName) || "reversexref".equals(elemName)) {

      if ("href".equals(attname)) {
        // Links flagged external="true" keep their href untouched.
        if (!"true".equals(attributes.getValue("external"))) {
          // The query is split off so that only the path is relativised; e.g. "doc.xml?x=1" gives
          // path "doc.xml", and "?x=1" is appended back after relativising.
          int qMark = attvalue.indexOf('?');
          String after = qMark == -1? "" : attvalue.substring(qMark);
          String path = qMark == -1? attvalue : attvalue.substring(0, qMark);
          if (!path.startsWith("/"))
            path = RuleUtils.computeFullPath(this.parentFolder, path);
          attvalue = ExportUtils.relativiseFullPath(path, this.parentFolder, this.context, this.groupRoot) + after;
        }
      }

    }

    // As for elements, an empty attribute namespace is written as none.
    xml.attribute(Strings.isEmpty(attributes.getURI(index)) ? null : attributes.getURI(index), attname, attvalue);
  }

}
