package com.obvavik.publish.utils;

import com.obvavik.publish.exceptions.AlreadyRunningException;
import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Map;

/**
 * Utilities to write XML responses for publishing processes.
 *
 */
public final class ServletUtils {

  /**
   * Util class.
   */
  private ServletUtils() {
    // nothing
  }
  
  /**
   * Write the XML description of an error.
   * @param processid the ID of the process
   * @param error the error
   * @param msg the message
   * @param properties the properties for convert
   * @param out where to write
   * @throws IOException when the writing of the file fails.
   */
  public static void writeError(String processid, String error, String msg, Map<String, String> properties, Writer out) throws IOException {
    // This writes the same error document without a stacktrace element.
    writeError(processid, error, msg, properties, null, out);
  }

  /**
   * Write the XML description of an error.
   * @param processid the ID of the process
   * @param error the error
   * @param msg the message
   * @param properties the properties for convert
   * @param t the throwable
   * @param out where to write
   * @throws IOException when the writing of the file fails.
   */
  public static void writeError(String processid, String error, String msg, Map<String, String> properties, Throwable t, Writer out) throws IOException {
    XMLWriter xml = new XMLWriterImpl(out);

    xml.openElement("root", true);
    xml.openElement("publish", true);
    xml.attribute("id", processid);
    xml.element("title", error);

    xml.openElement("parameters");
    // Every property value must be non-null, because toString() is called on it. The keys become
    // element names, so they must be valid XML names.
    for (String prop : properties.keySet()) {
      xml.element(prop, properties.get(prop).toString());
    }
    xml.closeElement();

    xml.element("status", "error");
    xml.openElement("message");
    xml.attribute("type", "error");
    // The message is written as text content, and the writer takes care of escaping.
    xml.writeText(msg);
    xml.closeElement();

    if (t != null) {
      StringWriter stacktrace = new StringWriter();
      t.printStackTrace(new PrintWriter(stacktrace));
      xml.element("stacktrace", stacktrace.toString());
      stacktrace.close();
    }
    // This closes publish, and the next close ends root.
    xml.closeElement();

    xml.closeElement();

  }


  /**
   * Prepares an error XML message to say that a publishing action is already running.
   * @param processid the ID of the process
   * @param ex The exception.
   * @param properties the properties for convert
   * @param out where to write
   * @throws IOException when the writing of the file fails.
   */
  public static void alreadyRunning(String processid, AlreadyRunningException ex, Map<String, String> properties, Writer out) throws IOException {
    XMLWriter xml = new XMLWriterImpl(out);

    xml.openElement("root", true);
    xml.openElement("publish", true);
    xml.attribute("id", processid);
    xml.element("title", "Publishing Already Running");

    xml.openElement("parameters");
    for (String prop : properties.keySet()) {
      xml.element(prop, properties.get(prop).toString());
    }
    xml.closeElement();

    // The status is "complete" rather than "error". The clash is reported by the two messages
    // below.
    xml.element("status", "complete");

    xml.openElement("message");
    xml.attribute("type", "info");
      // These are the details of the job that is already running, taken from the exception.
      xml.openElement("other-job");
      xml.attribute("id", ex.getJobID());
      xml.attribute("status", ex.getStatus());
      xml.attribute("message", ex.getMessage());
      xml.closeElement();
    xml.closeElement();

    xml.openElement("message");
    xml.attribute("type", "error");
    xml.writeText("A publishing action is already running on this object, please try again in a few minutes.");
    xml.closeElement();

    xml.closeElement();
    xml.closeElement();
  }
}
