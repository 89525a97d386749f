// Stand-in for the search-index library "flint" (org.obvavik.flint), which cannot be had: own code on Lucene 5.5.5.
package org.obvavik.flint.query;

import java.io.IOException;
import java.util.Date;

import org.apache.lucene.document.DateTools;
import org.apache.lucene.search.NumericRangeQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermRangeQuery;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * Matches the documents with a date of the field within a range (bounds included, a null bound is
 * open).
 */
public final class DateParameter implements SearchParameter {

  private final String field;

  private final Date from;

  private final Date to;

  private final DateTools.Resolution resolution;

  private final boolean numeric;

  /**
   * @param field      the field
   * @param from       the start of the range or <code>null</code>
   * @param to         the end of the range or <code>null</code>
   * @param resolution the resolution of the dates in the index
   * @param numeric    <code>true</code> if the field holds the time in ms as a long, otherwise a
   *                   Lucene date string
   */
  public DateParameter(String field, Date from, Date to, DateTools.Resolution resolution, boolean numeric) {
    this.field = field;
    this.from = from;
    this.to = to;
    this.resolution = resolution;
    this.numeric = numeric;
  }

  @Override
  public Query toQuery() {
    if (isEmpty()) return null;
    if (this.numeric) {
      Long min = this.from == null ? null : DateTools.round(this.from.getTime(), this.resolution);
      Long max = this.to == null ? null : DateTools.round(this.to.getTime(), this.resolution);
      return NumericRangeQuery.newLongRange(this.field, min, max, true, true);
    }
    String min = this.from == null ? null : DateTools.dateToString(this.from, this.resolution);
    String max = this.to == null ? null : DateTools.dateToString(this.to, this.resolution);
    return TermRangeQuery.newStringRange(this.field, min, max, true, true);
  }

  @Override
  public boolean isEmpty() {
    return this.from == null && this.to == null;
  }

  @Override
  public void toXML(XMLWriter xml) throws IOException {
    xml.openElement("date-parameter");
    xml.attribute("field", this.field);
    if (this.from != null) xml.attribute("from", DateTools.dateToString(this.from, this.resolution));
    if (this.to != null) xml.attribute("to", DateTools.dateToString(this.to, this.resolution));
    xml.attribute("resolution", this.resolution.toString().toLowerCase());
    xml.attribute("numeric", Boolean.toString(this.numeric));
    xml.closeElement();
  }
}
