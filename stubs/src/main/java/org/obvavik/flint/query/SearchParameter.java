// Stand-in for the search-index library "flint" (org.obvavik.flint), which cannot be had: own code on Lucene 5.5.5.
package org.obvavik.flint.query;

import org.apache.lucene.search.Query;
import org.obvavik.xmlwriter.XMLWritable;

/**
 * One part of a query.
 */
public interface SearchParameter extends XMLWritable {

  /** @return the Lucene query for this part. */
  Query toQuery();

  /** @return <code>true</code> if this part restricts nothing. */
  boolean isEmpty();
}
