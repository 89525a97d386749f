// Stand-in for the search-index library "flint" (org.obvavik.flint), which cannot be had: own code on Lucene 5.5.5.
package org.obvavik.flint.indexing;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.lucene.document.BinaryDocValuesField;
import org.apache.lucene.document.DateTools;
import org.apache.lucene.document.DoubleField;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.document.FloatField;
import org.apache.lucene.document.IntField;
import org.apache.lucene.document.LongField;
import org.apache.lucene.document.NumericDocValuesField;
import org.apache.lucene.document.SortedDocValuesField;
import org.apache.lucene.document.SortedNumericDocValuesField;
import org.apache.lucene.document.SortedSetDocValuesField;
import org.apache.lucene.index.IndexOptions;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.NumericUtils;
import org.obvavik.xmlwriter.XMLWriter;
import org.xml.sax.Attributes;

/**
 * The definition of a field as given by an iXML <code>field</code> element (or a catalog entry).
 *
 * <p>Attributes: <code>name</code>; <code>store</code>, <code>index</code>, <code>tokenize</code>
 * ("true"/"false"; default false, true, true); <code>numeric-type</code> (int, long, float, double);
 * <code>doc-values</code> (none, numeric, binary, sorted, sorted-set, sorted-numeric);
 * <code>date-format</code> (a <code>SimpleDateFormat</code> pattern of the value) and
 * <code>date-resolution</code> (year ... millisecond).
 */
public final class FlintField {

  /** The numeric types of a field. */
  public enum NumericType { INT, LONG, FLOAT, DOUBLE }

  /** The doc values kept for a field. */
  public enum DocValuesType { NONE, NUMERIC, BINARY, SORTED, SORTED_SET, SORTED_NUMERIC }

  private final String name;

  private final boolean store;

  private final boolean index;

  private final boolean tokenize;

  private final NumericType numeric;

  private final DocValuesType docValues;

  private final String dateFormat;

  private final DateTools.Resolution resolution;

  private FlintField(String name, Attributes atts) {
    this.name = name;
    this.store = "true".equals(atts.getValue("store"));
    this.index = !"false".equals(atts.getValue("index"));
    this.tokenize = !"false".equals(atts.getValue("tokenize"));
    String n = atts.getValue("numeric-type");
    this.numeric = n == null || n.isEmpty() ? null : NumericType.valueOf(n.toUpperCase(Locale.ROOT));
    String dv = atts.getValue("doc-values");
    this.docValues = dv == null || dv.isEmpty() ? DocValuesType.NONE
        : DocValuesType.valueOf(dv.toUpperCase(Locale.ROOT).replace('-', '_'));
    this.dateFormat = atts.getValue("date-format");
    String r = atts.getValue("date-resolution");
    this.resolution = r == null || r.isEmpty() ? (this.dateFormat != null ? DateTools.Resolution.MILLISECOND : null)
        : DateTools.Resolution.valueOf(r.toUpperCase(Locale.ROOT));
  }

  /**
   * @param atts the attributes of an iXML field or catalog entry
   * @return the field definition
   * @throws IllegalArgumentException if the name is missing or a value unknown
   */
  public static FlintField fromAttributes(Attributes atts) {
    String name = atts.getValue("name");
    if (name == null || name.isEmpty()) throw new IllegalArgumentException("Field without name");
    return new FlintField(name, atts);
  }

  /** @return the name of the field. */
  public String name() {
    return this.name;
  }

  /** @return the numeric type or <code>null</code>. */
  public NumericType numericType() {
    return this.numeric;
  }

  /** @return the doc values type. */
  public DocValuesType docValuesType() {
    return this.docValues;
  }

  /** @return the date resolution or <code>null</code> if not a date. */
  public DateTools.Resolution resolution() {
    return this.resolution;
  }

  /**
   * @param value the text of the field
   * @return the Lucene fields for that value
   * @throws IOException if the value does not fit the type
   */
  public List<IndexableField> toFields(String value) throws IOException {
    List<IndexableField> fields = new ArrayList<>(2);
    Object v = value;
    try {
      if (this.dateFormat != null) {
        Date date = new SimpleDateFormat(this.dateFormat).parse(value);
        v = this.numeric != null ? (Object) DateTools.round(date.getTime(), this.resolution)
            : DateTools.dateToString(date, this.resolution);
      }
      if (this.numeric != null) {
        fields.add(numericField(v.toString()));
      } else if (this.index || this.store) {
        FieldType type = new FieldType();
        type.setStored(this.store);
        type.setTokenized(this.tokenize);
        type.setOmitNorms(!this.tokenize);
        type.setIndexOptions(!this.index ? IndexOptions.NONE
            : this.tokenize ? IndexOptions.DOCS_AND_FREQS_AND_POSITIONS : IndexOptions.DOCS);
        type.freeze();
        fields.add(new Field(this.name, v.toString(), type));
      }
      IndexableField dv = docValuesField(v.toString());
      if (dv != null) fields.add(dv);
    } catch (ParseException | IllegalArgumentException ex) {
      throw new IOException("Invalid value '" + value + "' for field " + this.name, ex);
    }
    return fields;
  }

  private Field numericField(String v) {
    Field.Store s = this.store ? Field.Store.YES : Field.Store.NO;
    switch (this.numeric) {
      case INT: return new IntField(this.name, Integer.parseInt(v.trim()), s);
      case LONG: return new LongField(this.name, Long.parseLong(v.trim()), s);
      case FLOAT: return new FloatField(this.name, Float.parseFloat(v.trim()), s);
      default: return new DoubleField(this.name, Double.parseDouble(v.trim()), s);
    }
  }

  private IndexableField docValuesField(String v) {
    switch (this.docValues) {
      case SORTED: return new SortedDocValuesField(this.name, new BytesRef(v));
      case SORTED_SET: return new SortedSetDocValuesField(this.name, new BytesRef(v));
      case BINARY: return new BinaryDocValuesField(this.name, new BytesRef(v));
      case NUMERIC: return new NumericDocValuesField(this.name, asLong(v));
      case SORTED_NUMERIC: return new SortedNumericDocValuesField(this.name, asLong(v));
      default: return null;
    }
  }

  /** The long form of a numeric value, as sorted by Lucene's numeric sort fields. */
  private long asLong(String v) {
    String t = v.trim();
    if (this.numeric == NumericType.FLOAT) return NumericUtils.floatToSortableInt(Float.parseFloat(t));
    if (this.numeric == NumericType.DOUBLE) return NumericUtils.doubleToSortableLong(Double.parseDouble(t));
    return Long.parseLong(t);
  }

  /**
   * Writes this definition as a catalog entry.
   *
   * @param xml where to write it
   * @throws IOException if thrown by the writer
   */
  public void toXML(XMLWriter xml) throws IOException {
    xml.openElement("field");
    xml.attribute("name", this.name);
    xml.attribute("store", Boolean.toString(this.store));
    xml.attribute("index", Boolean.toString(this.index));
    xml.attribute("tokenize", Boolean.toString(this.tokenize));
    if (this.numeric != null) xml.attribute("numeric-type", this.numeric.name().toLowerCase(Locale.ROOT));
    if (this.docValues != DocValuesType.NONE)
      xml.attribute("doc-values", this.docValues.name().toLowerCase(Locale.ROOT).replace('_', '-'));
    if (this.resolution != null) xml.attribute("date-resolution", this.resolution.name().toLowerCase(Locale.ROOT));
    xml.closeElement();
  }
}
