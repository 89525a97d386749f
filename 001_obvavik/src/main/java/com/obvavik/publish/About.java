/*
 * Builds an about-publisher XML document by POSTing action=about to one or two Publish Engine
 * servlets and copying their replies into it. getETag builds the XML, stores it in a thread-local
 * and returns its MD5 hash. process then takes and clears that stored string, rebuilding it only
 * when none is stored for the current thread. init must run first, since it sets the servlet URL
 * from the publishEngineUrl setting or falls back to this publisher's own URL.
 */
package com.obvavik.publish;

import com.obvavik.base.generator.Cacheable;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorException;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Initializable;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.TemplateConstants;
import com.obvavik.common.util.MD5;
import com.obvavik.db.DatabaseException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * A generator to generate XML describing this publisher and the associated Publish Engine (if any).
 *
 */
public final class About implements Generator, Initializable, Cacheable {

  /**
   * The URL to the Publish Engine servlet
   */
  private String publishServletURL;
  
  /**
   * Thread local data between {@link #getETag} and {@link #process}
   */
  private ThreadLocal<String> computed = new ThreadLocal<>();
  
  public void init() {
    this.publishServletURL = GlobalSettings.get("publishEngineUrl");
    // or use local
    if (this.publishServletURL == null)
      this.publishServletURL = PublisherUtils.getPublisherURL();
  }

  public void destroy() { /* Nothing to do */ }
  
  @Override
  public String getETag(GeneratorRequest req) throws GeneratorException, DatabaseException, IOException {
    String xml = getXML();
    // Stored per thread so that process, on the same request thread, writes exactly the content
    // whose hash was returned as the ETag.
    computed.set(xml);
    return MD5.hash(xml);
  }
  
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    String xml = computed.get();
    // Cleared at once so a pooled thread never writes XML left over from an earlier request.
    computed.remove();
    // Null when getETag was not called first on this thread.
    if (xml == null) {
      xml = getXML();
    }
    XMLWriter out = res.getXMLWriter();
    out.writeXML(xml);
  }

  private String getXML() {
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    xml.openElement("about-publisher");
    // Connection failures become an error element inside the root instead of propagating, so
    // callers always get a closed about-publisher element; MalformedURLException must be caught
    // before its parent IOException.
    try {
      getPublishAbout(xml);
    } catch (MalformedURLException ex) {
      xml.element("error", "Failed to connect to the Publish Engine: " + ex.getMessage());
    } catch (IOException ex) {
      xml.element("error", "Failed to load the Publish Engine details: " + ex.getMessage());
    }
    xml.closeElement();
    return xml.toString();
  }

  private void getPublishAbout(XMLWriter xml) throws IOException {
    // A configured Publish Engine that is not local also reports the local one
    if (GlobalSettings.get("publishEngineUrl") != null) {
      String localhostURL = "http://localhost:"+GlobalSettings.get("apiPort", TemplateConstants.get("webSitePort"));
      String thisObvaVikURL = PublisherUtils.getPublisherURL();
      // The local block is added only when the configured engine is remote, meaning its URL
      // neither starts with localhostURL plus a slash nor equals this publisher's URL.
      if (!this.publishServletURL.startsWith(localhostURL + "/") && !this.publishServletURL.equals(thisObvaVikURL)) {
        // Local to ObvaVik
        URL url = new URL(localhostURL+"/ps-publisher/PublishEngine");
        xml.openElement("local", true);
        try {
          getPublisherAbout(url, xml);
        } finally {
          xml.closeElement();
        }
      }
    }
    // Remote (or same as local)
    xml.element("url", this.publishServletURL);
    URL url = new URL(this.publishServletURL);
    getPublisherAbout(url, xml);
  }

  private static void getPublisherAbout(URL url, XMLWriter xml) throws IOException {
    HttpURLConnection con = (HttpURLConnection)url.openConnection();
    // Output must be enabled before connecting so the form body can be sent with the POST.
    con.setDoOutput(true);
    con.setDoInput(true);
    con.setInstanceFollowRedirects(false);
    con.setRequestMethod("POST");
    con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
    con.connect();
    OutputStreamWriter writer = null;
    try {
      // The body is the single form parameter action=about, and the writer is closed before the
      // reply is read.
      writer = new OutputStreamWriter(con.getOutputStream(), StandardCharsets.UTF_8);
      // write params
      writer.write("action=about");
    } finally { if (writer != null) writer.close(); }
    BufferedReader reader = null;
    try {
      InputStream raw = con.getInputStream();
      reader = new BufferedReader(new InputStreamReader(raw, StandardCharsets.UTF_8));
      char [] buffer = new char[2048];
      int read;
      // The reply is copied in 2048-character chunks as raw XML without parsing.
      while ((read = reader.read(buffer)) != -1) {
        xml.writeXML(buffer, 0, read);
      }
    } finally {
      if (reader != null) reader.close();
    } 
  }

}
