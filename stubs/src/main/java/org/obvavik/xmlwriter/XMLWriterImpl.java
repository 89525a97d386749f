// Stands in for the XML writer library that cannot be had: a small replacement written from its
// callers in this project.
package org.obvavik.xmlwriter;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * An XML writer without namespace support, writing to a {@link Writer}.
 *
 * <p>When indenting, each child of an element opened with <code>hasChildren</code> starts on a new
 * line, two spaces deeper than its parent.
 */
public class XMLWriterImpl implements XMLWriter {

  /** An open element. */
  private static final class Element {
    private final String name;
    private final boolean hasChildren;
    private boolean hasChildElements = false;

    Element(String name, boolean hasChildren) {
      this.name = name;
      this.hasChildren = hasChildren;
    }
  }

  private final Writer writer;

  private final boolean indent;

  private final Deque<Element> elements = new ArrayDeque<>();

  /** Whether the start tag of the last opened element still takes attributes. */
  private boolean startTagOpen = false;

  /** Whether anything has been written yet. */
  private boolean written = false;

  /**
   * Creates a writer that does not indent.
   */
  public XMLWriterImpl(Writer writer) {
    this(writer, false);
  }

  /**
   * @param writer where the XML goes
   * @param indent whether to indent the output
   */
  public XMLWriterImpl(Writer writer, boolean indent) {
    this.writer = writer;
    this.indent = indent;
  }

  @Override
  public void xmlDecl() throws IOException {
    if (this.written) throw new IllegalStateException("The XML declaration must come first");
    this.writer.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
    this.written = true;
  }

  /**
   * Ignored: this writer is not namespace aware.
   */
  @Override
  public void setPrefixMapping(String uri, String prefix) {
  }

  @Override
  public void openElement(String name) throws IOException {
    openElement(name, false);
  }

  @Override
  public void openElement(String name, boolean hasChildren) throws IOException {
    startElement(name, hasChildren);
  }

  /**
   * Opens the element by its local name: this writer is not namespace aware.
   */
  @Override
  public void openElement(String uri, String name, boolean hasChildren) throws IOException {
    openElement(name, hasChildren);
  }

  @Override
  public void closeElement() throws IOException {
    if (this.elements.isEmpty()) throw new IllegalStateException("No element to close");
    Element e = this.elements.pop();
    if (this.startTagOpen) {
      this.writer.write("/>");
      this.startTagOpen = false;
    } else {
      if (this.indent && e.hasChildren && e.hasChildElements) newLine();
      this.writer.write("</");
      this.writer.write(e.name);
      this.writer.write('>');
    }
  }

  @Override
  public void element(String name, String text) throws IOException {
    openElement(name, false);
    writeText(text);
    closeElement();
  }

  @Override
  public void emptyElement(String name) throws IOException {
    openElement(name, false);
    closeElement();
  }

  @Override
  public void attribute(String name, String value) throws IOException {
    writeAttribute(name, value);
  }

  @Override
  public void attribute(String name, int value) throws IOException {
    writeAttribute(name, Integer.toString(value));
  }

  @Override
  public void attribute(String name, long value) throws IOException {
    writeAttribute(name, Long.toString(value));
  }

  /**
   * Writes the attribute by its local name: this writer is not namespace aware.
   */
  @Override
  public void attribute(String uri, String name, String value) throws IOException {
    attribute(name, value);
  }

  @Override
  public void writeText(String text) throws IOException {
    if (text == null) return;
    endStartTag();
    this.writer.write(XML.escapeText(text));
    this.written = true;
  }

  @Override
  public void writeText(char[] text, int off, int len) throws IOException {
    writeText(new String(text, off, len));
  }

  @Override
  public void writeXML(String xml) throws IOException {
    if (xml == null) return;
    endStartTag();
    this.writer.write(xml);
    this.written = true;
  }

  @Override
  public void writeXML(char[] xml, int off, int len) throws IOException {
    endStartTag();
    this.writer.write(xml, off, len);
    this.written = true;
  }

  @Override
  public void writePI(String target, String data) throws IOException {
    startChild();
    this.writer.write("<?");
    this.writer.write(target);
    if (data != null && !data.isEmpty()) {
      this.writer.write(' ');
      this.writer.write(data);
    }
    this.writer.write("?>");
  }

  @Override
  public void flush() throws IOException {
    this.writer.flush();
  }

  @Override
  public void close() throws IOException {
    while (!this.elements.isEmpty()) {
      closeElement();
    }
    flush();
  }

  /**
   * Writes the start of an element under its full (possibly prefixed) name.
   */
  protected void startElement(String qname, boolean hasChildren) throws IOException {
    startChild();
    this.writer.write('<');
    this.writer.write(qname);
    this.elements.push(new Element(qname, hasChildren));
    this.startTagOpen = true;
  }

  /**
   * Writes an attribute under its full (possibly prefixed) name; a <code>null</code> value is left out.
   *
   * @throws IllegalStateException if no start tag takes attributes now
   */
  protected void writeAttribute(String qname, String value) throws IOException {
    if (!this.startTagOpen) throw new IllegalStateException("Attribute \"" + qname + "\" outside a start tag");
    if (value == null) return;
    this.writer.write(' ');
    this.writer.write(qname);
    this.writer.write("=\"");
    this.writer.write(XML.escapeAttr(value));
    this.writer.write('"');
  }

  /**
   * Ends the pending start tag and, when indenting, starts a new line for a child element or PI.
   */
  private void startChild() throws IOException {
    endStartTag();
    Element parent = this.elements.peek();
    if (parent != null) parent.hasChildElements = true;
    if (this.indent && (parent == null ? this.written : parent.hasChildren)) newLine();
    this.written = true;
  }

  private void endStartTag() throws IOException {
    if (this.startTagOpen) {
      this.writer.write('>');
      this.startTagOpen = false;
    }
  }

  private void newLine() throws IOException {
    this.writer.write('\n');
    for (int i = 0; i < this.elements.size(); i++) {
      this.writer.write("  ");
    }
  }

}
