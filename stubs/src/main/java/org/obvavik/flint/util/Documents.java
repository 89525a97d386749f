// Stand-in for the search-index library "flint" (org.obvavik.flint), which cannot be had: own code on Lucene 5.5.5.
package org.obvavik.flint.util;

import java.io.IOException;
import java.util.Locale;

import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;

/**
 * Counts documents and makes extracts of their text.
 */
public final class Documents {

  private Documents() {
  }

  /**
   * @param searcher the searcher
   * @param query    the query
   * @return how many documents match
   * @throws IOException if thrown while reading the index
   */
  public static int count(IndexSearcher searcher, Query query) throws IOException {
    return searcher.count(query);
  }

  /**
   * Returns the part of a text around the first occurrence of a word (ignoring case) as XML, the
   * word in a <code>term</code> element.
   *
   * @param text   the text
   * @param word   the word to find
   * @param length about how many characters of text to keep
   * @return the extract as escaped XML or <code>null</code> if the word is not in the text
   */
  public static String extract(String text, String word, int length) {
    if (text == null || word == null || word.isEmpty()) return null;
    int at = text.toLowerCase(Locale.ROOT).indexOf(word.toLowerCase(Locale.ROOT));
    if (at < 0) return null;
    int end = at + word.length();
    int around = Math.max(0, (length - word.length()) / 2);
    int from = Math.max(0, at - around);
    int to = Math.min(text.length(), end + around);
    StringBuilder xml = new StringBuilder();
    if (from > 0) xml.append("...");
    xml.append(escape(text.substring(from, at)));
    xml.append("<term>").append(escape(text.substring(at, end))).append("</term>");
    xml.append(escape(text.substring(end, to)));
    if (to < text.length()) xml.append("...");
    return xml.toString();
  }

  private static String escape(String s) {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }
}
