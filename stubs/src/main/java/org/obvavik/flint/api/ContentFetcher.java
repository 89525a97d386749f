// Stand-in for the search-index library "flint" (org.obvavik.flint), which cannot be had: own code on Lucene 5.5.5.
package org.obvavik.flint.api;

import org.obvavik.flint.IndexJob;

/**
 * Supplies the content of an index job.
 */
public interface ContentFetcher {

  /**
   * @param job the job to fetch the content for
   * @return the content or <code>null</code> if there is none
   */
  Content getContent(IndexJob job);
}
