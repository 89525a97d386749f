// Stand-in for the search-index library "flint" (org.obvavik.flint), which cannot be had: own code on Lucene 5.5.5.
package org.obvavik.flint.util;

import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;

/**
 * Combines queries.
 */
public final class Queries {

  private Queries() {
  }

  /**
   * @param queries the queries (null ones are skipped)
   * @return a query matching the documents matched by all of them
   */
  public static Query and(Query... queries) {
    BooleanQuery.Builder and = new BooleanQuery.Builder();
    for (Query q : queries) {
      if (q != null) and.add(q, Occur.MUST);
    }
    return and.build();
  }
}
