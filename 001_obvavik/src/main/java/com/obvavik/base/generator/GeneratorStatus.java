package com.obvavik.base.generator;

/**
 * The status of a generator response, with its HTTP equivalent.
 */
public enum GeneratorStatus {

  /** The request was processed (200). */
  OK(200),

  /** The request was accepted and carries on in the background (202). */
  ACCEPTED(202),

  /** The request is missing data or holds invalid data (400). */
  BAD_REQUEST(400),

  /** The requested object does not exist (404). */
  NOT_FOUND(404),

  /** The generator failed (500). */
  SERVER_ERROR(500),

  /** The service is not available at the moment (503). */
  UNAVAILABLE(503);

  /** The HTTP status code */
  private final int _code;

  GeneratorStatus(int code) {
    this._code = code;
  }

  /**
   * @return the corresponding HTTP status code.
   */
  public int toHttpCode() {
    return this._code;
  }

}
