/*
 * Builds an XML description of this installation and serves it with an MD5-based ETag. getXML
 * assembles a local section, holding the database tables version and the libraries found under
 * WEB-INF/lib, and a publisher section filled by getPublishAbout, which POSTs action=about to one
 * or two publisher endpoints over HTTP. getETag and process both rebuild the XML on every call and
 * share the cache and md5 fields, which are refreshed only when the new XML differs from the
 * cached one. init must run first, since getPublishAbout connects to the URL it sets.
 */
package com.obvavik.content;

import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.TemplateConstants;
import com.obvavik.common.util.MD5;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.base.generator.Cacheable;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorException;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Initializable;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Return an XML description of the settings of ObvaVik. 
 * 
 * @deprecated
 */
@Deprecated
public final class About implements Generator, Initializable, Cacheable {

  /**
   * To check that the library file names are correctly formatted. 
   * 
   * Group 1 is the name of the library
   * Group 2 is the version
   * Group 3 is the extension of the library.
   */
  private static final Pattern LIBRARY_PATTERN = Pattern.compile("^(.*)-(.*)\\.(.*?)$");

  /**
   * This URL points to the Publishing servlet.
   */
  private String publishServletURL;

  /**
   * The last XML description generated.
   */
  private transient String cache = null;

  /**
   * The MD5 of the last XML description calculated.
   */
  private transient String md5 = null;

  @Override
  public void init() {
    // An explicit publishEngineUrl setting wins; otherwise the URL points at the publisher servlet
    // on this site's own address, using apiPort or, when that is unset, webSitePort.
    this.publishServletURL = GlobalSettings.get("publishEngineUrl");
    if (this.publishServletURL == null) {
      this.publishServletURL = "http://"+TemplateConstants.get("webSiteAddress")+":"+GlobalSettings.get("apiPort", TemplateConstants.get("webSitePort"))+"/ps-publisher/PublishEngine";
    }
  }

  @Override
  public void destroy() {
    // Nothing to do
  }

  @Override
  public String getETag(GeneratorRequest req) throws GeneratorException, DatabaseException, IOException {
    String xml = getXML(req.getDatabase());
    // Rehashing only on change keeps the MD5 in step with the cached XML, so an unchanged
    // description keeps its ETag while any change, including a different publisher reply, gives a
    // new one.
    if (!xml.equals(this.cache)) {
      this.cache = xml;
      this.md5 = MD5.hash(xml);
    }
    return this.md5;
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    PrintWriter out = res.getPrinter();
    String xml = getXML(req.getDatabase());
    if (!xml.equals(this.cache)) {
      this.cache = xml;
      this.md5 = MD5.hash(xml);
    }
    // The check above makes the cache equal to the XML just built, so this prints the fresh
    // description.
    out.print(this.cache);
  }

  /**
   * Generates the XML description.
   * 
   * @param db The database used to find the version of the tables.
   * @return The XML description.
   * @throws IOException Should an error occur while writing the XML.
   */
  private String getXML(Database db) throws IOException {

    StringWriter writer = new StringWriter();
    XMLWriter xml = new XMLWriterImpl(writer);

    xml.openElement("root");

    // Only names matching LIBRARY_PATTERN are listed, which lets the loop below rely on find()
    // succeeding; list returns null when the directory is missing or unreadable, hence the null
    // check.
    File lib = new File(Settings.getContextPath(), "WEB-INF"+File.separator+"lib");
    String[] libraries = lib.list(new FilenameFilter() {
      @Override
      public boolean accept(File dir, String name) {
        return name.matches(LIBRARY_PATTERN.pattern());
      }
    });

    xml.openElement("local");

    xml.openElement("database");
    String version;
    try {
      version = DatabaseQuery.getTablesVersion(db);
    } catch (QueryFailedException e) {
      // A failed query is reported with a fixed label instead of failing the whole description.
      version = "pre 4.04";
    }
    xml.attribute("tables-version", version);
    xml.closeElement();

    xml.openElement("libraries");
    if (libraries != null) {
      for (String library : libraries) {
        // The groups split the name at its last hyphen and then its last dot: foo-bar-1.2.jar
        // gives name foo-bar, version 1.2 and extension jar.
        Matcher matcher = LIBRARY_PATTERN.matcher(library);
        matcher.find();
        xml.openElement("library");
        xml.attribute("version", matcher.group(2));
        xml.attribute("extension", matcher.group(3));
        xml.writeText(matcher.group(1));
        xml.closeElement();
      }
    }
    xml.closeElement();

    xml.closeElement();

    xml.openElement("publisher");

    try {
      xml.writeXML(getPublishAbout().toString());
    } catch (MalformedURLException mfe) {
      xml.element("error", "Failed to connect to the Publish Engine: "+mfe.getMessage());
    } catch (IOException ioe) {
      xml.element("error", "Failed to load the Publish Engine details: "+ioe.getMessage());
    }

    xml.closeElement();

    xml.closeElement();

    return writer.toString();
  }

  /**
   * Returns the details about the Publishing engine running.
   * 
   * @return An XML version of the returned values by the Publish Engine.
   * 
   * @throws IOException Should an error occur.
   */
  private StringBuffer getPublishAbout() throws IOException {

    StringWriter xmlWriter = new StringWriter();
    XMLWriter xml = new XMLWriterImpl(xmlWriter);

    // The extra local-publisher call happens only when a publisher URL is set explicitly and does
    // not point back at this host.
    if (GlobalSettings.get("publishEngineUrl") != null) {
      // determine the URL of this PS:
      // http://localhost
      String localhostURL = "http://localhost:"+GlobalSettings.get("apiPort", TemplateConstants.get("webSitePort"));
      // http://[website address]:[port]
      String thisObvavikURL = "http://"+TemplateConstants.get("webSiteAddress")+":"+GlobalSettings.get("apiPort", TemplateConstants.get("webSitePort"));

      if (!(this.publishServletURL.startsWith(localhostURL+"/") || this.publishServletURL.startsWith(thisObvavikURL+"/"))) {

        // first call local Publisher

        HttpURLConnection localConnection = (HttpURLConnection)(new URL(localhostURL+"/ps-publisher/PublishEngine")).openConnection();
        localConnection.setDoOutput(true);
        localConnection.setDoInput(true);
        localConnection.setInstanceFollowRedirects(false);
        localConnection.setRequestMethod("POST");
        localConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        localConnection.connect();
        BufferedWriter writer = null;
        try {
          // Closing the writer before getInputStream completes the request body, which is the
          // single form field action=about.
          writer = new BufferedWriter(new OutputStreamWriter(localConnection.getOutputStream(), "UTF-8"));
          writer.write("action=about");
        } finally {
          if (writer != null) {
            writer.close();
          }
        }

        xml.openElement("local-publisher", true);

        InputStream inputStream = localConnection.getInputStream();
        try {
          InputStreamReader reader = new InputStreamReader(inputStream, "UTF-8");
          char[] buffer = new char[1024];
          int read;
          while ((read = reader.read(buffer)) != -1) {
            // Each chunk of the reply is inserted as raw XML rather than escaped text, so the
            // publisher's answer appears as nested elements.
            xml.writeXML(new String(buffer, 0, read));
          }
        } finally {
          inputStream.close();
          // Closing in finally keeps local-publisher balanced even when reading fails; the
          // exception still propagates to getXML.
          xml.closeElement();
        }
      }
    }

    // returns the URL of the publisher
    xml.element("url", this.publishServletURL);

    // then call the configured Publish Engine

    HttpURLConnection publishConnection = (HttpURLConnection)(new URL(this.publishServletURL)).openConnection();
    // The configured engine is queried whether or not the local publisher was, and redirects are
    // not followed.
    publishConnection.setDoOutput(true);
    publishConnection.setInstanceFollowRedirects(false);
    publishConnection.setRequestMethod("POST");
    publishConnection.setDoInput(true);
    publishConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
    publishConnection.connect();
    BufferedWriter writer = null;
    try {
      writer = new BufferedWriter(new OutputStreamWriter(publishConnection.getOutputStream(), "UTF-8"));
      writer.write("action=about");
    } finally {
      if (writer != null) {
        writer.close();
      }
    }

    InputStream inputStream = publishConnection.getInputStream();
    try {
      InputStreamReader reader = new InputStreamReader(inputStream, "UTF-8");
      char[] buffer = new char[1024];
      int read;
      while ((read = reader.read(buffer)) != -1) {
        xml.writeXML(new String(buffer, 0, read));
      }
    } finally {
      inputStream.close();
    }

    // The result holds the optional local-publisher element, then the url element, then the
    // configured engine's reply.
    return new StringBuffer(xmlWriter.toString());
  }

}
