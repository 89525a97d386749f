/*
 * Unchecked exception whose four constructors pass an optional message and an optional cause
 * straight to RuntimeException, so callers need not declare it.
 */
package com.obvavik.xml;

public class XMLToolsException extends RuntimeException {
  private static final long serialVersionUID = 8807851076769287126L;

  public XMLToolsException() {
    super();
  }
  public XMLToolsException(String message) {
    super(message);
  }
  public XMLToolsException(String message, Exception e) {
    super(message, e);
  }
  public XMLToolsException(Exception e) {
    super(e);
  }
}
