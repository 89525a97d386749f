// Stands in for the security library of the publisher that cannot be had: a small replacement written
// from its callers in this project.
package com.weborganic.bastille.obvavik;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.obvavik.xmlwriter.XMLWriter;
import org.weborganic.berlioz.GlobalSettings;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import com.weborganic.bastille.security.ps.ObvaVikUser;

/**
 * Calls a servlet or a service of the main application over HTTP (GET) as a logged-in user and reads
 * the XML it answers (a servlet is asked for its XML instead of its page: <code>ps-transform=false</code>).
 * The main application is at <code>http://{bastille.obvavik.host}:{bastille.obvavik.port}</code>
 * (global settings; by default <code>localhost</code> and 80), its servlets under <code>bastille.obvavik.servletprefix</code>
 * (<code>/ps/servlet</code>), its services under <code>bastille.obvavik.siteprefix</code>
 * (<code>/ps</code>) followed by <code>/service</code>.
 */
public final class PSConnector {

  /** The URL of the resource, without query. */
  private final String url;

  /** The query parameters. */
  private final Map<String, String> parameters = new LinkedHashMap<>();

  /** The user the call is made as. */
  private ObvaVikUser user;

  /**
   * @param type     The kind of resource.
   * @param resource The servlet name or the service path.
   */
  public PSConnector(PSResourceType type, String resource) {
    this.url = type == PSResourceType.SERVLET ? servletURL(resource)
        : base() + GlobalSettings.get("bastille.obvavik.siteprefix", "/ps") + "/service" + resource;
    if (type == PSResourceType.SERVLET) this.parameters.put("ps-transform", "false");
  }

  /**
   * @param user The user the call is made as.
   */
  public void setUser(ObvaVikUser user) {
    this.user = user;
  }

  /**
   * @param name  The name of a query parameter.
   * @param value Its value.
   */
  public void addParameter(String name, String value) {
    this.parameters.put(name, value);
  }

  /**
   * Copies the XML answered into the writer.
   *
   * @param xml The XML writer.
   * @return <code>true</code> once the answer was copied.
   * @throws IOException If the call fails or the status is not 2xx.
   */
  public boolean get(XMLWriter xml) throws IOException {
    return get(xml, new CopyHandler());
  }

  /**
   * Gives the XML answered to the handler, which writes to the writer.
   *
   * @param xml     The XML writer.
   * @param handler The handler.
   * @return <code>true</code> once the answer was handled.
   * @throws IOException If the call fails, the status is not 2xx or the answer is not XML.
   */
  public boolean get(XMLWriter xml, PSHandler handler) throws IOException {
    StringBuilder target = new StringBuilder(this.url);
    char sep = '?';
    for (Map.Entry<String, String> p : this.parameters.entrySet()) {
      target.append(sep).append(URLEncoder.encode(p.getKey(), StandardCharsets.UTF_8))
          .append('=').append(URLEncoder.encode(p.getValue(), StandardCharsets.UTF_8));
      sep = '&';
    }
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(target.toString())).GET();
    if (this.user != null) request.header("Cookie", "JSESSIONID=" + this.user.getJSessionId());
    HttpResponse<InputStream> response;
    try {
      response = HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofInputStream());
    } catch (InterruptedException ex) {
      Thread.currentThread().interrupt();
      throw new IOException(ex);
    }
    try (InputStream in = response.body()) {
      if (response.statusCode() / 100 != 2)
        throw new IOException("HTTP " + response.statusCode() + " from " + this.url);
      handler._xml = xml;
      SAXParserFactory factory = SAXParserFactory.newInstance();
      factory.setNamespaceAware(true);
      factory.newSAXParser().parse(new InputSource(in), handler);
    } catch (ParserConfigurationException | SAXException ex) {
      throw new IOException("Unable to read the XML from " + this.url, ex);
    }
    return true;
  }

  /**
   * @param name The name of a servlet of the main application.
   * @return Its URL.
   */
  public static String servletURL(String name) {
    return base() + GlobalSettings.get("bastille.obvavik.servletprefix", "/ps/servlet") + '/' + name;
  }

  /**
   * @return The scheme, host and port of the main application.
   */
  private static String base() {
    return "http://" + GlobalSettings.get("bastille.obvavik.host", "localhost") + ':'
        + GlobalSettings.get("bastille.obvavik.port", "80");
  }

  /**
   * Copies the document into the writer.
   */
  private static final class CopyHandler extends PSHandler {

    /** Namespace declarations for the next element. */
    private final Map<String, String> mapping = new LinkedHashMap<>();

    @Override
    public void startPrefixMapping(String prefix, String uri) {
      this.mapping.put(prefix == null || prefix.isEmpty() ? "xmlns" : "xmlns:" + prefix, uri);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
      try {
        _xml.openElement(qName);
        for (Map.Entry<String, String> e : this.mapping.entrySet()) _xml.attribute(e.getKey(), e.getValue());
        this.mapping.clear();
        for (int i = 0; i < atts.getLength(); i++) _xml.attribute(atts.getQName(i), atts.getValue(i));
      } catch (IOException ex) {
        throw new SAXException(ex);
      }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
      try {
        _xml.writeText(ch, start, length);
      } catch (IOException ex) {
        throw new SAXException(ex);
      }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
      try {
        _xml.closeElement();
      } catch (IOException ex) {
        throw new SAXException(ex);
      }
    }

  }

}
