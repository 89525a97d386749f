package com.obvavik.layout.utils;

import com.obvavik.common.xml.XMLUtils;

import java.nio.CharBuffer;
import java.util.Map;
import java.util.TreeMap;

/**
 * XML helpers of the layout.
 */
public final class UIXMLUtils {

  private UIXMLUtils() {
  }

  /**
   * Returns the properties as XML, one element a property, sorted by name:
   * <pre>{@code <property name="..." value="..."/>}</pre>
   *
   * @param properties The properties.
   *
   * @return the XML.
   */
  public static String toXML(Map<String, String> properties) {
    StringBuilder xml = new StringBuilder();
    for (Map.Entry<String, String> e : new TreeMap<>(properties).entrySet()) {
      if (e.getKey() == null) continue;
      xml.append("<property name=\"").append(XMLUtils.escapeAttValue(e.getKey())).append('"');
      if (e.getValue() != null) {
        xml.append(" value=\"").append(XMLUtils.escapeAttValue(e.getValue())).append('"');
      }
      xml.append("/>");
    }
    return xml.toString();
  }

  /**
   * Moves the buffer past the XML declaration and the white space that follows it, if any.
   *
   * @param xml The XML (may be <code>null</code>).
   *
   * @return the same buffer.
   */
  public static CharBuffer removeXMLDeclaration(CharBuffer xml) {
    if (xml == null) return null;
    int start = skip(xml, xml.position());
    if (startsWith(xml, start, "<?xml")) {
      int end = indexOf(xml, start, "?>");
      if (end >= 0) xml.position(skip(xml, end + 2));
    }
    return xml;
  }

  /**
   * Moves the buffer past any document type declaration at its start (after the XML declaration).
   *
   * @param xml The XML (may be <code>null</code>).
   *
   * @return the same buffer.
   */
  public static CharBuffer removeDoctypes(CharBuffer xml) {
    if (xml == null) return null;
    int start = skip(xml, xml.position());
    if (startsWith(xml, start, "<!DOCTYPE")) {
      // An internal subset may hold '>' characters: the declaration ends after "]>" when it has one
      int bracket = indexOf(xml, start, "[");
      int gt = indexOf(xml, start, ">");
      int end = bracket >= 0 && bracket < gt ? indexOf(xml, bracket, "]>") + 1 : gt;
      if (end > 0) xml.position(skip(xml, end + 1));
    }
    return xml;
  }

  private static int skip(CharBuffer xml, int i) {
    while (i < xml.limit() && (Character.isWhitespace(xml.get(i)) || xml.get(i) == '\uFEFF')) i++;
    return i;
  }

  private static boolean startsWith(CharBuffer xml, int i, String s) {
    if (i + s.length() > xml.limit()) return false;
    for (int j = 0; j < s.length(); j++) {
      if (xml.get(i + j) != s.charAt(j)) return false;
    }
    return true;
  }

  private static int indexOf(CharBuffer xml, int from, String s) {
    for (int i = from; i + s.length() <= xml.limit(); i++) {
      if (startsWith(xml, i, s)) return i;
    }
    return -1;
  }

}
