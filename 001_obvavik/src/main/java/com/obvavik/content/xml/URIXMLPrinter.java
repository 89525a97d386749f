package com.obvavik.content.xml;

import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;
import com.obvavik.common.util.ISO8601;
import com.obvavik.db.model.GroupForURI;
import com.obvavik.db.model.URI;
import com.obvavik.base.generator.XMLPrinter;
import com.obvavik.base.rule.URIRule;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.List;

/**
 * A helper class to get to convert URIs to XML.
 */
public final class URIXMLPrinter implements XMLPrinter<URI> {

  /**
   * The print writer to use for output
   */
  private final PrintWriter _out;

  /**
   * Creates a new instance.
   *
   * @param out   The print writer to use for output.
   */
  public URIXMLPrinter(PrintWriter out) {
    this._out = out;
  }

  /**
   * Prints the series of URIs.
   *
   * @param uris The URIs to convert.
   *
   * @throws IOException If thrown by the writer.
   */
  @Override
  public void serialise(List<URI> uris) throws IOException {
    // Output is buffered in a string and printed only after the files element is closed.
    StringWriter sw = new StringWriter();
    XMLWriter xml = new XMLWriterImpl(sw);
    xml.openElement("files");
    for (URI u : uris) {
      toXML(u, xml);
    }
    xml.closeElement();
    xml.flush();
    this._out.print(sw.toString());
  }

  /**
   * Prints the series of URIs.
   *
   * @param uris The URIs to convert.
   *
   * @throws IOException If thrown by the writer.
   */
  public void serialise(Iterator<URI> uris) throws IOException {
    StringWriter sw = new StringWriter();
    XMLWriter xml = new XMLWriterImpl(sw);
    xml.openElement("files");
    // The iterator must not be null; there is no null check here.
    while (uris.hasNext()) {
      toXML(uris.next(), xml);
    }
    xml.closeElement();
    xml.flush();
    this._out.print(sw.toString());
  }

  /**
   * Prints the URI details as XML.
   *
   * @param uri The URI to convert.
   * @throws IOException If thrown by the writer.
   */
  @Override
  public void serialise(URI uri) throws IOException {
    StringWriter sw = new StringWriter();
    XMLWriter xml = new XMLWriterImpl(sw);
    toXML(uri, xml);
    xml.flush();
    this._out.print(sw.toString());
  }

  /**
   * Prints the URI details as XML.
   *
   * @param uri The URI to convert.
   * @param xml The writer to use for the output.
   * @throws IOException If thrown by the writer.
   */
  public static void toXML(URI uri, XMLWriter xml) throws IOException {
    xml.openElement("uri", true);
    // This older format writes every value as a child element; the NewFormat and External methods
    // write most values as attributes.
    xml.element("id", uri.getId()+"");
    xml.element("type", uri.getType());
    xml.element("scheme", uri.getScheme());
    // Host and port must be non-null, as they are dereferenced without checks.
    xml.element("host", uri.getHost().getName());
    xml.element("port", uri.getPort().toString());
    xml.element("path", uri.getPath());
    xml.element("decodedpath", uri.getDecodedPath());
    if (uri.getUserTitle() != null)
      xml.element("usertitle", uri.getUserTitle());
    xml.element("displaytitle", uri.getDisplayTitle());
    if (uri.getBehavior() != null)
      xml.element("behavior", uri.getBehavior());
    if (uri.getDocID() != null)
      xml.element("documentid", uri.getDocID());
    if (uri.getDescription() != null)
      xml.element("description", uri.getDescription());
    String labels = uri.getLabels();
    if (labels != null)
      xml.element("labels",     labels);
    if (uri.getStatus() != null)
      xml.element("status",     uri.getStatus());
    if (uri.getDateCreated() != null)
      xml.element("datecreated", ISO8601.format(uri.getDateCreated().getTime(), ISO8601.DATETIME));
    xml.closeElement();
  }

  /**
   * Prints the URI details as XML.
   *
   * @param uri The URI to convert.
   * @param xml The writer to use for the output.
   * @throws IOException If thrown by the writer.
   */
  public static void toXMLNewFormat(URI uri, XMLWriter xml) throws IOException {
    toXMLNewFormat(uri, xml, true);
  }

  /**
   * Prints the URI details as XML.
   *
   * @param uri   The URI to convert.
   * @param xml   The writer to use for the output.
   * @param close Whether to close the URI element.
   * @throws IOException If thrown by the writer.
   */
  public static void toXMLNewFormat(URI uri, XMLWriter xml, boolean close) throws IOException {
    xml.openElement("uri", true);
    xml.attribute("id",     uri.getId().toString());
    xml.attribute("scheme", uri.getScheme());
    xml.attribute("host",   uri.getHost().getName());
    xml.attribute("port",   uri.getPort().toString());
    xml.attribute("path",   uri.getPath());
    xml.attribute("decodedpath",   uri.getDecodedPath());
    xml.attribute("external", String.valueOf(URIRule.isExternal(uri)));
    if (uri.getDocID() != null) {
      xml.attribute("docid", uri.getDocID());
    }
    // Behaviours starting with "standard-" replace the URI type with the standard document media
    // type.
    if (uri.getBehavior() != null && uri.getBehavior().startsWith("standard-")) {
      xml.attribute("mediatype", "application/vnd.obvavik.document.standard+xml");
    } else {
      xml.attribute("mediatype", uri.getType());
    }
    if (uri.getBehavior() != null) {
      // The document type is the second hyphen-separated segment only. For example,
      // "standard-report" gives "report", "standard-a-b" gives "a", and a behaviour with no hyphen
      // gives no attribute.
      String[] beh = uri.getBehavior().split("-");
      if (beh.length >= 2) {
        xml.attribute("documenttype", beh[1]);
      }
    }

    if (uri.getDateCreated() != null) {
      xml.attribute("created", ISO8601.format(uri.getDateCreated().getTime(), ISO8601.DATETIME));
    }
    xml.element("displaytitle", uri.getDisplayTitle());
    if (uri.getDescription() != null) {
      xml.element("description", uri.getDescription());
    }
    String labels = uri.getLabels();
    if (labels != null) {
      xml.element("labels", labels);
    }
    // With close false, the uri element is left open so the caller can add children, and the
    // caller must then close it.
    if (close) {
      xml.closeElement();
    }
  }

  /**
   * Prints the URI details as XML, using the metadata from the group for URI if available.
   *
   * @param uri   The URI to convert.
   * @param gfu   The corresponding group for URI, if any.
   * @param xml   The writer to use for the output.
   * @throws IOException If thrown by the writer.
   */
  public static void toXMLExternal(URI uri, GroupForURI gfu, XMLWriter xml) throws IOException {
    toXMLExternal(uri, gfu, xml, true);
  }

  /**
   * Prints the URI details as XML, using the metadata from the group for URI if available.
   *
   * @param uri   The URI to convert.
   * @param gfu   The corresponding group for URI, if any.
   * @param xml   The writer to use for the output.
   * @param close Whether to close the URI element.
   * @throws IOException If thrown by the writer.
   */
  public static void toXMLExternal(URI uri, GroupForURI gfu, XMLWriter xml, boolean close) throws IOException {
    xml.openElement("uri", true);
    xml.attribute("id",        uri.getId().toString());
    xml.attribute("scheme",    uri.getScheme());
    xml.attribute("host",      uri.getHost().getName());
    xml.attribute("port",      uri.getPort().toString());
    xml.attribute("path",      uri.getPath());
    xml.attribute("decodedpath",  uri.getDecodedPath());
    xml.attribute("external",  String.valueOf(URIRule.isExternal(uri)));
    // Archived and folder are written only when true and are absent otherwise.
    if (URIRule.isExternalArchived(uri, gfu)) {
      xml.attribute("archived", "true");
    }
    if (URIRule.isExternalFolder(uri, gfu)) {
      xml.attribute("folder", "true");
    }
    if (uri.getDocID() != null)
      xml.attribute("docid", uri.getDocID());
    if (uri.getBehavior() != null && uri.getBehavior().startsWith("standard-")) {
      xml.attribute("mediatype", "application/vnd.obvavik.document.standard+xml");
    } else if (uri.getType() != null)
      xml.attribute("mediatype", uri.getType());
    if (uri.getBehavior() != null) {
      String[] beh = uri.getBehavior().split("-");
      if (beh.length >= 2) {
        xml.attribute("documenttype", beh[1]);
      }
    }
    // A size of zero or less is omitted.
    if (uri.getSize() != null && uri.getSize() > 0)
      xml.attribute("size", uri.getSize());
    if (uri.getDateCreated() != null)
      xml.attribute("created", ISO8601.format(uri.getDateCreated().getTime(), ISO8601.DATETIME));
    // A title from the group for URI takes precedence. Otherwise the title attribute comes only
    // from the user title, while displaytitle is always written.
    if (gfu != null && gfu.getTitle() != null) {
      xml.attribute("title", gfu.getTitle());
      xml.element("displaytitle", gfu.getTitle());
    } else {
      if (uri.getUserTitle() != null)
        xml.attribute("title", uri.getUserTitle());
      xml.element("displaytitle", uri.getDisplayTitle());
    }
    // The description and labels from the group for URI take precedence, falling back to the URI's
    // own values.
    if (gfu != null && gfu.getDescription() != null) {
      xml.element("description", gfu.getDescription());
    } else if (uri.getDescription() != null) {
      xml.element("description", uri.getDescription());
    }
    String labels = gfu == null? null : gfu.getLabels();
    if (labels == null)
      labels = uri.getLabels();
    if (labels != null)
      xml.element("labels", labels);
    if (close) {
      xml.closeElement();
    }
  }

}
