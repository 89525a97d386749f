package com.obvavik.layout.content;

import java.util.List;

/**
 * This class holds the result of the process.
 *
 */
public final class UIProcessResult {

  /**
   * The content
   */
  private final CharSequence _content;

  /**
   * execution time
   */
  private final long _time;

  /**
   * Status
   */
  private final Status _status;

  /**
   * An error in the process
   */
  private final String _error;

  /**
   * The exception that caused this results to be produced.
   */
  private final Exception _ex;

  /**
   * Whether this content has been handled by whoever called it.
   */
  private boolean _handled;

  /**
   * The expected HTTP Response status.
   */
  public enum Status implements Comparable<Status> {
    /**
     * Declaration order is the severity ranking used by toStatus(List), where a later constant
     * wins. Reordering these changes which status a list of results reports. Any other status
     * outranks OK, so a failed content is not masked by another one that succeeded.
     */
    OK,
    NOT_FOUND,
    FORBIDDEN,
    UNAUTHORIZED,
    INTERRUPT,
    BAD_REQUEST,
    ERROR
  }

  /**
   * Creates a new content with the given status
   *
   * @param content The content that was included
   * @param time    The execution time
   * @param status  The status
   */
  public UIProcessResult(CharSequence content, long time, Status status) {
    this._content = content;
    this._time = time;
    this._status = status;
    this._error = null;
    this._ex = null;
    // Results from this constructor start as handled; the exception constructor starts them as
    // unhandled.
    this._handled = true;
  }

  /**
   * Creates a new content with the error.
   *
   * @param content The content that was included
   * @param ex      The exception
   */
  public UIProcessResult(CharSequence content, Exception ex) {
    this._content = content;
    this._time = 0;
    this._status = Status.ERROR;
    // The error message is null in both constructors, so getErrorMessage always returns null.
    this._error = null;
    this._ex = ex;
    this._handled = false;
  }

  /**
   * @return The content of this result
   */
  public CharSequence getContent() {
    return this._content;
  }

  /**
   * @return The time of this result
   */
  public long getTime() {
    return this._time;
  }

  /**
   * @return The status of this result
   */
  public Status getStatus() {
    return this._status;
  }

  /**
   * @return The error message of this result
   */
  public String getErrorMessage() {
    return this._error;
  }

  /**
   * Specifies whether this result has been handled
   *
   * @param handled if the result has been handled
   */
  protected void setHandled(boolean handled) {
    this._handled = handled;
  }

  /**
   * Returns whether this result has been handled
   *
   * @return whether this result has been handled
   */
  public boolean isHandled() {
    return this._handled;
  }

  /**
   * Returns the exception
   *
   * @return Any exception caused by this content.
   */
  public Exception getException() {
    return this._ex;
  }

  /**
   * Converts all results into a status.
   * <p>This method actually tries to find the most important status.
   *
   * @param results A list of results
   *
   * @return The most important status.
   */
  public static Status toStatus(List<UIProcessResult> results) {
    Status status = null;
    for (UIProcessResult r : results) {
      Status s = r.getStatus();
      // The comparison uses declaration order. An empty list gives OK.
      if (status == null || s.compareTo(status) > 0) {
        status = s;
      }
    }
    if (status == null)
      status = Status.OK;
    return status;
  }

  /**
   * Indicates whether all the results have been handled.
   *
   * @param results A list of results
   *
   * @return <code>true</code> if every result has been handled.
   */
  public static boolean isHandled(List<UIProcessResult> results) {
    // An empty list counts as handled.
    for (UIProcessResult r : results) {
      if (!r._handled)
        return false;
    }
    return true;
  }

}
