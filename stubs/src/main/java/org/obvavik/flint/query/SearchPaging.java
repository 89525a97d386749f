// Stand-in for the search-index library "flint" (org.obvavik.flint), which cannot be had: own code on Lucene 5.5.5.
package org.obvavik.flint.query;

/**
 * Which page of results to return. Hits are numbered from 1.
 */
public final class SearchPaging {

  /** Default number of hits per page. */
  public static final int DEFAULT_HITS_PER_PAGE = 20;

  private int hitsPerPage = DEFAULT_HITS_PER_PAGE;

  private int page = 1;

  /** @param hits the number of hits per page (at least 1) */
  public void setHitsPerPage(int hits) {
    this.hitsPerPage = Math.max(1, hits);
  }

  /** @param page the page to return, from 1 */
  public void setPage(int page) {
    this.page = Math.max(1, page);
  }

  /** @return the number of hits per page. */
  public int getHitsPerPage() {
    return this.hitsPerPage;
  }

  /** @return the page, from 1. */
  public int getPage() {
    return this.page;
  }

  /** @return the number of the first hit of the page. */
  public int getFirstHit() {
    return (this.page - 1) * this.hitsPerPage + 1;
  }

  /**
   * @param total the total number of hits
   * @return the number of the last hit of the page
   */
  public int getLastHit(int total) {
    return Math.min(total, this.page * this.hitsPerPage);
  }

  /**
   * @param total the total number of hits
   * @return the number of pages
   */
  public int getPageCount(int total) {
    return (total + this.hitsPerPage - 1) / this.hitsPerPage;
  }
}
