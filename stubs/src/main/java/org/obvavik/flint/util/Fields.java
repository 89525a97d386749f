// Stand-in for the search-index library "flint" (org.obvavik.flint), which cannot be had: own code on Lucene 5.5.5.
package org.obvavik.flint.util;

import org.apache.lucene.index.IndexableField;

/**
 * Field names and values.
 */
public final class Fields {

  private Fields() {
  }

  /**
   * @param name a field name
   * @return <code>true</code> if it is made of letters, digits and <code>_ - . :</code> only
   */
  public static boolean isValidName(String name) {
    return name != null && name.matches("[\\p{L}\\p{N}_.:-]+");
  }

  /**
   * @param field a field
   * @return its value as text (numbers as text, binary values as UTF-8)
   */
  public static String toString(IndexableField field) {
    if (field.stringValue() != null) return field.stringValue();
    if (field.numericValue() != null) return field.numericValue().toString();
    if (field.binaryValue() != null) return field.binaryValue().utf8ToString();
    return null;
  }
}
