// Stand-in for the search-index library "flint" (org.obvavik.flint), which cannot be had: own code on Lucene 5.5.5.
package org.obvavik.flint.query;

import org.apache.lucene.search.Query;

/**
 * Combines queries and reads query text.
 */
public final class Queries {

  private Queries() {
  }

  /**
   * @param queries the queries (null ones are skipped)
   * @return a query matching the documents matched by all of them
   */
  public static Query and(Query... queries) {
    return org.obvavik.flint.util.Queries.and(queries);
  }

  /**
   * @param text a query text
   * @return <code>true</code> if it is a phrase in double quotes
   */
  public static boolean isAPhrase(String text) {
    return text != null && text.length() > 1 && text.charAt(0) == '"' && text.charAt(text.length() - 1) == '"';
  }
}
