// Stand-in for the search-index library "flint" (org.obvavik.flint), which cannot be had: own code on Lucene 5.5.5.
package org.obvavik.flint.content;

import org.obvavik.flint.query.SearchQuery;

/**
 * Which documents of a content to remove from the index before it is indexed again or deleted.
 */
public class DeleteRule {

  private final SearchQuery query;

  /**
   * @param query matches the documents to delete
   */
  public DeleteRule(SearchQuery query) {
    this.query = query;
  }

  /** @return the query matching the documents to delete. */
  public SearchQuery getQuery() {
    return this.query;
  }
}
