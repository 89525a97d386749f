package com.obvavik.base.generator;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

/**
 * Serialises objects of one type as XML.
 *
 * @param <T> The type of objects printed
 */
public interface XMLPrinter<T> {

  /**
   * @param item The object to serialise
   *
   * @throws IOException If writing fails
   */
  void serialise(T item) throws IOException;

  /**
   * @param items The objects to serialise
   *
   * @throws IOException If writing fails
   */
  void serialise(List<T> items) throws IOException;

  /**
   * @param items The objects to serialise
   *
   * @throws IOException If writing fails
   */
  void serialise(Iterator<T> items) throws IOException;

}
