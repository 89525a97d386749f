package com.obvavik.common.util;

/**
 * An error collected rather than thrown, with its level.
 *
 * @param <T> the type of the error
 */
public final class CollectedError<T> {

  /** The levels of errors, from the least to the most serious. */
  public enum Level {
    WARNING, ERROR, FATAL
  }

  private final Level _level;

  private final T _error;

  public CollectedError(Level level, T error) {
    this._level = level;
    this._error = error;
  }

  public Level level() {
    return this._level;
  }

  public T error() {
    return this._error;
  }

  @Override
  public String toString() {
    return this._level + ": " + this._error;
  }
}
