package com.obvavik.publish.resources;

import org.obvavik.xmlwriter.XMLWritable;
import org.obvavik.xmlwriter.XMLWriter;

import java.io.File;
import java.io.IOException;

/**
 * An instance of a file which is either a template or a web resource.
 *
 * <p>This is used to indicate to the client whether the file is considered "editable" or not.
 *
 *
 */
public final class Resource implements XMLWritable {

  private static final String[] LOCATION_PREFIXES = {
    File.separatorChar + "WEB-INF",
    File.separatorChar + "weborganic",
    File.separatorChar + "woconfig",
  };

  /**
   * A file in the webapp folder.
   */
  private final File _file;

  /**
   * Whether the file is editable or not.
   */
  private final boolean _editable;

  /**
   * The type of resource.
   */
  private ResourceType type;

  /**
   * Creates a new Resource.
   *
   * @param file The file from the Webapp directory.
   * @param editable Whether the resource is editable.
   *
   * @throws IllegalArgumentException If the file is null.
   */
  public Resource(File file, boolean editable) throws IllegalArgumentException {
    if (file == null) throw new IllegalArgumentException("Cannot create a new resource with a null file!");
    _file = file;
    _editable = editable;
    type = ResourceType.getType(file);
  }

  /**
   * @return The file that this resource realates to.
   */
  public File getFile() {
    return this._file;
  }

  /**
   * Retrieves the location from the system path.
   *
   * @param f a file
   * @return a valid location if can be resolved, or <code>null</code>.
   */
  public static String toLocation(File f) {
    String path = f.getParentFile().getPath();
    for (String prefix : LOCATION_PREFIXES) {
      int index = path.indexOf(prefix);
      if (index >= 0) return path.substring(index).replace("\\", "/");
    }
    return null;
  }

  /**
   * @return Whether the resource is editable.
   */
  public boolean isEditable() {
    return this._editable;
  }

  /**
   * @return the resource type.
   */
  public ResourceType getType() {
    return this.type;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void toXML(XMLWriter xml) throws IOException {
    xml.openElement("resource");
    xml.attribute("exists", Boolean.toString(this._file.exists()));
    xml.attribute("editable", Boolean.toString(this._editable));
    String location = Resource.toLocation(this._file);
    if (location != null) {
      xml.element("location", location);
    }
    xml.element("file", this._file.getName());
    xml.element("type", this.type.toString());
    xml.closeElement();
  }

}
