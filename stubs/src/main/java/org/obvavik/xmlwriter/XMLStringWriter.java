// Stands in for the XML writer library that cannot be had: a small replacement written from its
// callers in this project.
package org.obvavik.xmlwriter;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;

/**
 * An XML writer that writes into a string, returned by {@link #toString()}.
 *
 * <p>Writing into memory cannot fail, so no method declares an {@link IOException}.
 */
public class XMLStringWriter implements XMLWriter {

  private final StringWriter out = new StringWriter();

  private final XMLWriter xml;

  /**
   * Creates a writer that does not indent.
   *
   * @param namespaces whether to handle namespaces
   */
  public XMLStringWriter(boolean namespaces) {
    this(namespaces, false);
  }

  /**
   * @param namespaces whether to handle namespaces
   * @param indent     whether to indent the output
   */
  public XMLStringWriter(boolean namespaces, boolean indent) {
    this.xml = namespaces ? new XMLWriterNSImpl(this.out, indent) : new XMLWriterImpl(this.out, indent);
  }

  /**
   * Creates a writer that does not indent.
   */
  public XMLStringWriter(XML.NamespaceAware namespaces) {
    this(namespaces, false);
  }

  /**
   * @param namespaces whether to handle namespaces
   * @param indent     whether to indent the output
   */
  public XMLStringWriter(XML.NamespaceAware namespaces, boolean indent) {
    this(namespaces == XML.NamespaceAware.Yes, indent);
  }

  /**
   * @return the XML written so far
   */
  @Override
  public String toString() {
    return this.out.toString();
  }

  /** A call that cannot fail on a string. */
  private interface Call {
    void run() throws IOException;
  }

  private static void call(Call c) {
    try {
      c.run();
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
  }

  @Override
  public void xmlDecl() {
    call(() -> this.xml.xmlDecl());
  }

  @Override
  public void setPrefixMapping(String uri, String prefix) {
    this.xml.setPrefixMapping(uri, prefix);
  }

  @Override
  public void openElement(String name) {
    call(() -> this.xml.openElement(name));
  }

  @Override
  public void openElement(String name, boolean hasChildren) {
    call(() -> this.xml.openElement(name, hasChildren));
  }

  @Override
  public void openElement(String uri, String name, boolean hasChildren) {
    call(() -> this.xml.openElement(uri, name, hasChildren));
  }

  @Override
  public void closeElement() {
    call(() -> this.xml.closeElement());
  }

  @Override
  public void element(String name, String text) {
    call(() -> this.xml.element(name, text));
  }

  @Override
  public void emptyElement(String name) {
    call(() -> this.xml.emptyElement(name));
  }

  @Override
  public void attribute(String name, String value) {
    call(() -> this.xml.attribute(name, value));
  }

  @Override
  public void attribute(String name, int value) {
    call(() -> this.xml.attribute(name, value));
  }

  @Override
  public void attribute(String name, long value) {
    call(() -> this.xml.attribute(name, value));
  }

  @Override
  public void attribute(String uri, String name, String value) {
    call(() -> this.xml.attribute(uri, name, value));
  }

  @Override
  public void writeText(String text) {
    call(() -> this.xml.writeText(text));
  }

  @Override
  public void writeText(char[] text, int off, int len) {
    call(() -> this.xml.writeText(text, off, len));
  }

  @Override
  public void writeXML(String xml) {
    call(() -> this.xml.writeXML(xml));
  }

  @Override
  public void writeXML(char[] xml, int off, int len) {
    call(() -> this.xml.writeXML(xml, off, len));
  }

  @Override
  public void writePI(String target, String data) {
    call(() -> this.xml.writePI(target, data));
  }

  @Override
  public void flush() {
    call(() -> this.xml.flush());
  }

  @Override
  public void close() {
    call(() -> this.xml.close());
  }

}
