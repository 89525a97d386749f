package com.obvavik.ai.util;

/**
 * Error messages for people.
 */
public final class Errors {

  private Errors() {
  }

  /**
   * @param ex The exception.
   * @return The kind of exception and its message; never <code>null</code>.
   */
  public static String formatExceptionMessage(Exception ex) {
    String message = ex.getMessage();
    String kind = ex.getClass().getSimpleName();
    return message == null || message.isBlank() ? kind : kind + ": " + message;
  }

}
