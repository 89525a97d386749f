package com.obvavik.base.xml;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.common.io.Files;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.util.ISO8601;
import com.obvavik.utils.MediaUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * Writes a <code>file</code> element for a file or folder, its path relative to the web app.
 */
public final class FileXMLPrinter {

  private FileXMLPrinter() {
  }

  /**
   * Writes a file, or a folder and its readable, visible children down to a depth.
   *
   * <p>The element has the attributes <code>name</code>, <code>path</code> (from the web app,
   * starting with '/') and <code>type</code> (<code>folder</code> or <code>file</code>); a file
   * also <code>media-type</code>, <code>length</code>, <code>modified</code> and
   * <code>text</code>; a missing file <code>status="not-found"</code>; then the attributes of the
   * listener.
   *
   * @param f       The file
   * @param xml     The XML writer
   * @param recurse The depth of folders to include (0 for the folder alone)
   * @param content Whether to write the text of text files
   * @param atts    Adds attributes to each file (may be <code>null</code>)
   * @throws IOException If thrown by the writer or while reading
   */
  public static void toXML(File f, XMLWriter xml, int recurse, boolean content, FileAttributes atts) throws IOException {
    String root = Settings.getContextPath();
    String location = "/" + (root != null ? Files.path(new File(root), f) : f.getName());
    xml.openElement("file", true);
    xml.attribute("name", f.getName());
    xml.attribute("path", location);
    if (f.isDirectory()) {
      xml.attribute("type", "folder");
      if (atts != null) atts.toXML(xml, f, location);
      File[] children = recurse > 0 ? f.listFiles(x -> x.canRead() && !x.isHidden() && !x.getName().startsWith(".")) : null;
      if (children != null) {
        for (File x : children) toXML(x, xml, recurse - 1, content, atts);
      }
    } else if (f.exists()) {
      xml.attribute("type", "file");
      String type = MediaUtils.getMediaType(f);
      boolean isText = MediaUtils.isText(type);
      if (type != null) xml.attribute("media-type", type);
      xml.attribute("length", Long.toString(f.length()));
      xml.attribute("modified", ISO8601.format(f.lastModified(), ISO8601.DATETIME));
      xml.attribute("text", Boolean.toString(isText));
      if (atts != null) atts.toXML(xml, f, location);
      if (content && isText && f.canRead()) xml.writeText(read(f));
    } else {
      xml.attribute("status", "not-found");
      if (atts != null) atts.toXML(xml, f, location);
    }
    xml.closeElement();
  }

  /** UTF-8 text, or ISO-8859-1 when it is not UTF-8. */
  private static String read(File f) throws IOException {
    byte[] bytes = java.nio.file.Files.readAllBytes(f.toPath());
    try {
      return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
          .decode(java.nio.ByteBuffer.wrap(bytes)).toString();
    } catch (CharacterCodingException ex) {
      return new String(bytes, StandardCharsets.ISO_8859_1);
    }
  }

  /**
   * Adds attributes to the element of each file, in XML or through an output printer.
   */
  public interface FileAttributes {

    /**
     * @param xml      The XML writer
     * @param f        The file
     * @param location Its path from the web app
     * @throws IOException If thrown by the writer
     */
    void toXML(XMLWriter xml, File f, String location) throws IOException;

    /**
     * @param out      The output printer
     * @param f        The file
     * @param location Its path from the web app
     */
    void print(OutputPrinter out, File f, String location);

  }

}
