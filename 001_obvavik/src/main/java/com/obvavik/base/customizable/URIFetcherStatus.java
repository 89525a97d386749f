package com.obvavik.base.customizable;

/**
 * ERROR should not occur normally, and should only occur when there is an unexpected event.
 * it could be a bug, I/O issue or OutOfMemoryError. ERROR does not include connection issues.
 * NOT_FOUND indicates that the http response indicates an 404 event.
 * RESPONSE_RETURNED indicates when the http response indicates any http response that
 * NOT_FOUND does not account for.
 * 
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
