package com.obvavik.search.queries;

import org.obvavik.flint.query.Question;
import org.obvavik.flint.query.SearchQuery;

/**
 * A search query made from a question typed by a user (its words are used for the extracts of the
 * results).
 */
public interface ObvaVikQuery extends SearchQuery {

  /**
   * @return the question of this query, or <code>null</code>
   */
  Question question();

}
