package com.obvavik.common.util;

import static org.junit.Assert.assertEquals;

import java.text.ParseException;
import java.util.Date;

import com.obvavik.common.net.URLCoder;

import org.junit.Test;

public class CodingTest {

  @Test
  public void iso8601RoundTrips() throws ParseException {
    Date date = new Date(1700000000000L);
    String text = ISO8601.DATETIME.format(date, 10 * 3600 * 1000);
    assertEquals("2023-11-15T08:13:20+10:00", text);
    assertEquals(date, ISO8601.parseAuto(text));
    assertEquals(date, ISO8601.DATETIME.parse(ISO8601.DATETIME.format(date.getTime())));
    String day = ISO8601.CALENDAR_DATE.format(date.getTime());
    assertEquals(day, ISO8601.CALENDAR_DATE.format(ISO8601.CALENDAR_DATE.parse(day).getTime()));
    assertEquals(ISO8601.CALENDAR_DATE.parse("2023-11-15"), ISO8601.parseAuto("2023-11-15"));
  }

  @Test(expected = ParseException.class)
  public void iso8601RejectsOtherText() throws ParseException {
    ISO8601.parseAuto("15/11/2023");
  }

  @Test
  public void urlCodingRoundTrips() {
    String name = "a b/c&d=é%";
    String encoded = URLCoder.encode(name);
    assertEquals("a%20b%2Fc%26d%3D%C3%A9%25", encoded);
    assertEquals(name, URLCoder.decode(encoded));
    // as callers keep the folders of a path
    assertEquals("/x y/z", URLCoder.decode(URLCoder.encode("/x y/z").replaceAll("%2F", "/")));
  }
}
