// Stand-in for the search-index library "flint" (org.obvavik.flint), which cannot be had: own code on Lucene 5.5.5.
package org.obvavik.flint;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.obvavik.flint.api.ContentType;
import org.obvavik.flint.api.Index;
import org.obvavik.flint.api.Requester;

/**
 * A job in the queue of the {@link IndexManager}: index a content, or clear an index.
 */
public final class IndexJob implements Comparable<IndexJob> {

  /** How soon a job runs: high priority jobs run before low ones. */
  public enum Priority { HIGH, LOW }

  private static final AtomicLong SEQUENCE = new AtomicLong();

  private final long order = SEQUENCE.incrementAndGet();

  private final String contentID;

  private final ContentType contentType;

  private final Index index;

  private final Requester requester;

  private final Priority priority;

  private final IndexBatch batch;

  private final Map<String, String> parameters;

  private final boolean clear;

  private volatile boolean success = false;

  IndexJob(String contentID, ContentType type, Index index, Requester requester, Priority priority,
      IndexBatch batch, Map<String, String> parameters, boolean clear) {
    this.contentID = contentID;
    this.contentType = type;
    this.index = index;
    this.requester = requester;
    this.priority = priority == null ? Priority.LOW : priority;
    this.batch = batch;
    this.parameters = parameters == null ? Collections.emptyMap() : parameters;
    this.clear = clear;
  }

  /** @return the ID of the content to index (null for a clear job). */
  public String getContentID() {
    return this.contentID;
  }

  /** @return the type of the content (null for a clear job). */
  public ContentType getContentType() {
    return this.contentType;
  }

  /** @return the index concerned. */
  public Index getIndex() {
    return this.index;
  }

  /** @return who asked for this job. */
  public Requester getRequester() {
    return this.requester;
  }

  /** @return the batch of this job or <code>null</code>. */
  public IndexBatch getBatch() {
    return this.batch;
  }

  /** @return <code>true</code> if this job belongs to a batch. */
  public boolean isBatch() {
    return this.batch != null;
  }

  /** @return <code>true</code> once the job has run without error. */
  public boolean wasSuccessful() {
    return this.success;
  }

  Map<String, String> getParameters() {
    return this.parameters;
  }

  boolean isClear() {
    return this.clear;
  }

  void setSuccessful() {
    this.success = true;
  }

  @Override
  public int compareTo(IndexJob o) {
    int c = this.priority.compareTo(o.priority);
    return c != 0 ? c : Long.compare(this.order, o.order);
  }

  @Override
  public String toString() {
    return (this.clear ? "clear " : "index " + this.contentID + " ") + this.index;
  }
}
