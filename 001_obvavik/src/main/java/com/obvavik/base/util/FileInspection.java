/*
 * Reads a file's descriptive attributes into a string map, picking a reader by the text after the
 * last dot of the file name; only "psml" has a reader. If the file's extension has no reader, a
 * separate metadata file ending ".psml" is parsed instead, and its behavior, extension and
 * filename entries are dropped. The PSML reader is a SAX handler: inspect parses with a fresh
 * handler whose startElement and endElement track documentinfo and uri nesting, while characters
 * collects text for labels and description. Failures are logged and yield a partial or empty map.
 */
package com.obvavik.base.util;

import com.obvavik.base.FoundationException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public final class FileInspection {

  private static final Logger LOGGER = LoggerFactory.getLogger(FileInspection.class);

  private interface FileInspector {
    Map<String, String> inspect(File file) throws IOException;
  }

  /**
   * The lookup is case-sensitive, so an extension of "PSML" finds no reader.
   */
  private static Map<String, FileInspector> inspectors = new HashMap<>();
  static {
    inspectors.put("psml", new PSMLFileInspector());
  }

  private FileInspection() {
  }

  /**
   * Never returns null: a missing file gives an empty map, and read errors are logged rather than
   * thrown.
   */
  public static Map<String, String> inspect(File file, File metadata) {
    Map<String, String> attributes = new HashMap<String, String>();
    if (!file.exists())
      return attributes;

    String ext = extension(file);
    FileInspector inspector = inspectors.get(ext);
    if (inspector != null) {
      try {
        attributes.putAll(inspector.inspect(file));
      } catch (IOException ex) {
        LOGGER.error("Failed to inspect file {}: {}", file.getName(), ex.getLocalizedMessage(), ex);
      }
    } else if (metadata != null && metadata.isFile() && metadata.exists() && metadata.getName().endsWith(".psml")) {
      try {
        attributes.putAll(inspectors.get("psml").inspect(metadata));
        attributes.remove("behavior");
        attributes.remove("extension");
        attributes.remove("filename");
      } catch (IOException ex) {
        LOGGER.error("Failed to inspect file {}: {}", file.getName(), ex.getLocalizedMessage(), ex);
      }
    }
    return attributes;
  }

  /**
   * "a.tar.gz" gives "gz", "README" gives "", and ".psml" gives "psml".
   */
  private static String extension(File file) {
    int dot = file.getName().lastIndexOf('.');
    if (dot != -1)
      return file.getName().substring(1 + dot);
    return "";
  }

  private static class PSMLFileInspector extends DefaultHandler implements FileInspector {

    private final Map<String, String> psmlAttributes = new HashMap<>();
    private boolean inDocumentinfo = false;
    private boolean inURI = false;
    private StringBuilder text = null;

    @Override
    public Map<String, String> inspect(File file) throws IOException {
      // A new handler per call keeps the flags and map of the instance held in the static table
      // from carrying over between files.
      PSMLFileInspector inspector = new PSMLFileInspector();
      InputStream in = FileUtils.openInputStream(file);
      try {
        XMLHelpers.parse(in, inspector);
      } catch (FoundationException ex) {
        LOGGER.error("Failed to load metadata from PSML file: {}", file.getName(), ex);
      } finally {
        in.close();
      }
      // After a parse error this still returns whatever was collected before the failure.
      return inspector.psmlAttributes;
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
      // The buffer exists only after an element starts inside uri, so text elsewhere is dropped.
      if (this.text != null) {
        this.text.append(ch, start, length);
      }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
      if ("document".equals(localName)) {
        setAttribute("level", attributes.getValue("level"));
        String doctype = attributes.getValue("type");
        if (doctype == null) {
          doctype = "";
        }
        // A type of "references" gives "psml-references-"; a missing type gives "psml--".
        setAttribute("behavior", "psml-" + doctype + "-");

      } else if ("documentinfo".equals(localName)) {
        this.inDocumentinfo = true;

      } else if ("metadata".equals(localName)) {
        setAttribute("has-metadata", "true");

      } else if (this.inDocumentinfo && "uri".equals(localName)) {
        setAttribute("title", attributes.getValue("title"));
        setAttribute("type", attributes.getValue("mediatype"));
        setAttribute("docid", attributes.getValue("docid"));
        String doctype = attributes.getValue("documenttype");
        // The uri's documenttype is used only when no document element set a real type, i.e.
        // behavior is absent or still "psml--".
        if (!psmlAttributes.containsKey("behavior") || "psml--".equals(psmlAttributes.get("behavior"))) {
          setAttribute("behavior", "psml-" + (doctype == null ? "" : doctype) + "-");
        }
        String path = attributes.getValue("decodedpath");
        this.inURI = true;
        if (path != null) {
          if ("true".equals(attributes.getValue("external"))) {
            String scheme = attributes.getValue("scheme");
            String host = attributes.getValue("host");
            String port = attributes.getValue("port");
            if (port == null) {
              if ("http".equals(scheme)) {
                port = "80";
              }
              if ("https".equals(scheme)) {
                port = "443";
              }
            }
            // Returning here also skips folder and size, but inURI is already set, so labels and
            // description are still read.
            if (scheme == null || host == null || port == null)
              return;

            try {
              Integer.parseInt(port, 10);
            } catch (NumberFormatException ex) {
              return;
            }
            setAttribute("url", scheme + "://" + host + ":" + port + path);
            setAttribute("folder", attributes.getValue("folder"));
            setAttribute("size", attributes.getValue("size"));

          } else {
            // The lazy pattern strips every segment through each slash, so "/a/b/c.tar.gz" becomes
            // "c.tar.gz", and the extension pattern below then strips through each dot, giving
            // "gz".
            String filename = path.replaceAll("(.*?)/", "");
            setAttribute("filename", filename);
            if (filename.indexOf('.') != -1) {
              setAttribute("extension", filename.replaceAll("(.*?)\\.", ""));
            }
          }
        }
      } else if (this.inURI) {
        // Each element opened inside uri starts a fresh buffer; only the ends of labels and
        // description read it.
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
        // The buffer was restarted when labels opened, so it holds only that element's text,
        // provided labels has no child elements.
        setAttribute("labels", this.text.toString());
        this.text = null;

      } else if (this.inURI && "description".equals(localName)) {
        setAttribute("description", this.text.toString());
        this.text = null;

      }
    }

    /**
     * Null or empty values are skipped, so they never overwrite an earlier value for the same key.
     */
    private void setAttribute(String key, String value) {
      if (value != null && !value.isEmpty()) {
        this.psmlAttributes.put(key, value);
      }
    }
  }

}
