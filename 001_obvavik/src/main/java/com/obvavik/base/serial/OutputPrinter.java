package com.obvavik.base.serial;

import java.io.IOException;

/**
 * Prints structured output made of objects with fields, and collections of objects, independently
 * of the output format.
 *
 * <p>Write errors are reported as {@link java.io.UncheckedIOException} except by {@link #flush()}.
 */
public interface OutputPrinter {

  /**
   * How a collection is rendered.
   */
  enum CollectionOption {

    /** The collection is named in JSON only; in XML its items sit directly in the parent. */
    JSON_ONLY

  }

  /** @param name The name of the object to start */
  void startObject(String name);

  /** Ends the current object. */
  void endObject();

  /** @param name The name of the collection to start */
  void startCollection(String name);

  /**
   * @param name   The name of the collection to start
   * @param option How the collection is rendered
   */
  void startCollection(String name, CollectionOption option);

  /** Ends the current collection. */
  void endCollection();

  /**
   * @param name  The name of the field
   * @param value The value of the field (nothing is printed when <code>null</code>)
   */
  void field(String name, String value);

  /**
   * @param name  The name of the field
   * @param value The value of the field
   */
  void field(String name, boolean value);

  /**
   * @param name  The name of the field
   * @param value The value of the field
   */
  void field(String name, long value);

  /**
   * Flushes the output.
   *
   * @throws IOException If writing fails
   */
  void flush() throws IOException;

}
