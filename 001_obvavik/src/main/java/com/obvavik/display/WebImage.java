package com.obvavik.display;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * An image that can be written to an HTTP response.
 */
public interface WebImage {

  /**
   * Writes the image, or "not modified" when the request's conditional headers match.
   *
   * @param req The HTTP request.
   * @param res The HTTP response.
   * @throws IOException If the image cannot be written.
   */
  void write(HttpServletRequest req, HttpServletResponse res) throws IOException;

  /**
   * Writes the image.
   *
   * @param res The HTTP response.
   * @throws IOException If the image cannot be written.
   */
  void write(HttpServletResponse res) throws IOException;

  /**
   * @return the time the image was last modified, in milliseconds.
   */
  long getLastModified();

}
