// Stands in for the XML writer library that cannot be had: a small replacement written from its
// callers in this project.
package org.obvavik.xmlwriter;

import java.io.IOException;

/**
 * Writes well-formed XML as a stream of calls.
 *
 * <p>Attributes may be added to the last opened element until anything else is written in it.
 */
public interface XMLWriter {

  /**
   * Writes the XML declaration; must come before anything else.
   */
  void xmlDecl() throws IOException;

  /**
   * Maps a namespace URI to a prefix; the declaration goes on the next opened element.
   * Writers that are not namespace aware ignore it.
   *
   * @param uri    the namespace URI
   * @param prefix the prefix, empty for the default namespace
   */
  void setPrefixMapping(String uri, String prefix);

  /**
   * Opens an element that holds text (no indentation inside).
   */
  void openElement(String name) throws IOException;

  /**
   * Opens an element.
   *
   * @param name        the element name
   * @param hasChildren whether it holds child elements (indented when indenting)
   */
  void openElement(String name, boolean hasChildren) throws IOException;

  /**
   * Opens an element in a namespace.
   *
   * @param uri         the namespace URI, <code>null</code> for none
   * @param name        the local name
   * @param hasChildren whether it holds child elements (indented when indenting)
   */
  void openElement(String uri, String name, boolean hasChildren) throws IOException;

  /**
   * Closes the last opened element.
   *
   * @throws IllegalStateException if no element is open
   */
  void closeElement() throws IOException;

  /**
   * Writes an element holding the given text (an empty element if the text is <code>null</code>).
   */
  void element(String name, String text) throws IOException;

  /**
   * Writes an empty element.
   */
  void emptyElement(String name) throws IOException;

  /**
   * Adds an attribute to the element just opened; a <code>null</code> value is left out.
   *
   * @throws IllegalStateException if the start tag of the element is already ended
   */
  void attribute(String name, String value) throws IOException;

  /**
   * Adds a number attribute to the element just opened.
   */
  void attribute(String name, int value) throws IOException;

  /**
   * Adds a number attribute to the element just opened.
   */
  void attribute(String name, long value) throws IOException;

  /**
   * Adds an attribute in a namespace to the element just opened.
   *
   * @param uri the namespace URI, <code>null</code> for none
   */
  void attribute(String uri, String name, String value) throws IOException;

  /**
   * Writes escaped text; <code>null</code> writes nothing.
   */
  void writeText(String text) throws IOException;

  /**
   * Writes escaped text.
   */
  void writeText(char[] text, int off, int len) throws IOException;

  /**
   * Writes XML as it is, without escaping; it must be well-formed for the output to be.
   */
  void writeXML(String xml) throws IOException;

  /**
   * Writes XML as it is, without escaping.
   */
  void writeXML(char[] xml, int off, int len) throws IOException;

  /**
   * Writes a processing instruction.
   */
  void writePI(String target, String data) throws IOException;

  /**
   * Flushes the underlying writer.
   */
  void flush() throws IOException;

  /**
   * Closes every element still open and flushes; the underlying writer stays open.
   */
  void close() throws IOException;

}
