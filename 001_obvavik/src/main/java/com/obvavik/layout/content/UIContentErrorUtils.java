package com.obvavik.layout.content;

import com.obvavik.base.generator.ErrorID;
import com.obvavik.base.generator.FrameworkErrorID;
import com.obvavik.common.xml.XMLUtils;
import com.obvavik.db.DatabaseException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Writes the XML of an error that occurred while fetching a content, in place of that content.
 *
 * <pre>{@code <error http-status="..." [error-id="..."]><message>...</message>[<exception class="..."/>]</error>}</pre>
 */
public final class UIContentErrorUtils {

  private UIContentErrorUtils() {
  }

  /**
   * @param status  The HTTP status of the error.
   * @param message The error message.
   * @param xml     Where the error XML is appended.
   */
  public static void handle(int status, String message, StringBuilder xml) {
    toXML(status, null, message, null, xml);
  }

  /**
   * @param status  The HTTP status of the error.
   * @param error   The error ID.
   * @param message The error message.
   * @param xml     Where the error XML is appended.
   */
  public static void handle(int status, ErrorID error, String message, StringBuilder xml) {
    toXML(status, error, message, null, xml);
  }

  /**
   * @param ex  The database exception that occurred.
   * @param xml Where the error XML is appended.
   */
  public static void handle(DatabaseException ex, StringBuilder xml) {
    handle(ex, FrameworkErrorID.DATABASE_ERROR, xml);
  }

  /**
   * @param ex    The exception that occurred.
   * @param error The error ID.
   * @param xml   Where the error XML is appended.
   */
  public static void handle(Exception ex, ErrorID error, StringBuilder xml) {
    toXML(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, error, ex.getMessage(), ex, xml);
  }

  /**
   * @param req       The request of the servlet that failed.
   * @param status    The HTTP status of the error.
   * @param message   The error message.
   * @param exception The exception, if any.
   * @param xml       Where the error XML is appended.
   */
  public static void handle(HttpServletRequest req, int status, String message, Throwable exception, StringBuilder xml) {
    // A servlet that failed without setting an error status still reports an error
    int code = status < HttpServletResponse.SC_BAD_REQUEST ? HttpServletResponse.SC_INTERNAL_SERVER_ERROR : status;
    toXML(code, null, message, exception, xml);
  }

  private static void toXML(int status, ErrorID error, String message, Throwable ex, StringBuilder xml) {
    xml.append("<error http-status=\"").append(status).append('"');
    if (error != null) {
      xml.append(" error-id=\"").append(error.id()).append('"');
    }
    xml.append('>');
    String m = message != null ? message : error != null ? error.message() : null;
    if (m != null) {
      xml.append("<message>").append(XMLUtils.escapeText(m)).append("</message>");
    }
    if (ex != null) {
      xml.append("<exception class=\"").append(ex.getClass().getName()).append("\"/>");
    }
    xml.append("</error>");
  }

}
