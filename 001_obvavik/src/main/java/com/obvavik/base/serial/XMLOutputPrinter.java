package com.obvavik.base.serial;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayDeque;
import java.util.Deque;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * Prints structured output as XML: objects and collections are elements, the fields of an object
 * are attributes (or child elements once the object has children, and inside collections).
 * A collection printed with {@link OutputPrinter.CollectionOption#JSON_ONLY} has no element of
 * its own.
 */
public final class XMLOutputPrinter implements OutputPrinter {

  /** The XML writer. */
  private final XMLWriter _xml;

  /** One frame per open object or collection. */
  private final Deque<Frame> _frames = new ArrayDeque<>();

  /**
   * @param xml The XML writer to print to
   */
  public XMLOutputPrinter(XMLWriter xml) {
    this._xml = xml;
  }

  @Override
  public void startObject(String name) {
    open(name, false, true);
  }

  @Override
  public void endObject() {
    close();
  }

  @Override
  public void startCollection(String name) {
    open(name, true, true);
  }

  @Override
  public void startCollection(String name, CollectionOption option) {
    open(name, true, option != CollectionOption.JSON_ONLY);
  }

  @Override
  public void endCollection() {
    close();
  }

  @Override
  public void field(String name, String value) {
    if (value == null) return;
    try {
      Frame top = this._frames.peek();
      if (top != null && top.element && !top.collection && !top.children) {
        this._xml.attribute(name, value);
      } else {
        child();
        this._xml.element(name, value);
      }
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
  }

  @Override
  public void field(String name, boolean value) {
    field(name, Boolean.toString(value));
  }

  @Override
  public void field(String name, long value) {
    field(name, Long.toString(value));
  }

  @Override
  public void flush() throws IOException {
    this._xml.flush();
  }

  /** Marks the nearest element as having children. */
  private void child() {
    for (Frame f : this._frames) {
      if (f.element) {
        f.children = true;
        return;
      }
    }
  }

  private void open(String name, boolean collection, boolean element) {
    if (element) {
      child();
      try {
        this._xml.openElement(name, true);
      } catch (IOException ex) {
        throw new UncheckedIOException(ex);
      }
    }
    this._frames.push(new Frame(collection, element));
  }

  private void close() {
    Frame f = this._frames.pop();
    if (f.element) {
      try {
        this._xml.closeElement();
      } catch (IOException ex) {
        throw new UncheckedIOException(ex);
      }
    }
  }

  /** An open object or collection. */
  private static final class Frame {
    final boolean collection;
    final boolean element;
    boolean children = false;

    Frame(boolean collection, boolean element) {
      this.collection = collection;
      this.element = element;
    }
  }

}
