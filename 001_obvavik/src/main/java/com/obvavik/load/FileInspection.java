package com.obvavik.load;

import com.obvavik.base.FoundationException;
import com.obvavik.common.io.Files;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.util.XMLHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The FileInspector is able to inspected a file for the most relevant information.
 */
public final class FileInspection {

  /**
   * Logger for this class.
   */
  private final static Logger LOGGER = LoggerFactory.getLogger(FileInspection.class);

  /**
   * Inspected.
   */
  private static Cache inspected;
  static {
    // The "file-inspection" cache has to be defined in the Ehcache configuration.
    CacheManager manager = CacheManager.getInstance();
    inspected = manager.getCache("file-inspection");
  }

  /**
   * Inspectors per file type.
   */
  private static Map<String, FileInspector> inspectors;
  static {
    inspectors = new HashMap<String, FileInspector>();
    // The lookup is by exact extension and is case-sensitive, so "A.XML" goes to the fallback
    // inspector.
    inspectors.put("xml", new XMLFileInspector());
    inspectors.put("psml", new PSMLFileInspector());
  }

  /**
   * The fall back for files without a specific inspector.
   */
  private static FileInspector fallbackInspector;
  static {
    // Files with any other extension are described by their PSML metadata file, if there is one.
    fallbackInspector = new PSMLMetadataInspector();
  }

  /**
   * Used to inspect a file at the time of loading.
   */
  private interface FileInspector {

    /**
     * Inspect a file
     *
     * @param file    The file to inspect.
     * @param lzone   The loading zone.
     * @return The attributes found for the file.
     * @throws IOException If the file could not be read.
     */
    Map<String, String> inspect(File file, LoadingZone lzone) throws IOException;

  }

  /**
   * Prevent instantiation of this class.
   */
  private FileInspection() {
  }

  /**
   * Inspects an individual file as part of caching the result
   *
   * @param file  The file to be cached.
   * @param zone  The loading zone.
   * @return The resulting table of attributes.
   */
  public static Map<String, String> inspect(File file, LoadingZone zone) {
    String key = getCacheKey(file);
    Element elem = inspected.get(key);
    // Do we have a cached version for it?
    if (elem != null) {
      // The cached version holds the file's lastModified value from when it was cached, so any
      // change to the timestamp discards the entry.
      if (elem.getVersion() == file.lastModified())
        return (Map<String, String>) elem.getObjectValue();
      else
        // Otherwise we should remove it
        inspected.remove(key);
    }

    // We don't have a cached result
    Map<String, String> attributes = new HashMap<String, String>();
    String ext = extension(file);
    // For a file that does not exist, an empty map is returned and nothing is cached.
    if (file.exists()) {
      // Use the appropriate inspector
      FileInspector inspector = inspectors.get(ext);
      if (inspector == null) {
        inspector = fallbackInspector;
      }
      // Proceed with it...
      try {
        // A failed inspection still caches its empty result, so it is not retried until the file's
        // timestamp changes.
        attributes.putAll(inspector.inspect(file, zone));
      } catch (IOException e) {
        LOGGER.error("Failed to inspect file "+ file.getName() +": "+ e.getLocalizedMessage(), e);
      }

      // Cache the result
      elem = new Element(key, attributes);
      // This version is compared with lastModified on the next call.
      elem.setVersion(file.lastModified());
      inspected.put(elem);

    }
    return attributes;
  }

  /**
   * Removes from the cache.
   */
  public static void clear(File file) {
    // The next inspect() call for this file reads it again.
    inspected.remove(getCacheKey(file));
  }

  /**
   * @return The extension for the file.
   */
  protected static String extension(File file) {
    // The last dot is used; for example, "a.tar.gz" gives "gz", "name." gives "" and a name
    // without a dot gives "".
    int dot = file.getName().lastIndexOf('.');
    if (dot != -1)
      return new String(file.getName().substring(1 + dot));
    else
      return "";
  }

  /**
   * The cache key for the file.
   */
  private static String getCacheKey(File file) {
    // The absolute path lets the same file reached through different relative paths share one
    // cache entry.
    return file.getAbsolutePath();
  }

  /**
   * Reads the stylesheet processing instruction of XML files.
   */
  private static class XMLFileInspector implements FileInspector {
    @Override
    public Map<String, String> inspect(File file, LoadingZone lzone) throws IOException {
      InputStream in = FileUtils.openInputStream(file);
      try {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        IOUtils.copy(in, bos);
        bos.close();
        // The whole file is read into memory before its stylesheet processing instruction is
        // extracted.
        return URIRule.loadStylesheetProcessingInstruction(bos.toByteArray());
      } finally {
        in.close();
      }
    }
  };

  /**
   * Inspects the PSML metadata file stored under "META-INF" for the file.
   */
  private static class PSMLMetadataInspector implements FileInspector {

    /**
     * One shared instance is enough because its inspect() parses with a fresh handler each time.
     */
    private static final PSMLFileInspector PSML_INSPECTOR = new PSMLFileInspector();

    @Override
    public Map<String, String> inspect(File file, LoadingZone lzone) throws IOException {
      String location = Files.path(lzone.getBaseDirectory(), file);
      // The metadata file lives under the base directory at META-INF/<location>.psml.
      File metadata = new File(new File(lzone.getBaseDirectory(), "META-INF"), location+".psml");
      if (metadata.exists() && metadata.isFile()) {
        return PSML_INSPECTOR.inspect(metadata, lzone);
      }
      return Collections.emptyMap();
    }
  };

  /**
   * Handles attributes for PSML
   */
  private static class PSMLFileInspector extends DefaultHandler
       implements FileInspector {

    /**
     * The PSML attributes as a map of values.
     */
    private final Map<String, String> psmlAttributes = new HashMap<String, String>();

    /**
     * Status attribute to track whether we process document info elements.
     */
    private boolean inDocumentinfo = false;

    /**
     * Status attribute to track whether we process URI information.
     */
    private boolean inURI = false;

    /**
     * Used to read text.
     */
    private StringBuilder text = null;

    public PSMLFileInspector() {
    }

    @Override
    public Map<String, String> inspect(File file, LoadingZone lzone) throws IOException {
      // Parsing state is kept in instance fields, so each file gets a fresh handler to keep
      // attributes from mixing between files.
      PSMLFileInspector inspector = new PSMLFileInspector();
      try {
        // Load the attributes
        XMLHelpers.parse(FileUtils.openInputStream(file), inspector);
      } catch (FoundationException ex) {
        // After a parse failure, any attributes gathered before it are still returned.
        LOGGER.error("Failed to load metadata from PSML file: {}", ex);
      }
      return inspector.psmlAttributes;
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
      // Text is collected only after an element start inside uri. Each new child start resets the
      // buffer, so only the text from the last child start is kept.
      if (this.text != null) {
        this.text.append(ch, start, length);
      }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
      if ("document".equals(localName)) {
        // check if we have a document type in which case we can assign a "behavior" to the document directly
        String doctype = attributes.getValue("type");
        if (doctype != null) {
          // For example, type="references" gives "psml-references-". This value takes precedence
          // over the uri documenttype, which never overwrites an existing behavior.
          setAttribute("behavior", "psml-"+ doctype +"-");
        }
      } else if ("documentinfo".equals(localName)) {
        this.inDocumentinfo = true;
      } else if (this.inDocumentinfo && "uri".equals(localName)) {
        setAttribute("title",    attributes.getValue("title"));
        setAttribute("docid",    attributes.getValue("docid"));
        // "type" holds the media type, not the file extension.
        setAttribute("type",     attributes.getValue("mediatype"));   // Set the "type" to the media type
        // check if the documenttype is set
        String doctype = attributes.getValue("documenttype");          // will be null for docs without type
        if (!this.psmlAttributes.containsKey("behavior")) {
          // When there is no documenttype, this gives "psml--".
          setAttribute("behavior", "psml-"+  (doctype == null? "" : doctype)  +"-");
        }
        // extract the file information from the decoded path
        String path = attributes.getValue("decodedpath");
        if (path != null) {
          // The reluctant pattern removes every segment up to a "/"; for example, "/a/b/c.xml"
          // gives "c.xml".
          String filename = path.replaceAll("(.*?)/", "");            // everything after the last "/"
          setAttribute("filename", filename);
          if (filename.indexOf('.') != -1) {                          // check if there is an extension
            // For example, "report.v2.xml" gives "xml".
            setAttribute("extension", filename.replaceAll("(.*?)\\.", ""));
          }
        }
        this.inURI = true;
      } else if (this.inURI) {
        // Read labels and description
        this.text = new StringBuilder();
      }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
      if ("documentinfo".equals(localName)) {
        this.inDocumentinfo = false;
      } else if (this.inDocumentinfo && "uri".equals(localName)) {
        this.inURI = false;
      } else if (this.inURI && "labels".equals(localName)) {
        setAttribute("labels", this.text.toString());
        this.text = null;
      } else if (this.inURI && "description".equals(localName)) {
        setAttribute("description", this.text.toString());
        this.text = null;
      }
    }

    private void setAttribute(String key, String value) {
      // Null or empty values are skipped, so they never overwrite a value set earlier.
      if (value != null && !value.isEmpty()) {
        this.psmlAttributes.put(key, value);
      }
    }
  };

}
