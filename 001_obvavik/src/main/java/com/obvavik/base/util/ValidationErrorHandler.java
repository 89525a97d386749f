package com.obvavik.base.util;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Collects the errors of a validating parse as text, one a line; fatal errors are thrown.
 */
public final class ValidationErrorHandler implements ErrorHandler {

  /** The errors. */
  private final StringBuilder _errors = new StringBuilder();

  @Override
  public void warning(SAXParseException ex) {
    // warnings do not make the content invalid
  }

  @Override
  public void error(SAXParseException ex) {
    this._errors.append("Line ").append(ex.getLineNumber()).append(", column ").append(ex.getColumnNumber())
        .append(": ").append(ex.getMessage()).append('\n');
  }

  @Override
  public void fatalError(SAXParseException ex) throws SAXException {
    error(ex);
    throw ex;
  }

  /**
   * @return the errors, one a line; the empty string when there are none.
   */
  public String getErrors() {
    return this._errors.toString();
  }

}
