package com.obvavik.base.thread;

import java.util.Date;

/**
 * One reported stage of a process thread: a status, a message and the time it was reported.
 */
public final class ProcessStage {

  /**
   * The status of a process at a stage.
   */
  public enum Status {

    /** The thread is registered but not running yet. */
    INITIALISED,

    /** The thread is running. */
    INPROGRESS,

    /** A problem with one item; the thread carries on. */
    WARNING,

    /** An error with one item; the thread carries on. */
    ERROR,

    /** The thread failed. */
    FAILED,

    /** The thread was cancelled. */
    CANCELLED,

    /** The thread completed. */
    COMPLETED;

    /** @return <code>true</code> if a thread ends with this status. */
    public boolean isFinal() {
      return this == FAILED || this == CANCELLED || this == COMPLETED;
    }

  }

  /** The status. */
  private final Status _status;

  /** The message (may be <code>null</code>). */
  private final String _message;

  /** When the stage was reported. */
  private final Date _date;

  /**
   * @param status  The status
   * @param message The message (may be <code>null</code>)
   */
  public ProcessStage(Status status, String message) {
    this._status = status;
    this._message = message;
    this._date = new Date();
  }

  /** @return the status. */
  public Status getStatus() {
    return this._status;
  }

  /** @return the message (may be <code>null</code>). */
  public String getMessage() {
    return this._message;
  }

  /** @return when the stage was reported. */
  public Date getDate() {
    return new Date(this._date.getTime());
  }

}
