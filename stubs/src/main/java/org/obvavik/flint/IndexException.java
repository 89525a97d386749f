// Stand-in for the search-index library "flint" (org.obvavik.flint), which cannot be had: own code on Lucene 5.5.5.
package org.obvavik.flint;

/**
 * Thrown when content cannot be indexed or an index cannot be read.
 */
public class IndexException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * @param message what went wrong
   * @param cause   the underlying exception
   */
  public IndexException(String message, Throwable cause) {
    super(message, cause);
  }
}
