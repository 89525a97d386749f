package com.obvavik.xml.usage.v2.exception;

/**
 * Exception thrown by the model classes.
 */
public class UsageReportException extends RuntimeException {

  private static final long serialVersionUID = 8464989623184220596L;

  public UsageReportException() {
  }

  /**
   * @param message
   */
  public UsageReportException(String message) {
    super(message);
  }

  /**
   * @param cause
   */
  public UsageReportException(Throwable cause) {
    super(cause);
  }

  /**
   * @param message
   * @param cause
   */
  public UsageReportException(String message, Throwable cause) {
    super(message, cause);
  }

}
