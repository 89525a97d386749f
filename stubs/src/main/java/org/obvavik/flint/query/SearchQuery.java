// Stand-in for the search-index library "flint" (org.obvavik.flint), which cannot be had: own code on Lucene 5.5.5.
package org.obvavik.flint.query;

import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;
import org.obvavik.xmlwriter.XMLWritable;

/**
 * A query on an index.
 */
public interface SearchQuery extends XMLWritable {

  /** @return the Lucene query. */
  Query toQuery();

  /** @return how to sort the results or <code>null</code> for relevance. */
  Sort getSort();

  /** @return <code>true</code> if the query has nothing to search for. */
  boolean isEmpty();
}
