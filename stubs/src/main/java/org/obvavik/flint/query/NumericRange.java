// Stand-in for the search-index library "flint" (org.obvavik.flint), which cannot be had: own code on Lucene 5.5.5.
package org.obvavik.flint.query;

import java.io.IOException;

import org.apache.lucene.search.NumericRangeQuery;
import org.apache.lucene.search.Query;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * Matches the documents with a number of the field within a range (a null bound is open).
 *
 * @param <T> the type of number
 */
public final class NumericRange<T extends Number> implements SearchParameter {

  private final NumericRangeQuery<T> query;

  private final String type;

  private NumericRange(NumericRangeQuery<T> query, String type) {
    this.query = query;
    this.type = type;
  }

  /**
   * @param field        the field
   * @param min          the lower bound or <code>null</code>
   * @param max          the upper bound or <code>null</code>
   * @param minInclusive whether the lower bound is included
   * @param maxInclusive whether the upper bound is included
   * @return the range
   */
  public static NumericRange<Integer> newIntRange(String field, Integer min, Integer max, boolean minInclusive, boolean maxInclusive) {
    return new NumericRange<>(NumericRangeQuery.newIntRange(field, min, max, minInclusive, maxInclusive), "int");
  }

  /** @see #newIntRange(String, Integer, Integer, boolean, boolean) */
  public static NumericRange<Long> newLongRange(String field, Long min, Long max, boolean minInclusive, boolean maxInclusive) {
    return new NumericRange<>(NumericRangeQuery.newLongRange(field, min, max, minInclusive, maxInclusive), "long");
  }

  /** @see #newIntRange(String, Integer, Integer, boolean, boolean) */
  public static NumericRange<Float> newFloatRange(String field, Float min, Float max, boolean minInclusive, boolean maxInclusive) {
    return new NumericRange<>(NumericRangeQuery.newFloatRange(field, min, max, minInclusive, maxInclusive), "float");
  }

  /** @see #newIntRange(String, Integer, Integer, boolean, boolean) */
  public static NumericRange<Double> newDoubleRange(String field, Double min, Double max, boolean minInclusive, boolean maxInclusive) {
    return new NumericRange<>(NumericRangeQuery.newDoubleRange(field, min, max, minInclusive, maxInclusive), "double");
  }

  @Override
  public Query toQuery() {
    return isEmpty() ? null : this.query;
  }

  @Override
  public boolean isEmpty() {
    return this.query.getMin() == null && this.query.getMax() == null;
  }

  @Override
  public void toXML(XMLWriter xml) throws IOException {
    xml.openElement("numeric-range");
    xml.attribute("field", this.query.getField());
    xml.attribute("type", this.type);
    if (this.query.getMin() != null) {
      xml.attribute("min", this.query.getMin().toString());
      xml.attribute("min-included", Boolean.toString(this.query.includesMin()));
    }
    if (this.query.getMax() != null) {
      xml.attribute("max", this.query.getMax().toString());
      xml.attribute("max-included", Boolean.toString(this.query.includesMax()));
    }
    xml.closeElement();
  }
}
