// Stand-in for the search-index library "flint" (org.obvavik.flint), which cannot be had: own code on Lucene 5.5.5.
package org.obvavik.flint.catalog;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import org.apache.lucene.document.DateTools;
import org.obvavik.flint.indexing.FlintField;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * The types of the fields found in the indexes that share this catalog, as last indexed.
 */
public final class Catalog {

  private final String name;

  private final Map<String, FlintField> fields = new TreeMap<>();

  private boolean modified = false;

  Catalog(String name) {
    this.name = name;
  }

  /** @return the name of this catalog. */
  public String name() {
    return this.name;
  }

  /**
   * Records the definition of a field.
   *
   * @param field the field definition
   */
  public synchronized void add(FlintField field) {
    this.fields.put(field.name(), field);
    this.modified = true;
  }

  /**
   * @param field a field name
   * @return its numeric type or <code>null</code> if it is not numeric or unknown
   */
  public synchronized FlintField.NumericType getNumericType(String field) {
    FlintField f = this.fields.get(field);
    return f == null ? null : f.numericType();
  }

  /**
   * @param field a field name
   * @return its doc values type or <code>null</code> if unknown
   */
  public synchronized FlintField.DocValuesType getDocValuesType(String field) {
    FlintField f = this.fields.get(field);
    return f == null ? null : f.docValuesType();
  }

  /**
   * @param field a field name
   * @return its date resolution or <code>null</code> if it is not a date or unknown
   */
  public synchronized DateTools.Resolution getResolution(String field) {
    FlintField f = this.fields.get(field);
    return f == null ? null : f.resolution();
  }

  /**
   * Writes this catalog as XML: <code>catalog</code> with a <code>field</code> per field.
   *
   * @param xml where to write it
   * @throws IOException if thrown by the writer
   */
  public synchronized void toXML(XMLWriter xml) throws IOException {
    xml.openElement("catalog", true);
    xml.attribute("name", this.name);
    for (FlintField f : this.fields.values()) {
      f.toXML(xml);
    }
    xml.closeElement();
  }

  synchronized boolean takeModified() {
    boolean m = this.modified;
    this.modified = false;
    return m;
  }
}
