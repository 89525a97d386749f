package com.obvavik.load;

import com.obvavik.base.serial.UniversalPrinter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * A file in a loading zone.
 */
public final class IncomingFile {

  /** The path of the file in its zone (slash separated). */
  private final String path;

  /** The file. */
  private final File file;

  /** The attributes found by inspection. */
  private Map<String, String> attributes = Collections.emptyMap();

  /** The ID of the document created by the load. */
  private Long uriID = null;

  /**
   * @param zone The loading zone
   * @param path The path of the file in the zone
   */
  IncomingFile(LoadingZone zone, String path) {
    String p = path.replace('\\', '/');
    // no way out of the zone
    p = p.replaceAll("(^|/)\\.\\.(?=/|$)", "");
    while (p.startsWith("/")) p = p.substring(1);
    this.path = p;
    this.file = new File(zone.baseDirectory(), p);
  }

  /**
   * @return <code>true</code> if the file is already in the zone.
   */
  public boolean exists() {
    return this.file.exists();
  }

  /**
   * Writes the file in the zone.
   *
   * @param in Its content
   * @throws IOException If it cannot be written
   */
  public void save(InputStream in) throws IOException {
    FileUtils.copyInputStreamToFile(in, this.file);
    FileInspection.clear(this.file);
  }

  /**
   * Reads the attributes of the file (format, title, document ID...).
   *
   * @param zone The loading zone
   */
  public void inspect(LoadingZone zone) {
    this.attributes = FileInspection.inspect(this.file, zone);
  }

  /**
   * @return <code>true</code> if this is the PSML metadata of another file (<code>META-INF/...psml</code>).
   */
  public boolean isMetadataPSML() {
    String p = this.path.toLowerCase();
    return p.startsWith("meta-inf/") && p.endsWith(".psml");
  }

  /**
   * @return the path of the file in its zone.
   */
  public String getPath() {
    return this.path;
  }

  /**
   * @return the extension of the file without the dot ("" for none).
   */
  public String getExtension() {
    String name = this.file.getName();
    int dot = name.lastIndexOf('.');
    return dot == -1 ? "" : name.substring(dot + 1);
  }

  /**
   * @return the file.
   */
  public File getFile() {
    return this.file;
  }

  /**
   * @param name The name of an attribute found by inspection
   * @return its value or <code>null</code>.
   */
  public String getAttribute(String name) {
    return this.attributes.get(name);
  }

  /**
   * @return the ID of the document created by the load, or <code>null</code>.
   */
  public Long getUriID() {
    return this.uriID;
  }

  /**
   * @param id The ID of the document created by the load
   */
  void setUriID(Long id) {
    this.uriID = id;
  }

  /**
   * Prints the file and its attributes.
   *
   * @param out The printer
   */
  public void print(UniversalPrinter out) {
    out.startObject("file");
    out.field("path", this.path);
    out.field("size", this.file.length());
    for (Map.Entry<String, String> a : this.attributes.entrySet()) {
      out.field(a.getKey(), a.getValue());
    }
    if (this.uriID != null) out.field("uriid", this.uriID);
    out.endObject();
  }

  @Override
  public String toString() {
    return this.file.getPath();
  }

}
