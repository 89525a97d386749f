package com.obvavik.base.generator;

/**
 * The part of a generator response that holds its status and error.
 */
public abstract class GeneratorResponseBase implements GeneratorResponse {

  /** The status, OK unless set otherwise. */
  private GeneratorStatus _status = GeneratorStatus.OK;

  /** The error identifier, if any. */
  private ErrorID _errorID;

  /** The error message, if any. */
  private String _message;

  @Override
  public GeneratorStatus getStatus() {
    return this._status;
  }

  /** @return the error identifier, <code>null</code> when no error was set. */
  public ErrorID getErrorID() {
    return this._errorID;
  }

  /** @return the error message, <code>null</code> when no error was set. */
  public String getMessage() {
    return this._message;
  }

  @Override
  public void setStatus(GeneratorStatus status) {
    if (status == null) throw new NullPointerException("status");
    this._status = status;
  }

  /**
   * Sets an error with a message only: it is reported as {@link FrameworkErrorID#GENERATOR_ERROR}
   * so that the error replaces the content.
   */
  @Override
  public void setError(GeneratorStatus status, String message) {
    setError(status, FrameworkErrorID.GENERATOR_ERROR, message);
  }

  @Override
  public void setError(GeneratorStatus status, ErrorID id) {
    setError(status, id, id.message());
  }

  @Override
  public void setError(GeneratorStatus status, ErrorID id, String message) {
    setStatus(status);
    this._errorID = id;
    this._message = message != null ? message : id.message();
  }

}
