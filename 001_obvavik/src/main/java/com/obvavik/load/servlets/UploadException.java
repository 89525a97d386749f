package com.obvavik.load.servlets;

/**
 * A refused upload, with the HTTP status to answer.
 */
public final class UploadException extends Exception {

  /** As per Serializable */
  private static final long serialVersionUID = 1L;

  /** The HTTP status code. */
  private final int httpCode;

  /**
   * @param httpCode The HTTP status code to answer
   * @param message  The message
   */
  public UploadException(int httpCode, String message) {
    super(message);
    this.httpCode = httpCode;
  }

  /**
   * @return the HTTP status code to answer.
   */
  public int httpCode() {
    return this.httpCode;
  }

}
