package com.obvavik.resource;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A servlet for testing.
 *
 * <h2>URL</h2>
 * <p>The servlet can be called using GET or POST.
 */
public final class EchoServlet extends HttpServlet {

  /**
   * Serialization version.
   */
  private static final long serialVersionUID = 4005201736374968910L;

  /**
   * Logging.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(EchoServlet.class);

  /*
   * -------------- Servlet specific methods ---------------
   */

  /**
   * Forward the call to the main echo method.
   */
  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    echo(req, res);
  }
  
  /**
   * Forward the call to the main echo method.
   */
  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    echo(req, res);
  }
  
  /**
   * Uses the following parameters:
   * 
   * <ul>
   *   <li>status : return an HTTP status code;
   *   <li>error  : return an HTTP error code;
   *   <li>exception: the class of the exception to throw;
   *   <li>message: the message used;
   *   <li>content-type: the content type of the response (defaults to text/xml);
   *   <li>malformedxml: "true" to return malformed XML.
   * </ul>
   */
  public void echo(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {

    String message = req.getParameter("message");
    
    int status = toHttpCode(req.getParameter("status"));
    if (status != -1) {
      res.setStatus(status);
    }
    
    // check that we don't have to send an error
    int code = toHttpCode(req.getParameter("error"));
    if (code >= 399) {
      res.sendError(code, message);
      return;
    }
    
    // check that the param provides the name of an exception
    Exception ex = toException(req.getParameter("exception"), message);
    if (ex != null) {
      if (ex instanceof RuntimeException)
        throw (RuntimeException)ex;
      if (ex instanceof ServletException)
        throw (ServletException)ex;
      if (ex instanceof IOException)
        throw (IOException)ex;
      else
        throw new ServletException(ex);
    }
    
    String contenttype = req.getParameter("content-type");
    if(contenttype != null && !"".equals(contenttype)) {
      res.setContentType(contenttype);
    } else {
      res.setContentType("text/xml");
    }
    
    boolean malformedxml = "true".equals(req.getParameter("malformedxml"));
    PrintWriter out = res.getWriter();
    out.append(malformedxml? "<echo>" : "<echo/>");
    out.close();
  }

  // Helpers
  // -------------------------------------------------------------------------

  /**
   * Convert the string parameter to an exception instance
   */
  private Exception toException(String exClass, String message) {
    if (exClass == null || "".equals(exClass))
      return null;
    
    try {
      Class<?> clazz = Class.forName(exClass, false, EchoServlet.class.getClassLoader());
      Class<? extends Exception> x = clazz.asSubclass(Exception.class);
      if (message != null)
        return x.getConstructor(String.class).newInstance(message);
      else
        return x.newInstance();
    } catch (Exception ex) {
      LOGGER.warn("Unable to produce the requested exception", ex);
      return null;
    }
  }

  /**
   * Convert the string parameter to an HTTP code, -1 if missing or invalid
   */
  private int toHttpCode(String code) {
    if (code == null || "".equals(code))
      return -1;
    
    try {
      int x = Integer.parseInt(code);
      if (x < 100 || x >= 600) {
        // out of range
        LOGGER.warn("Requested HTTP code out of range");
        return -1;
      } else
        return x;
    } catch (NumberFormatException ex) {
      LOGGER.warn("Unable to produce the requested HTTP code", ex);
      return -1;
    }
  }

}
