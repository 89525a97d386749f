package com.obvavik.publish.resources;

import org.obvavik.xmlwriter.XMLWriter;
import com.obvavik.common.io.CharsetDetector;
import com.obvavik.common.io.Files;
import com.obvavik.common.io.KitResources;
import com.obvavik.common.util.ISO8601;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.zip.GZIPOutputStream;

import org.weborganic.berlioz.util.FileUtils;

/**
 * Utility methods to get, create, update resources and their content.
 *
 */
public final class ResourcesUtils {

  /**
   * UTF8 character set.
   */
  private static final Charset UTF8 = Charset.forName("UTF8");

  /**
   * Allow all files which are readable, not hidden and whose name does not start with a dot.
   */
  public static final FileFilter READABLE_AND_VISIBLE = new FileFilter() {
    @Override
    public boolean accept(File file) {
      if (file.canRead() && !file.isHidden() && file.getName().indexOf('.') != 0) return true;
      else return false;
    }
  };

  /**
   * Utility class.
   */
  private ResourcesUtils() {
    // NOP
  }

  /**
   * Collects attributes about the file specified.
   *
   * <p>The attributes collected are as follows:
   * <dl>
   *   <dt>name</dt>
   *   <dd>The name of the file as it appears in the file system (case sensitive).</dd>
   *   <dt>path</dt>
   *   <dd>The full path to the file relative to the specified context</dd>
   *   <dt>type</dt>
   *   <dd>The type of the file (<code>folder</code> or <code>file</code>)</dd>
   *   <dt>status</dt>
   *   <dd><code>not-found</code> if the file does not exist</dd>
   *   <dt>media-type</dt>
   *   <dd>The media type of the file, for example "text/plain".</dd>
   *   <dt>length</dt>
   *   <dd>The length of the file in bytes,</dd>
   *   <dt>modified</dt>
   *   <dd>The last modified date in the ISO8601 date-time format.</dd>
   *   <dt>text</dt>
   *   <dd>Whether the media type is a text type.</dd>
   *   <dt>overrides</dt>
   *   <dd>Whether the file of a non-default kit overrides the default one.</dd>
   * </dl>
   *
   * @param webapp    The base path of the web application.
   * @param f         The file to collect attributes about.
   * @param xml       The XML writer.
   * @param resources All the kit-specific resources.
   *
   * @throws IOException If thrown by the writer.
   */
  public static void fileToXML(File webapp, File f, XMLWriter xml, KitResources resources) throws IOException {
    String location = "/"+Files.path(webapp, f);
    xml.openElement("file");
    xml.attribute("name", f.getName());
    xml.attribute("path", location);
    if (f.exists()) {
      if (f.isDirectory()) {
        xml.attribute("type", "folder");
        // recursively go through all children
        for (File x : f.listFiles(READABLE_AND_VISIBLE)) {
          fileToXML(webapp, x, xml, resources);
        }
      } else {
        String type = getMediaType(f);
        boolean isText = ResourcesUtils.isText(type);
        boolean overrides = resources != null && !resources.kit().isDefault() && resources.overridesDefault(location);
        xml.attribute("type", "file");
        if (type != null) {
          xml.attribute("media-type", type);
        }
        xml.attribute("length", Long.toString(f.length()));
        xml.attribute("modified", ISO8601.DATETIME.format(f.lastModified()));
        xml.attribute("text", Boolean.toString(isText));
        xml.attribute("overrides", Boolean.toString(overrides));
      }
    } else {
      xml.attribute("status", "not-found");
    }
    xml.closeElement();
  }

  /**
   * Collects attributes about the file specified.
   *
   * <p>The attributes collected are as follows:
   * <dl>
   *   <dt>name</dt>
   *   <dd>The name of the file as it appears in the file system (case sensitive).</dd>
   *   <dt>path</dt>
   *   <dd>The full path to the file relative to the specified context</dd>
   *   <dt>type</dt>
   *   <dd>The type of the file (<code>folder</code> or <code>file</code>)</dd>
   *   <dt>media-type</dt>
   *   <dd>The media type of the file, for example "text/plain".</dd>
   *   <dt>length</dt>
   *   <dd>The length of the file in bytes.</dd>
   *   <dt>modified</dt>
   *   <dd>The last modified date in the ISO8601 date-time format.</dd>
   * </dl>
   *
   * @param webapp  The base path of the web application.
   * @param f       The file to collect attributes about.
   * @param xml     The XML writer.
   * @param recurse If this file is a directory, the number of levels of children to list.
   * @param content Whether to include the content of text files.
   * @param extra   Extra attributes to collect, may be <code>null</code>.
   * @throws IOException If thrown by the writer.
   */
  public static void fileToXML(File webapp, File f, XMLWriter xml, int recurse, boolean content, FileAttributes extra) throws IOException {
    String location = "/"+Files.path(webapp, f);
    xml.openElement("file");
    xml.attribute("name", f.getName());
    xml.attribute("path", location);
    if (f.exists()) {
      if (f.isDirectory()) {
        xml.attribute("type", "folder");
        if (extra != null) {
          extra.toXML(xml, f, location);
        }
        if (recurse > 0) {
          // recursively go through all children
          for (File x : f.listFiles(READABLE_AND_VISIBLE)) {
            fileToXML(webapp, x, xml, recurse-1, content, extra);
          }
        }
      } else {
        xml.attribute("type", "file");
        String type = getMediaType(f);
        boolean isText = ResourcesUtils.isText(type);
        if (type != null) {
          xml.attribute("media-type", type);
        }
        xml.attribute("length", Long.toString(f.length()));
        xml.attribute("modified", ISO8601.format(f.lastModified(), ISO8601.DATETIME));
        xml.attribute("text", Boolean.toString(isText));
        if (extra != null) {
          extra.toXML(xml, f, location);
        }
        if (content && isText && f.canRead()) {
          CharBuffer cs = CharsetDetector.decode(f);
          xml.writeText(cs.toString());
        }
      }
    } else {
      xml.attribute("status", "not-found");
      String type = getMediaType(f);
      if (type != null) {
        boolean isText = ResourcesUtils.isText(type);
        xml.attribute("media-type", type);
        xml.attribute("text", Boolean.toString(isText));
      }
      if (extra != null) {
        extra.toXML(xml, f, location);
      }
    }
    xml.closeElement();
  }

  /**
   * Returns the media type of the specified file.
   *
   * @param file The file, may be <code>null</code>.
   *
   * @return The media type or <code>null</code> if the file is <code>null</code>.
   */
  public static String getMediaType(File file) {
    if (file == null) return null;
    return FileUtils.getMediaType(file);
  }

  /**
   * Utility method to check whether the content type is a text type.
   *
   * @param media The media type to check.
   *
   * @return <code>true</code> if the media type is not <code>null</code> and is a text
   *         type resource; <code>false</code> otherwise.
   */
  public static boolean isText(String media) {
    if (media == null) return false;
    else if (media.startsWith("text") || media.endsWith("xml") || media.endsWith("javascript") || media.endsWith("json"))
      return true;
    else return false;
  }

  /**
   * Returns a writer that compresses the resource using GZIP.
   *
   * <p>If the compression fails, it will return a non-compressed writer.
   *
   * @param out The output stream to write the resource to.
   *
   * @return The PrintWriter that will compress the resource.
   */
  public static PrintWriter compressResource(OutputStream out) {
    PrintWriter p = null;
    try {
      // try to use the GZIP compression
      GZIPOutputStream compressor = new GZIPOutputStream(out);
      p = new PrintWriter(new OutputStreamWriter(compressor, UTF8));
    } catch (IOException ex) {
      // failed to use compression
      p = new PrintWriter(new OutputStreamWriter(out, UTF8));
    }
    return p;
  }

  /**
   * Compresses the content using GZIP.
   *
   * @param content The content to compress.
   *
   * @return The compressed content or <code>null</code> if the compression failed.
   */
  public static byte[] compressResource(byte[] content) {
    ByteArrayOutputStream os = new ByteArrayOutputStream(content.length);
    byte[] compressed = null;
    GZIPOutputStream compressor = null;
    try {
      // try to use the GZIP compression
      compressor = new GZIPOutputStream(os);
      compressor.write(content);
      compressor.close();
      compressed = os.toByteArray();
    } catch (IOException ex) {
      // failed to use compression
      compressed = null;
    }
    return compressed;
  }

  /**
   * Extra attributes to collect about a file.
   */
  public interface FileAttributes {

    /**
     * Collects attributes about the file specified.
     *
     * @param xml      The XML writer.
     * @param f        The file to collect attribute information about.
     * @param location The location of the file within the project.
     *
     * @throws IOException If thrown by the writer.
     */
    public void toXML(XMLWriter xml, File f, String location) throws IOException;

  }

}
