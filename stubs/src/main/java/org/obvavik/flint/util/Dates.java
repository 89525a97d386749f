// Stand-in for the search-index library "flint" (org.obvavik.flint), which cannot be had: own code on Lucene 5.5.5.
package org.obvavik.flint.util;

import java.text.ParseException;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Date;

import org.apache.lucene.document.DateTools;

/**
 * Reads dates stored in the index the Lucene way (<code>DateTools</code>: yyyyMMddHHmmssSSS, UTC,
 * cut at the resolution).
 */
public final class Dates {

  private Dates() {
  }

  /**
   * @param value a field value
   * @return <code>true</code> if it has the form of a Lucene date
   */
  public static boolean isLuceneDate(String value) {
    return value != null && value.matches("\\d{4}(\\d{2}){0,5}(\\d{3})?");
  }

  /**
   * @param value a Lucene date
   * @return the ISO date: yyyy, yyyy-MM or yyyy-MM-dd, as precise as the value
   * @throws ParseException if the value is not a Lucene date
   */
  public static String toISODate(String value) throws ParseException {
    Date date = DateTools.stringToDate(value);
    String iso = DateTimeFormatter.ISO_LOCAL_DATE.format(date.toInstant().atOffset(ZoneOffset.UTC));
    return value.length() >= 8 ? iso : iso.substring(0, value.length() == 4 ? 4 : 7);
  }

  /**
   * @param value    a Lucene date
   * @param offsetMs the offset from UTC of the time zone to show it in, in milliseconds
   * @return the ISO date and time with its offset
   * @throws ParseException if the value is not a Lucene date
   */
  public static String toISODateTime(String value, int offsetMs) throws ParseException {
    Date date = DateTools.stringToDate(value);
    return DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(date.toInstant().truncatedTo(ChronoUnit.SECONDS)
        .atOffset(ZoneOffset.ofTotalSeconds(offsetMs / 1000)));
  }
}
