// Stand-in for the search-index library "flint" (org.obvavik.flint), which cannot be had: own code on Lucene 5.5.5.
package org.obvavik.flint.api;

/**
 * Who asked for an index job.
 */
public class Requester {

  private final String id;

  /**
   * @param id the ID of the requester
   */
  public Requester(String id) {
    this.id = id;
  }

  /** @return the ID of the requester. */
  public String getRequesterID() {
    return this.id;
  }
}
