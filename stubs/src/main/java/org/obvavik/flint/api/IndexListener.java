// Stand-in for the search-index library "flint" (org.obvavik.flint), which cannot be had: own code on Lucene 5.5.5.
package org.obvavik.flint.api;

import org.obvavik.flint.IndexBatch;
import org.obvavik.flint.IndexJob;

/**
 * Told of the progress of index jobs and batches.
 */
public interface IndexListener {

  /** @param job the job starting */
  void startJob(IndexJob job);

  /**
   * @param job     the job concerned
   * @param message the warning
   */
  void warn(IndexJob job, String message);

  /**
   * @param job     the job that failed
   * @param message what failed
   * @param error   the cause (may be null)
   */
  void error(IndexJob job, String message, Throwable error);

  /** @param job the job that ended */
  void endJob(IndexJob job);

  /** @param batch the batch whose first job starts */
  void startBatch(IndexBatch batch);

  /** @param batch the batch whose jobs are all done */
  void endBatch(IndexBatch batch);
}
