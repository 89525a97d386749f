/*
 * A SAX ErrorHandler that logs warnings with their line and column and lets parsing go on, but
 * rethrows both recoverable and fatal errors so the parse stops at the first one.
 */
package com.obvavik.layout.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * SAX error handler of the layout: logs warnings, fails on errors.
 */
public final class UIErrorHandler implements ErrorHandler {

  private static final Logger LOGGER = LoggerFactory.getLogger(UIErrorHandler.class);

  @Override
  public void warning(SAXParseException ex) {
    LOGGER.warn("{} (line {}, column {})", ex.getMessage(), ex.getLineNumber(), ex.getColumnNumber());
  }

  @Override
  public void error(SAXParseException ex) throws SAXException {
    // Returning here would let the parser go on after a recoverable error such as a validity
    // error; rethrowing makes it fail the whole parse.
    throw ex;
  }

  @Override
  public void fatalError(SAXParseException ex) throws SAXException {
    throw ex;
  }

}
