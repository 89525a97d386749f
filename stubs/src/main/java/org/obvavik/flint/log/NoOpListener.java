// Stand-in for the search-index library "flint" (org.obvavik.flint), which cannot be had: own code on Lucene 5.5.5.
package org.obvavik.flint.log;

import org.obvavik.flint.IndexBatch;
import org.obvavik.flint.IndexJob;
import org.obvavik.flint.api.IndexListener;

/**
 * A listener that ignores every event.
 */
public final class NoOpListener implements IndexListener {

  private static final NoOpListener INSTANCE = new NoOpListener();

  private NoOpListener() {
  }

  /** @return the single instance. */
  public static NoOpListener getInstance() {
    return INSTANCE;
  }

  @Override
  public void startJob(IndexJob job) {
  }

  @Override
  public void warn(IndexJob job, String message) {
  }

  @Override
  public void error(IndexJob job, String message, Throwable error) {
  }

  @Override
  public void endJob(IndexJob job) {
  }

  @Override
  public void startBatch(IndexBatch batch) {
  }

  @Override
  public void endBatch(IndexBatch batch) {
  }
}
