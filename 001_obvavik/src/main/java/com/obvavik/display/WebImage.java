package com.obvavik.display;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * An image kept in memory (or a cache) that can be sent as a response.
 */
public interface WebImage {

  /**
   * @return when the image was last modified (epoch ms).
   */
  long getLastModified();

  /**
   * Sends the image, or "304 Not Modified" when the request's conditional headers allow it.
   *
   * @param req the request
   * @param res the response
   * @throws IOException if it cannot be written
   */
  void write(HttpServletRequest req, HttpServletResponse res) throws IOException;

  /**
   * Sends the image.
   *
   * @param res the response
   * @throws IOException if it cannot be written
   */
  void write(HttpServletResponse res) throws IOException;

}
