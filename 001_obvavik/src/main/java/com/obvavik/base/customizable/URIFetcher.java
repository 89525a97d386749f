package com.obvavik.base.customizable;

import com.obvavik.base.document.URIException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * The contract for thread-safe remote data fetchers.
 * 
 * Remote data fetchers acts as agents to facilitate the transfer of data
 * without draining threads. Instances of this class should therefore be run
 * asynchronously to prevent blocking.
 * 
 */
public interface URIFetcher {

  /**
   * This method is not thread-safe and should only be called by the thread
   * processing the document.
   * 
   * This method should catch all exceptions, and therefore set the status
   * and statusMessage to ERROR. It should also set the Content-Type.
   * 
   * @throws URIException a fatal error occurs.
   */
  void getDocument() throws URIException;

  /**
   * This method is thread safe to allow a "monitoring" thread to call it
   * while the thread dedicated to the object runs it.
   * 
   * @return the latest known status of the connection.
   */
   URIFetcherStatus getStatus();

  /**
   * This method is thread safe to allow a "monitoring" thread to call it
   * while the thread dedicated to the object runs it.
   * 
   * @return the latest known status message.
   */
   String getStatusMessage();

  /**
   * @return the content type of the document retrieved.
   * 
   */
   String getContentType();

  /**
   * @return the content length of the document retrieved.
   */
   long getContentLength();

  /**
   * @return the last modified time in milliseconds of the document
   * retrieved.
   */
   long getLastModified();

  /**
   * @return the character encoding of the document retrieved.
   */
   String getCharacterEncoding();

  /**
   * 
   * @return the URI of the Document.
   */
   String getURIString();

  /**
   * @return the InputStream of the content retrieved.
   * @throws IOException if an I/O error occurs.
   */
   InputStream getContent() throws IOException;

  /**
   * @return the File object with the content retrieved.
   */
   File getFile();

  /**
   * It is expected that this method will not be called until all the document
   * is fetched.
   * 
   * @return the title of the document
   */
   String getDocumentTitle();

  /**
   * @throws IOException if an I/O error occurs.
   */
   void close() throws IOException;

  /**
   * This method returns whether the data should be cached locally.
   * 
   * @return true if the data should be cached locally.
   */
   boolean getCachedAccess();

  /**
   * Return user name to use to access the URI.
   * @return Username to access this fetcher's URI.
   */
   String getUsername();

  /**
   * Return password set for this fetcher's URI.
   * @return Password to access this fetcher's URI.
   */
   String getPassword();

  /**
   * Return XLink ID if XLink is being fetched.
   * @return Id of XLink being fetched
   */
   Long getXLinkId();

}
