/*
 * Turns a range string such as "size:[1;100]" into a typed range for search, and writes lists of
 * ranges as XML. createRange splits the string into a field, bounds and inclusive flags, then
 * picks numeric bounds from the catalog's field type when the catalog is found and lists one for
 * the field. Otherwise it falls back to guessing: first a date, then a decimal or whole number,
 * and finally a plain string range. Each Range subclass turns itself into a SearchParameter, which
 * gives both the XML form and the Lucene query.
 */
package com.obvavik.search;

import com.obvavik.common.util.Strings;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.lucene.document.DateTools;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermRangeQuery;
import org.apache.lucene.util.BytesRef;
import org.obvavik.flint.catalog.Catalog;
import org.obvavik.flint.catalog.Catalogs;
import org.obvavik.flint.indexing.FlintField;
import org.obvavik.flint.query.DateParameter;
import org.obvavik.flint.query.NumericRange;
import org.obvavik.flint.query.SearchParameter;
import org.obvavik.xmlwriter.XMLWriter;

public class Ranges {

  /**
   * The whole string must match: the field runs up to a ":" followed by "[" or "{", the bounds are
   * split at ";", and "]" or "}" closes it. A square bracket makes that end inclusive and a curly
   * brace makes it exclusive.
   */
  private static final Pattern RANGE_PATTERN = Pattern.compile("(.*?):(\\[|\\{)(.*?);(.*?)(\\]|\\})");

  private static final String DATE_PATTERN = "\\d\\d\\d\\d-\\d\\d-\\d\\d";

  private static final String NUMBER_PATTERN = "\\d+";

  private static final String FLOAT_PATTERN = "\\d+\\.\\d+";

  /**
   * One shared SimpleDateFormat instance, which is not thread-safe, so every parse below locks on
   * it.
   */
  private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

  public static Range createRange(String string, String catalog) {
    if (string == null) return null;
    Matcher matcher = RANGE_PATTERN.matcher(string);
    if (!matcher.matches()) return null;
    // This is the field
    String field = matcher.group(1);
    // For "size:{1;100]" this is false while includeMax is true, giving 1 exclusive and 100
    // inclusive.
    boolean includeMin = "[".equals(matcher.group(2));
    // Handle min and max as strings for now
    String min = matcher.group(3);
    String max = matcher.group(4);
    boolean includeMax = "]".equals(matcher.group(5));
    // An empty bound becomes null, meaning that end is open, so ";100" has only an upper bound.
    if (min != null && min.isEmpty()) min = null;
    if (max != null && max.isEmpty()) max = null;
    // A range needs at least one bound, so "size:[;]" is rejected.
    if (Strings.isEmpty(min) && Strings.isEmpty(max)) return null;
    // Got this far, we need to determine the type (numeric, date or string) and if the value is valid
    Catalog cat = Catalogs.getCatalog(catalog);
    // If the catalog is not found, the type is guessed from the text of the bounds alone.
    if (cat != null) return createCatalogRange(cat, field, min, max, includeMin, includeMax);
    // No catalog or not found in catalog, guess
    return createFallbackRange(field, min, max, includeMin, includeMax);
  }

  /**
   * A null or empty list writes nothing, not even an empty "ranges" element.
   */
  public static void toXML(List<Range> ranges, XMLWriter xml) throws IOException {
    if (ranges == null || ranges.isEmpty()) return;
    xml.openElement("ranges");
    for (Range range : ranges) {
      range.toParameter().toXML(xml);
    }
    xml.closeElement();
  }

  private static Range createCatalogRange(Catalog catalog, String field, String min, String max,
      boolean includeMin, boolean includeMax) {
    // A null result means the catalog lists no numeric type for this field, so the bounds are
    // guessed instead.
    FlintField.NumericType num = catalog.getNumericType(field);
    // Numeric field type
    if (num != null) {
      Number from = null;
      Number to = null;
      try {
        switch (num) {
          case DOUBLE:
            from = min == null ? null : Double.parseDouble(min);
            to = max == null ? null : Double.parseDouble(max);
            break;
          case FLOAT:
            from = min == null ? null : Float.parseFloat(min);
            to = max == null ? null : Float.parseFloat(max);
            break;
          case INT:
            from = min == null ? null : Integer.parseInt(min);
            to = max == null ? null : Integer.parseInt(max);
            break;
          case LONG:
            from = min == null ? null : Long.parseLong(min);
            to = max == null ? null : Long.parseLong(max);
            break;
        }
      } catch (NumberFormatException ex) {
        return null;
      }
      if (from != null || to != null) return new NumberRange(field, from, to, includeMin, includeMax);
    }
    // Fallback to guessing the type
    return createFallbackRange(field, min, max, includeMin, includeMax);
  }

  private static Range createFallbackRange(String field, String min, String max,
      boolean includeMin, boolean includeMax) {
    // Attempt to parse as date
    Range dateRange = createDateRange(field, min, max);
    if (dateRange != null) return dateRange;
    // There is no catalog or couldn't find the field - let's guess
    Range numberRange = createNumberRange(field, min, max, includeMin, includeMax);
    if (numberRange != null) return numberRange;
    // Default to string range
    return new StringRange(field, min, max);
  }

  private static DateRange createDateRange(String field, String min, String max) {
    // A date is tried when either bound has the four-two-two digit form. Every non-empty bound
    // must then parse, or the whole date attempt is dropped.
    if (!Strings.isEmpty(min) && min.matches(DATE_PATTERN) ||
        !Strings.isEmpty(max) && max.matches(DATE_PATTERN)) {
      boolean isDateType = true;
      Date from = null;
      Date to = null;
      // Let's try
      if (!Strings.isEmpty(min)) {
        try {
          synchronized (dateFormat) {
            from = dateFormat.parse(min);
          }
        } catch (ParseException ex) {
          isDateType = false;
        }
      }
      if (!Strings.isEmpty(max)) {
        try {
          synchronized (dateFormat) {
            to = dateFormat.parse(max);
          }
        } catch (ParseException ex) {
          isDateType = false;
        }
      }
      // Date ranges made here are never numeric and carry no inclusive flags.
      if (isDateType) return new DateRange(field, from, to, false);
    }
    return null;
  }

  private static Range createNumberRange(String field, String min, String max,
      boolean includeMin, boolean includeMax) {
    // Numbers with decimals first
    Float from  = null;
    Float to    = null;
    // A decimal in either bound makes both bounds Float. For "1.5;10", 1.5 matches the decimal
    // pattern and 10 is then taken as 10.0f. A bound matching neither pattern stays null, which
    // leaves that end open.
    if (!Strings.isEmpty(min) && min.matches(FLOAT_PATTERN)) from = Float.parseFloat(min);
    if (!Strings.isEmpty(max) && max.matches(FLOAT_PATTERN)) to   = Float.parseFloat(max);
    if (from != null || to != null) {
      if (from == null && !Strings.isEmpty(min) && min.matches(NUMBER_PATTERN)) from = Float.parseFloat(min);
      if (to == null && !Strings.isEmpty(max) && max.matches(NUMBER_PATTERN)) to   = Float.parseFloat(max);
      return new NumberRange(field, from, to, includeMin, includeMax);
    }
    // Same with integers
    Long fromLong  = null;
    Long toLong    = null;
    try {
      // Digits only, so a minus sign or other text leaves the bound null. More digits than a long
      // holds throws NumberFormatException, which returns null so that a string range is used.
      if (!Strings.isEmpty(min) && min.matches(NUMBER_PATTERN)) fromLong = Long.parseLong(min);
      if (!Strings.isEmpty(max) && max.matches(NUMBER_PATTERN)) toLong   = Long.parseLong(max);
    } catch (NumberFormatException ex) {
      return null;
    }
    if (fromLong != null || toLong != null)
      return new NumberRange(field, fromLong, toLong, includeMin, includeMax);
    // Neither
    return null;
  }

  public abstract static class Range {
    protected final String _field;

    public Range(String field) {
      this._field = field;
    }

    public abstract SearchParameter toParameter();
  }

  /**
   * Compares terms as text. It keeps no inclusive flags and always treats both ends as included.
   */
  public static class StringRange extends Range {
    private final String _from;
    private final String _to;

    public StringRange(String field, String min, String max) {
      super(field);
      this._from = min;
      this._to = max;
    }

    @Override
    public SearchParameter toParameter() {
      return new SearchParameter() {
        @Override public void toXML(XMLWriter xml) throws IOException {
          xml.openElement("string-range", false);
              if (_from != null) {
                xml.attribute("min", _from);
                xml.attribute("min-included", "true");
              }
              if (_to != null) {
                xml.attribute("max", _to);
                xml.attribute("max-included", "true");
              }
          xml.closeElement();
        }
        @Override public Query toQuery() {
          BytesRef lower = _from == null ? null : new BytesRef(_from);
          BytesRef upper = _to == null ? null : new BytesRef(_to);
          // Lucene's TermRangeQuery treats a null bound as open, matching the missing "min" or
          // "max" attribute in the XML.
          return new TermRangeQuery(_field, lower, upper, true, true);
        }
        // A range with no bounds at all.
        public boolean isEmpty() {
          return _from == null && _to == null;
        }
      };
    }
  }

  public static class NumberRange extends Range {
    private final Number _from;
    private final Number _to;
    private final boolean _withMin;
    private final boolean _withMax;

    public NumberRange(String field, Number min, Number max, boolean includeMin, boolean includeMax) {
      super(field);
      this._from = min;
      this._to = max;
      this._withMin = includeMin;
      this._withMax = includeMax;
    }

    @Override
    public SearchParameter toParameter() {
      // The type is taken from whichever bound is set. Both bounds are created here with the same
      // boxed type, so casting the other bound, even when null, is consistent. With neither bound
      // set, no parameter is returned.
      if ((_from != null && _from instanceof Integer) || (_to != null && _to instanceof Integer))
        return NumericRange.newIntRange(_field, (Integer)_from, (Integer)_to, _withMin, _withMax);
      if ((_from != null && _from instanceof Float) || (_to != null && _to instanceof Float))
        return NumericRange.newFloatRange(_field, (Float)_from, (Float)_to, _withMin, _withMax);
      if ((_from != null && _from instanceof Double) || (_to != null && _to instanceof Double))
        return NumericRange.newDoubleRange(_field, (Double)_from, (Double)_to, _withMin, _withMax);
      if ((_from != null && _from instanceof Long) || (_to != null && _to instanceof Long))
        return NumericRange.newLongRange(_field, (Long)_from, (Long)_to, _withMin, _withMax);
      return null;
    }
  }

  public static class DateRange extends Range {
    private final Date _from;
    private final Date _to;
    private final boolean _numeric;

    public DateRange(String field, Date from, Date to, boolean numeric) {
      super(field);
      this._from = from;
      this._to = to;
      this._numeric = numeric;
    }

    @Override
    public SearchParameter toParameter() {
      // The search uses minute resolution, and the numeric flag decides how DateParameter reads
      // the field.
      return new DateParameter(this._field, this._from, this._to, DateTools.Resolution.MINUTE, this._numeric);
    }
  }

  /**
   * @see #createRange(String, String)
   *
   * @param string  the range, e.g. "size:[1;100]"
   * @param catalog the catalog of the index (<code>null</code> to guess the type)
   * @return the range, or <code>null</code> if it is no range
   */
  public static Range createRange(String string, Catalog catalog) {
    // The catalog is passed on by name, so createRange looks it up again through Catalogs.
    return createRange(string, catalog == null ? null : catalog.name());
  }

}
