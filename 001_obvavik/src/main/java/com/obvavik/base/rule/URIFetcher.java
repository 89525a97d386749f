package com.obvavik.base.rule;

import com.obvavik.base.document.URIException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Fetches the content of a document.
 */
public interface URIFetcher {

  /**
   * Fetches the document; failures set the status and message.
   *
   * @throws URIException If a fatal error occurs
   */
  void getDocument() throws URIException;

  /** @return the latest status. */
  URIFetcherStatus getStatus();

  /** @return the latest status message. */
  String getStatusMessage();

  /** @return the content type of the document. */
  String getContentType();

  /** @return the content length of the document. */
  long getContentLength();

  /** @return the file holding the content, <code>null</code> if none. */
  File getFile();

  /**
   * @return the content.
   * @throws IOException If it cannot be read
   */
  InputStream getContent() throws IOException;

  /**
   * Releases what the fetcher holds.
   *
   * @throws IOException If an I/O error occurs
   */
  void close() throws IOException;

}
