package com.obvavik.common.util;

import java.text.ParseException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.Date;

/**
 * ISO 8601 date formats.
 */
public enum ISO8601 {

  /** A date and time with its time zone offset, e.g. <code>2024-03-01T13:05:00+10:00</code>. */
  DATETIME(DateTimeFormatter.ISO_OFFSET_DATE_TIME),

  /** A calendar date, e.g. <code>2024-03-01</code>. */
  CALENDAR_DATE(DateTimeFormatter.ISO_LOCAL_DATE);

  private final DateTimeFormatter _format;

  ISO8601(DateTimeFormatter format) {
    this._format = format;
  }

  /**
   * @param time a time in milliseconds since the epoch
   * @return the time in this format, in the default time zone.
   */
  public String format(long time) {
    return this._format.format(Instant.ofEpochMilli(time).atZone(ZoneId.systemDefault()).truncatedTo(ChronoUnit.SECONDS));
  }

  /**
   * @param date   a date, may be <code>null</code>
   * @param offset the time zone offset in milliseconds
   * @return the date in this format at that offset, or <code>null</code>.
   */
  public String format(Date date, int offset) {
    if (date == null) return null;
    ZoneOffset zone = ZoneOffset.ofTotalSeconds(offset / 1000);
    return this._format.format(date.toInstant().atOffset(zone).truncatedTo(ChronoUnit.SECONDS));
  }

  /**
   * @param text a date in this format (a calendar date is taken at the start of the day, in the
   *             default time zone)
   * @return the date.
   * @throws ParseException if the text is not in this format.
   */
  public Date parse(String text) throws ParseException {
    try {
      if (this == CALENDAR_DATE) {
        return Date.from(LocalDate.parse(text, this._format).atStartOfDay(ZoneId.systemDefault()).toInstant());
      }
      return Date.from(OffsetDateTime.parse(text, this._format).toInstant());
    } catch (DateTimeParseException | NullPointerException ex) {
      throw new ParseException("Not an ISO 8601 " + name() + ": " + text, 0);
    }
  }

  /**
   * @param time   a time in milliseconds since the epoch
   * @param format the format
   * @return the time in that format.
   */
  public static String format(long time, ISO8601 format) {
    return format.format(time);
  }

  /**
   * @return today's date as a calendar date.
   */
  public static String today() {
    return CALENDAR_DATE.format(System.currentTimeMillis());
  }

  /**
   * @return the current date and time.
   */
  public static String now() {
    return DATETIME.format(System.currentTimeMillis());
  }

  /**
   * Parses a date and time with an offset, a local date and time, or a calendar date.
   *
   * @param text the date to parse
   * @return the date.
   * @throws ParseException if the text is in none of these formats.
   */
  public static Date parseAuto(String text) throws ParseException {
    if (text != null) {
      try {
        return DATETIME.parse(text);
      } catch (ParseException ex) {
        // try the next format
      }
      try {
        return Date.from(LocalDateTime.parse(text).atZone(ZoneId.systemDefault()).toInstant());
      } catch (DateTimeParseException ex) {
        // try the next format
      }
    }
    return CALENDAR_DATE.parse(text);
  }
}
