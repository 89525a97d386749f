/*
 * Wraps each item's indexed text in an index-data element that names the media type, so every
 * translator's output reaches the index as one XML stream. Deleted content becomes only a deleted
 * marker. For documents, the URI's PSML goes after the opening tag and replaces the raw body.
 * Workflow XML for documents and URLs goes just before the closing tag. The body comes from the
 * wrapped translator if one is set, otherwise from the content's stream or file read as UTF-8.
 */
package com.obvavik.flint;

import com.obvavik.utils.WrappingReader;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import org.obvavik.flint.IndexException;
import org.obvavik.flint.api.Content;
import org.obvavik.flint.api.ContentTranslator;

/**
 * A translator of different content types for the ObvaVik application
 * 
 * <p>IMPORTANT: this assumes that the input stream of the content is UTF-8 encoded.
 */
public final class PSTranslatorWrapper implements ContentTranslator {
  
  /**
   * The mime-type encoded in this content.
   */
  private final String _mediatype;

  /**
   * The wrapped translator.
   */
  private final ContentTranslator _translator;
  
  /**
   * Without a wrapped translator the raw source is inserted as is, so this form suits content that
   * is already XML, such as the comment, task and url types the factory registers.
   */
  public PSTranslatorWrapper(String mediatype) {
    this(mediatype, null);
  }
  
  public PSTranslatorWrapper(String mediatype, ContentTranslator translator) {
    _mediatype = mediatype;
    _translator = translator;
  }

  @Override
  public Reader translate(Content content) throws IndexException {
    // For example, "application/vnd.obvavik.url+xml" gives the opening tag <index-data
    // mediatype="application/vnd.obvavik.url+xml">.
    String before = new StringBuilder("<index-data mediatype=\"")
        .append(_mediatype)
        .append("\">")
        .toString();
    String after = new StringBuilder("</index-data>")
        .toString();
    // Content is deleted, translate delete rule
    if (content.isDeleted()) {
      return new StringReader(before+"<deleted/>"+after);
    } else {
      // Index PSML version of the document
      boolean loadContent = true;
      
      if (content instanceof DocumentContent) {
        DocumentContent docContent = (DocumentContent)content;
        String uri = docContent.getURIAsPSML();
        if (uri != null) {
          before += uri;
          // The PSML stands in for the body, so the file is not read; a wrapped translator still
          // runs if one is set.
          loadContent = false;
        }
        String workflow = docContent.getWorkflowXML();
        if (workflow != null)
          after = workflow+after;
        
      } else if (content instanceof URLContent) {
        URLContent urlContent = (URLContent)content;
        String workflow = urlContent.getWorkflowXML();
        if (workflow != null)
          after = workflow+after;
      }
      // Else assume content is already in XML

      try {
        Reader reader;
        if (this._translator != null) {
          reader = this._translator.translate(content);
        } else if (loadContent) {
          InputStream in = content.getSource();
          if (in != null) {
            reader = new InputStreamReader(in, StandardCharsets.UTF_8);
          } else {
            reader = new InputStreamReader(new FileInputStream(content.getFile()), StandardCharsets.UTF_8);
          }
        } else {
          reader = null;
        }
        return new WrappingReader(reader, before, after);
      } catch (IOException ex) {
        // A file that cannot be opened or a failing wrapped translator is reported as an
        // IndexException.
        throw new IndexException("Failed to read content", ex);
      }
    }
  }

}
