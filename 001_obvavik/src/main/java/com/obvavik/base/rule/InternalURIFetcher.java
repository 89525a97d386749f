/*
 * Serves a document of this server by mapping its address to a file under the web application's
 * context path. getDocument must run first: it resolves the URL path to a real file and sets the
 * status to SUCCESS, NOT_FOUND or ERROR, with a message on failure. The content type, length, file
 * and stream calls all read the file it stores.
 */
package com.obvavik.base.rule;

import com.obvavik.common.properties.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Fetches a document held by this server: its file under the web application.
 */
public final class InternalURIFetcher implements URIFetcher {

  private final String uri;

  private final Long xlinkId;

  /**
   * Stays UNDEFINED until getDocument runs.
   */
  private URIFetcherStatus status = URIFetcherStatus.UNDEFINED;

  private String message;

  private File file;

  private InputStream in;

  /**
   * @param uri     The address of the document
   * @param xlinkId The ID of the XLink the document is fetched for, may be <code>null</code>
   */
  public InternalURIFetcher(String uri, Long xlinkId) {
    this.uri = uri;
    this.xlinkId = xlinkId;
  }

  @Override
  public void getDocument() {
    try {
      String path = new URL(this.uri).getPath();
      File f = new File(URIRule.getRealPath(Settings.getContextPath(), path));
      // A directory fails this test too, so a folder address ends as NOT_FOUND.
      if (f.isFile()) {
        this.file = f;
        this.status = URIFetcherStatus.SUCCESS;
      } else {
        this.status = URIFetcherStatus.NOT_FOUND;
        this.message = "No file for " + this.uri;
      }
    } catch (MalformedURLException ex) {
      this.status = URIFetcherStatus.ERROR;
      this.message = "Invalid URI " + this.uri + ": " + ex.getMessage();
    }
  }

  @Override
  public URIFetcherStatus getStatus() {
    return this.status;
  }

  @Override
  public String getStatusMessage() {
    return this.message;
  }

  @Override
  public String getContentType() {
    String type = this.file != null ? URLConnection.guessContentTypeFromName(this.file.getName()) : null;
    // Unknown extensions, or no fetched file, give the generic binary type.
    return type != null ? type : "application/octet-stream";
  }

  @Override
  public long getContentLength() {
    return this.file != null ? this.file.length() : -1;
  }

  @Override
  public File getFile() {
    return this.file;
  }

  @Override
  public InputStream getContent() throws IOException {
    if (this.file == null) throw new IOException("Document not fetched: " + this.uri + " (XLink " + this.xlinkId + ")");
    // Each call opens a new stream and replaces the stored one, so close releases only the latest.
    this.in = new FileInputStream(this.file);
    return this.in;
  }

  @Override
  public void close() throws IOException {
    if (this.in != null) this.in.close();
    // Cleared so a second close does nothing.
    this.in = null;
  }

}
