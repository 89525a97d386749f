package com.obvavik.common.xml;

/**
 * XML text utilities.
 */
public final class XMLUtils {

  private XMLUtils() {
  }

  /**
   * @param s text, may be <code>null</code>
   * @return the text with '&amp;', '&lt;' and '&gt;' escaped ("" for <code>null</code>).
   */
  public static String escapeText(String s) {
    return escape(s, false);
  }

  /**
   * @param s an attribute value, may be <code>null</code>
   * @return the value with '&amp;', '&lt;', '&gt;', '"' and '\'' escaped ("" for <code>null</code>).
   */
  public static String escapeAttValue(String s) {
    return escape(s, true);
  }

  /**
   * Removes the XML declaration at the start of a document, and the white space after it.
   *
   * @param xml the document
   * @return the same buffer, without its declaration.
   */
  public static StringBuffer removeXMLDeclaration(StringBuffer xml) {
    int start = 0;
    while (start < xml.length() && (xml.charAt(start) == '\uFEFF' || Character.isWhitespace(xml.charAt(start)))) start++;
    if (xml.indexOf("<?xml", start) == start) {
      int end = xml.indexOf("?>", start);
      if (end >= 0) {
        end += 2;
        while (end < xml.length() && Character.isWhitespace(xml.charAt(end))) end++;
        xml.delete(0, end);
      }
    }
    return xml;
  }

  private static String escape(String s, boolean attribute) {
    if (s == null) return "";
    StringBuilder out = new StringBuilder(s.length() + 16);
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '&': out.append("&amp;"); break;
        case '<': out.append("&lt;"); break;
        case '>': out.append("&gt;"); break;
        case '"': out.append(attribute ? "&quot;" : "\""); break;
        case '\'': out.append(attribute ? "&apos;" : "'"); break;
        default: out.append(c);
      }
    }
    return out.toString();
  }
}
