// Stand-in for the search-index library "flint" (org.obvavik.flint), which cannot be had: own code on Lucene 5.5.5.
package org.obvavik.flint.search;

import org.apache.lucene.search.SimpleCollector;

/**
 * Counts the documents collected.
 */
public final class DocumentCounter extends SimpleCollector {

  private int count = 0;

  @Override
  public void collect(int doc) {
    this.count++;
  }

  @Override
  public boolean needsScores() {
    return false;
  }

  /** @return the number of documents collected. */
  public int getCount() {
    return this.count;
  }
}
