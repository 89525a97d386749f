// Stands in for the XML writer library that cannot be had: a small replacement written from its
// callers in this project.
package org.obvavik.xmlwriter;

/**
 * Constants and escaping shared by the XML writers.
 */
public final class XML {

  /**
   * Whether a writer handles namespaces (prefix mappings and namespace URIs).
   */
  public enum NamespaceAware {
    /** Namespace URIs and prefix mappings are written. */
    Yes,
    /** Namespace URIs and prefix mappings are ignored. */
    No
  }

  private XML() {
  }

  /**
   * Escapes a value for use inside a double-quoted attribute.
   *
   * @param value the value, may be <code>null</code> (gives the empty string)
   * @return the escaped value
   */
  public static String escapeAttr(String value) {
    return escape(value, true);
  }

  /**
   * Escapes text content.
   *
   * @param text the text, may be <code>null</code> (gives the empty string)
   * @return the escaped text
   */
  static String escapeText(String text) {
    return escape(text, false);
  }

  private static String escape(String s, boolean attribute) {
    if (s == null) return "";
    StringBuilder out = null;
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      String rep;
      switch (c) {
        case '&': rep = "&amp;"; break;
        case '<': rep = "&lt;"; break;
        case '>': rep = "&gt;"; break;
        case '"': rep = attribute ? "&quot;" : null; break;
        case '\n': rep = attribute ? "&#10;" : null; break;
        case '\r': rep = "&#13;"; break;
        case '\t': rep = attribute ? "&#9;" : null; break;
        default: rep = null;
      }
      if (rep != null) {
        if (out == null) out = new StringBuilder(s.length() + 16).append(s, 0, i);
        out.append(rep);
      } else if (out != null) {
        out.append(c);
      }
    }
    return out == null ? s : out.toString();
  }

}
