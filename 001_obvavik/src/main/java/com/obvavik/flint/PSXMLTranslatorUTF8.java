/*
 * Turns the source of indexed content into a Reader by decoding its bytes as UTF-8.
 */
package com.obvavik.flint;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

import org.weborganic.flint.IndexException;
import org.weborganic.flint.api.Content;
import org.weborganic.flint.api.ContentTranslator;

/**
 * A translator for ObvaVik XML content always in UTF-8
 */
public final class PSXMLTranslatorUTF8 implements ContentTranslator {

  /**
   * The UTF-8 charset.
   */
  private final static Charset UTF8 = Charset.forName("UTF-8");

  @Override
  public Reader translate(Content content) throws IndexException {
    // Deleted content has no source to read, so no Reader is produced; otherwise the bytes are
    // decoded as UTF-8 without looking at any charset in the media type.
    if (content.isDeleted()) return null;
    return new InputStreamReader(content.getSource(), UTF8);
  }

}
