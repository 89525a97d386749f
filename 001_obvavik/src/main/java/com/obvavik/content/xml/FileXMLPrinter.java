package com.obvavik.content.xml;

import com.obvavik.utils.MediaUtils;
import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.io.CharsetDetector;
import com.obvavik.common.io.Files;
import com.obvavik.common.util.ISO8601;
import com.obvavik.base.generator.XMLPrinter;
import com.obvavik.base.serial.OutputPrinter;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.CharBuffer;
import java.util.Iterator;
import java.util.List;

/**
 * Generates a <file> element based on a file.
 * 
 */
public final class FileXMLPrinter implements XMLPrinter<File> {

  /**
   * Accepts only files that are readable, not hidden and whose name does not start with a dot.
   */
  protected static final FileFilter READABLE_AND_VISIBLE = new FileFilter() {
    @Override
    public boolean accept(File file) {
      // A name starting with a dot is rejected even where the platform does not report it as
      // hidden. Names with a dot elsewhere, such as "a.txt", pass.
      if (file.canRead() && !file.isHidden() && file.getName().indexOf('.') != 0)
          return true;
      return false;
    }
  };

  /** Writer to write to when serialising files */
  private final PrintWriter _out;

  /** How deep to recurse in a folder */
  private final int _recurse;

  /** Whether to serialise content as well as headers. */
  private final boolean _content;

  // public methods
  // ============================================================================================

  /**
   * Converts the file to an XML string.
   *
   * @param out Serialiser the files will be written to
   */
  public FileXMLPrinter(PrintWriter out) {
    this._out = out;
    this._recurse = 0;
    this._content = false;
  }

  /**
   * Converts the files to an XML string.
   *
   * @param recurse  The maximum depth of folders to include
   * @param content  Whether to include content as a text node
   * @param out      The Writer to write to
   */
  public FileXMLPrinter(PrintWriter out, int recurse, boolean content) {
    this._out = out;
    this._recurse = recurse;
    this._content = content;
  }

  // XMLPrinter methods
  // ============================================================================================

  @Override
  public void serialise(List<File> files) throws IOException {
    StringWriter sw = new StringWriter();
    XMLWriter xml = new XMLWriterImpl(sw);
    xml.openElement("files");
    for (File f : files) {
      // A null listener means no extra attributes are added. Depth and content come from the
      // constructor; the single-argument constructor gives depth 0 and no content.
      toXML(f, xml, this._recurse, this._content, null);
    }
    xml.closeElement();
    xml.flush();
    // The whole document is built in memory first, so nothing reaches the writer if serialising
    // any file throws.
    this._out.print(sw.toString());
  }

  public void serialise(Iterator<File> files) throws IOException {
    StringWriter sw = new StringWriter();
    XMLWriter xml = new XMLWriterImpl(sw);
    xml.openElement("files");
    while (files.hasNext()) {
      File f = files.next();
      toXML(f, xml, this._recurse, this._content, null);
    }
    xml.closeElement();
    xml.flush();
    this._out.print(sw.toString());
  }

  @Override
  public void serialise(File f) throws IOException {
    StringWriter sw = new StringWriter();
    XMLWriter xml = new XMLWriterImpl(sw);
    toXML(f, xml, this._recurse, this._content, null);
    xml.flush();
    this._out.print(sw.toString());
  }

  // static helpers
  // ============================================================================================

  /**
   * Converts the file to an XML string.
   *
   * @param f       The file to serialise
   * @param xml     The XML writer used
   * @param recurse The maximum depth of folders to include
   * @param content Whether to include content as a text node
   *  
   * @throws IOException If thrown by the writer.
   */
  public static void toXML(File f, XMLWriter xml, int recurse, boolean content) throws IOException {
    toXML(f, xml, recurse, content, (FileAttributes)null);
  }

  /**
   * Converts the file to an XML string.
   *
   * @param f       The file to serialise
   * @param xml     The XML writer used
   * @param atts    A listener for attributes
   * @param recurse The maximum depth of folders to include
   * @param content Whether to include content as a text node
   * 
   * @throws IOException If thrown by the writer.
   */
  public static void toXML(File f, XMLWriter xml, int recurse, boolean content, FileAttributes atts) throws IOException {
    // The context path is read on the first call and kept in a static field. Later calls reuse it
    // even if the setting changes.
    if (webapp == null) {
      webapp = new File(Settings.getContextPath());
    }
    toXML(f, xml, webapp, recurse, content, atts);
  }

  /**
   * Converts the file to an XML string.
   *
   * @param f       The file to serialise
   * @param xml     The XML writer used
   * @param from    The location to derive the path name from
   * @param atts    A listener for attributes
   * @param recurse The maximum depth of folders to include
   * @param content Whether to include content as a text node
   *
   * @throws IOException If thrown by the writer.
   */
  public static void toXML(File f, XMLWriter xml, File from, int recurse, boolean content, FileAttributes atts) throws IOException {

    // The path attribute is the result of Files.path, with a leading slash added.
    String location = "/" + Files.path(from, f);
    // Write the file element
    xml.openElement("file");
    // Attributes must all be written before any child element or text is added to this element.
    // This includes those from the listener.
    xml.attribute("name",  f.getName());
    xml.attribute("path",  location);

    // Folder or File
    if (f.exists()) {
      if (f.isDirectory()) {
        xml.attribute("type", "folder");
        if (atts != null) {
          atts.toXML(xml, f, location);
        }

        // Get the children if any
        if (recurse > 0) {
          // Children go through the overload that resolves paths from the context path, not from
          // 'from'. With recurse 2, children and grandchildren are listed; with 0, only the folder
          // element is written.
          for (File x : f.listFiles(READABLE_AND_VISIBLE)) {
              toXML(x, xml, recurse - 1, content, atts);
          }
        }
      } else {
        xml.attribute("type", "file");
        String type = MediaUtils.getMediaType(f);
        boolean isText = MediaUtils.isText(type);
        if (type != null) {
          xml.attribute("media-type", type);
        }
        xml.attribute("length", Long.toString(f.length()));
        xml.attribute("modified", ISO8601.format(f.lastModified(), ISO8601.DATETIME));
        xml.attribute("text", Boolean.toString(isText));
        if (atts != null) {
          atts.toXML(xml, f, location);
        }
        // Content is read only for text media types, and only when the file can still be read. It
        // is decoded and written as the element's text.
        if (content && isText && f.canRead()) {
          CharBuffer cs = CharsetDetector.decode(f);
          xml.writeText(cs.toString());
        }
      }
    } else {
      // A missing file still gets an element. It has no length or modified date, but a media type
      // is still looked up from the file.
      xml.attribute("status", "not-found");
      String type = MediaUtils.getMediaType(f);
      if (type != null) {
        boolean isText = MediaUtils.isText(type);
        xml.attribute("media-type", type);
        xml.attribute("text", Boolean.toString(isText));
      }
      if (atts != null) {
        atts.toXML(xml, f, location);
      }
    }
    xml.closeElement();
  }

  /**
   * Listener to add file attributes.
   */
  public interface FileAttributes {
    
    /**
     * Called to add additional attributes to a file element.
     * 
     * @param xml      The XML writer used
     * @param f        The file to serialise
     * @param location The path of the file
     * 
     * @throws IOException if thrown by the writer
     */
    void toXML(XMLWriter xml, File f, String location) throws IOException;

    /**
     * Called to add additional attributes through an output printer.
     *
     * @param out      The output printer
     * @param f        The file to serialise
     * @param location The path of the file
     */
    void print(OutputPrinter out, File f, String location);
  }
  
  // save this once
  private static File webapp;
}
