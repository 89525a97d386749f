// Stand-in for the search-index library "flint" (org.obvavik.flint), which cannot be had: own code on Lucene 5.5.5.
package org.obvavik.flint;

import java.util.Date;
import java.util.UUID;

/**
 * A group of index jobs reported together: it starts with its first job and ends when all its jobs
 * are done and no more will be added.
 */
public final class IndexBatch {

  private final String id = UUID.randomUUID().toString();

  private final String index;

  private final Date creation = new Date();

  private Date start = null;

  private long computed = -1;

  private long end = -1;

  private int total = 0;

  private int done = 0;

  private boolean complete = false;

  /** Ends the batch with the manager's listener, set by the manager. */
  private volatile Runnable ender = null;

  /**
   * A batch whose jobs are counted with {@link #increaseTotal()} until {@link #setComputed()}.
   *
   * @param index what the batch indexes
   */
  public IndexBatch(String index) {
    this.index = index;
  }

  /**
   * A batch of a known number of jobs.
   *
   * @param index         what the batch indexes
   * @param expectedTotal how many jobs it will hold
   */
  public IndexBatch(String index, int expectedTotal) {
    this(index);
    this.total = expectedTotal;
    this.computed = this.creation.getTime();
  }

  /** @return the ID of this batch. */
  public String getID() {
    return this.id;
  }

  /** @return what the batch indexes. */
  public String getIndex() {
    return this.index;
  }

  /** @return when it was created. */
  public Date getCreation() {
    return this.creation;
  }

  /** @return when its first job started (its creation until then). */
  public synchronized Date getStart() {
    return this.start == null ? this.creation : this.start;
  }

  /** Counts one more job in this batch. */
  public synchronized void increaseTotal() {
    this.total++;
  }

  /** Tells that no more jobs will be added. */
  public void setComputed() {
    boolean ended;
    synchronized (this) {
      this.computed = System.currentTimeMillis();
      ended = this.start != null && checkEnd();
    }
    Runnable r = this.ender;
    if (ended && r != null) r.run();
  }

  /** @return the number of jobs of this batch. */
  public synchronized int getTotalDocuments() {
    return this.total;
  }

  /** @return the time taken to add its jobs, in ms. */
  public synchronized long getComputingDuration() {
    return this.computed < 0 ? 0 : this.computed - this.creation.getTime();
  }

  /** @return the time spent running its jobs, in ms. */
  public synchronized long getIndexingDuration() {
    return (this.end < 0 ? System.currentTimeMillis() : this.end) - getStart().getTime();
  }

  /** @return the time from creation to the end, in ms. */
  public synchronized long getTotalDuration() {
    return (this.end < 0 ? System.currentTimeMillis() : this.end) - this.creation.getTime();
  }

  /** @return <code>true</code> if this call started the batch. */
  synchronized boolean startJob() {
    if (this.start != null) return false;
    this.start = new Date();
    return true;
  }

  /** @return <code>true</code> if this call ended the batch. */
  synchronized boolean endJob() {
    this.done++;
    return checkEnd();
  }

  void setEnder(Runnable ender) {
    this.ender = ender;
  }

  private boolean checkEnd() {
    if (this.complete || this.computed < 0 || this.done < this.total) return false;
    this.complete = true;
    this.end = System.currentTimeMillis();
    return true;
  }
}
