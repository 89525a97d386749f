package com.obvavik.action.legacy;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * A class with static common methods used by the different batch action
 * classes.
 *
 * <p>At the moment, it has only functionality to create a generic xml error to
 * be returned by the BatchActionServer.</p>
 */
public final class ActionUtils {

  /**
   * To prevent this class from being instantiated.
   */
  private ActionUtils() {
  }

  /**
   * Stores in the XML building an error containing a message and the
   * corresponding stack trace from the exception specified.
   *
   * <p>Log messages should be dealt with appropriately after a call to this method.</p>
   *
   * @param xml     the XML writer to create the results.
   * @param message a message describing what went wrong.
   * @param ex      an exception including the stack trace of what went wrong.
   *
   * @throws IOException should an error occur while writing to the XML.
   */
  public static void xmlError(XMLWriter xml, String message, Throwable ex) throws IOException {
    // A literal null third argument would match both this and the (title, message) overload, so
    // callers need a cast to pick one.
    xmlError(xml, null, message, ex);
  }

  /**
   * Stores in the XML building an error containing a message and the
   * corresponding stack trace from the exception specified.
   *
   * <p>Log messages should be dealt with appropriately after a call to this method.</p>
   *
   * @param xml     the XML writer to create the results.
   * @param message a message describing what went wrong.
   * @param title   the title of the error message.
   *
   * @throws IOException should an error occur while writing to the XML.
   */
  public static void xmlError(XMLWriter xml, String title, String message) throws IOException {
    // The argument order differs: here the title comes before the message, while the throwable
    // overload takes the message first.
    xmlError(xml, title, message, null);
  }

  /**
   * Stores in the XML building an error containing a message and the
   * corresponding stack trace from the exception specified.
   *
   * <p>Log messages should be dealt with appropriately after a call to this method.</p>
   *
   * @param xml     the XML writer to create the results.
   * @param title   the title of the error message.
   * @param message a message describing what went wrong.
   * @param e       an throwable including the stack trace of what went wrong.
   *
   * @throws IOException should an error occur while writing to the XML.
   */
  public static void xmlError(XMLWriter xml, String title, String message, Throwable e) throws IOException {
    xml.element("status", "error");
    // The title element is omitted when null, so its absence means no title was given.
    if (title != null)
      xml.element("title", title);
    xml.element("message", message);
    if (e != null) {
      // The full stack trace, including any causes, is written as element text.
      StringWriter sw = new StringWriter();
      e.printStackTrace(new PrintWriter(sw));
      xml.element("stacktrace", sw.toString());
    }
  }

}
