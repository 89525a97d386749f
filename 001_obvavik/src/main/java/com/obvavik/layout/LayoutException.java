package com.obvavik.layout;

import com.obvavik.common.util.CollectedError;
import com.obvavik.common.util.CollectingException;
import com.obvavik.common.util.ErrorCollector;
import com.obvavik.common.util.ImmutableList;

import java.util.Collections;
import java.util.List;

/**
 * A specific exception for layout parsing.
 */
public class LayoutException extends Exception implements CollectingException {

  /**
   * As per <i>Effective Java, Second Edition</i>, Item 75: Consider using a custom serialized form.
   * <p>Do not accept the default serialized form without first considering whether it is
   * appropriate.
   */
  private static final long serialVersionUID = 4807880117037699217L;

  /**
   * The errors if any.
   */
  @SuppressWarnings("serial")
  private final List<CollectedError<?>> _errors;

  /**
   * Constructs a new exception with the specified detail message.
   *
   * @param message the detail message.
   *                The detail message is saved for later retrieval by the {@link #getMessage()}
   *                method.
   */
  public LayoutException(String message) {
    super(message);
    this._errors = Collections.emptyList();
  }

  /**
   * Constructs a new exception with the specified cause and a detail message of
   * <tt>(cause==null ? null : cause.toString())</tt> (which typically contains the class and
   * detail message of <tt>cause</tt>).
   *
   * @param cause the cause (which is saved for later retrieval by the
   * {@link Throwable#getCause()} method).
   *          (A <tt>null</tt> value is permitted, and indicates that the cause is nonexistent or
   *          unknown.)
   */
  public LayoutException(Throwable cause) {
    super(cause);
    this._errors = Collections.emptyList();
  }

  public LayoutException(String message, Exception cause) {
    super(message, cause);
    this._errors = Collections.emptyList();
  }

  public LayoutException(String message, Exception cause, ErrorCollector<?> errors) {
    super(message, cause);
    // A null collector gives an empty list, so collected() never returns null.
    this._errors = errors != null? toImmutable(errors) : Collections.emptyList();
  }

  /**
   * Final so subclasses cannot replace the list fixed at construction. The constructors without a
   * collector leave it empty.
   */
  @Override
  public final List<CollectedError<?>> collected() {
    return this._errors;
  }

  /**
   * Copies the errors held by the collector at construction into an immutable list. Errors the
   * collector gathers afterwards are not seen by this exception.
   */
  private static List<CollectedError<?>> toImmutable(ErrorCollector<?> collector) {
    ImmutableList.Builder<CollectedError<?>> builder = new ImmutableList.Builder<>();
    for (CollectedError<?> c : collector.getErrors()) {
      builder.add(c);
    }
    return builder.build();
  }
}
