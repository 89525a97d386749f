package com.obvavik.common.xml;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.obvavik.common.util.CollectedError;
import com.obvavik.common.util.ErrorCollector;

import org.slf4j.Logger;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

/**
 * Collects the errors of a SAX parser and logs them; it rethrows those at or above the exception
 * level, and flags an error for those at or above the error level.
 */
public final class SAXErrorCollector implements ErrorHandler, ErrorCollector<SAXParseException> {

  private final Logger _logger;

  private final List<CollectedError<SAXParseException>> _errors = new ArrayList<>();

  private CollectedError.Level _exception = CollectedError.Level.FATAL;

  private CollectedError.Level _errorFlag = CollectedError.Level.ERROR;

  private boolean _hasError;

  /**
   * @param logger the logger to report errors to
   */
  public SAXErrorCollector(Logger logger) {
    this._logger = logger;
  }

  /**
   * @param level the level from which errors are rethrown
   */
  public void setException(CollectedError.Level level) {
    this._exception = level;
  }

  /**
   * @param level the level from which errors flag an error
   */
  public void setErrorFlag(CollectedError.Level level) {
    this._errorFlag = level;
  }

  @Override
  public void warning(SAXParseException ex) throws SAXParseException {
    collect(CollectedError.Level.WARNING, ex);
  }

  @Override
  public void error(SAXParseException ex) throws SAXParseException {
    collect(CollectedError.Level.ERROR, ex);
  }

  @Override
  public void fatalError(SAXParseException ex) throws SAXParseException {
    collect(CollectedError.Level.FATAL, ex);
  }

  /**
   * @return <code>true</code> once an error at or above the error level was collected.
   */
  public boolean hasError() {
    return this._hasError;
  }

  @Override
  public Collection<CollectedError<SAXParseException>> getErrors() {
    return this._errors;
  }

  private void collect(CollectedError.Level level, SAXParseException ex) throws SAXParseException {
    this._logger.warn("{} at line {}, column {}: {}", level, ex.getLineNumber(), ex.getColumnNumber(), ex.getMessage());
    this._errors.add(new CollectedError<>(level, ex));
    if (level.compareTo(this._errorFlag) >= 0) this._hasError = true;
    if (level.compareTo(this._exception) >= 0) throw ex;
  }
}
