package com.obvavik.url;

import java.io.IOException;
import java.io.Serializable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A favicon served by the {@link FaviconServlet}, with its validators (last modified, ETag).
 */
abstract class FaviconImage implements Serializable {

  private static final long serialVersionUID = 20210201L;

  /** How long browsers keep the image, in seconds (one week). */
  private static final int MAX_AGE = 7 * 24 * 3600;

  private final long _lastModified;

  private final String _etag;

  /**
   * @param lastModified when the image was last modified (epoch ms)
   * @param etag         the entity tag, quoted
   */
  protected FaviconImage(long lastModified, String etag) {
    this._lastModified = lastModified;
    this._etag = etag;
  }

  /**
   * @return when the image was last modified (epoch ms).
   */
  public long getLastModified() {
    return this._lastModified;
  }

  /**
   * Sends "304 Not Modified" when the request's <code>If-None-Match</code> names this image (or,
   * without it, <code>If-Modified-Since</code> is not older than it), else the image.
   *
   * @param req the request
   * @param res the response
   * @throws IOException if it cannot be written
   */
  public void write(HttpServletRequest req, HttpServletResponse res) throws IOException {
    String match = req.getHeader("If-None-Match");
    boolean notModified;
    if (match != null) {
      notModified = match.contains(this._etag) || "*".equals(match.trim());
    } else {
      long since = -1;
      try {
        since = req.getDateHeader("If-Modified-Since");
      } catch (IllegalArgumentException ex) {
        // not a date: send the image
      }
      notModified = since != -1 && this._lastModified > 0 && this._lastModified / 1000 <= since / 1000;
    }
    if (notModified) {
      writeCommonHeaders(res);
      res.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
    } else {
      write(res);
    }
  }

  /**
   * Sends the image.
   *
   * @param res the response
   * @throws IOException if it cannot be written
   */
  public abstract void write(HttpServletResponse res) throws IOException;

  /**
   * Sets the headers every answer carries: the ETag and how long to keep the image.
   *
   * @param res the response
   */
  protected void writeCommonHeaders(HttpServletResponse res) {
    res.setHeader("ETag", this._etag);
    res.setHeader("Cache-Control", "max-age=" + MAX_AGE);
  }

}
