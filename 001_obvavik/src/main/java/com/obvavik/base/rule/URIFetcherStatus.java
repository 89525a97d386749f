package com.obvavik.base.rule;

/**
 * The state of a {@link URIFetcher}. NOT_FOUND: the document does not exist; RESPONSE_RETURNED:
 * the fetcher has already answered the request itself; ERROR: an unexpected failure.
 */
public enum URIFetcherStatus {

  /** Not started */
  UNDEFINED,

  /** Operation completed successfully */
  SUCCESS,

  /** Unexpected failure */
  ERROR,

  /** Server returned a non acceptable response */
  RESPONSE_RETURNED,

  /** URI could not be found */
  NOT_FOUND

}
