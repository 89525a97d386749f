package com.obvavik.publish.resources;

import java.io.File;

/**
 * Indicates the type of resource.
 *
 */
public enum ResourceType {

  XML("text/xml", "xml"),
  XSLT("text/xml", "xsl", "xslt"),
  CSS("text/css", "css"),
  JAVASCRIPT("application/javascript", "js"),
  JSON("application/json", "json"),
  PROPERTIES("text/plain", "prp", "properties"),
  UNKNOWN("text/plain");

  /**
   * Media or mime type
   */
  private final String _mime;

  /**
   * List of associated extensions.
   */
  private final String[] _extensions;

  /**
   * Creates a new enum.
   *
   * @param mime The corresponding mime type.
   * @param ext  The associated extensions.
   */
  private ResourceType(String mime, String... ext) {
    this._mime = mime;
    this._extensions = ext;
  }

  /**
   * @return The corresponding mime or media type.
   */
  public String getMimeType() {
    return this._mime;
  }

  @Override
  public String toString() {
    return this.name().toLowerCase();
  }

  /**
   * Returns the type of file.
   *
   * @param f A file.
   *
   * @return The type of file corresponding to the extension or <code>UNKNOWN</code> if cannot be determined
   */
  public static ResourceType getType(File f) {
    String name = f.getName();
    int dot = name.lastIndexOf('.')+1;
    // no extension
    if (dot <= 0) return UNKNOWN;
    String ext = name.substring(dot);
    for (ResourceType type : ResourceType.values()) {
      for (String candidate : type._extensions) {
        if (candidate.equalsIgnoreCase(ext)) return type;
      }
    }
    return UNKNOWN;
  }

}
