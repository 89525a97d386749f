package com.obvavik.publish.utils;

import org.obvavik.xmlwriter.XMLWriter;
import com.obvavik.common.io.KitFactory;
import com.obvavik.common.io.KitResources;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.weborganic.berlioz.GlobalSettings;

/**
 * A set of common utils for the services.
 *
 */
public final class GeneratorUtils {

  /**
   * Avoid creating object of this class.
   */
  private GeneratorUtils() {
    // nothing to do here!
  }

  /**
   * Write the XML description of an error without a stack trace.
   * <pre>
   * &lt;error>
   *   &lt;title>{@code <title>}&lt;/title>
   *   &lt;message>{@code <message>}&lt;/message>
   * &lt;/error>
   * </pre>
   * @param title The title of the error
   * @param message The message of the error
   * @param xml The XML writer to use  
   * @throws IOException if an error occurred while writing to the XML writer 
   */
  public static void sendError(String title, String message, XMLWriter xml) throws IOException {
    sendError(title, message, null, xml);
  }

  /**
   * Write the XML description of an error.
   * <pre>
   * &lt;error>
   *   &lt;title>{@code <title>}&lt;/title>
   *   &lt;message>{@code <message>}&lt;/message>
   *   &lt;stacktrace>{@code <stacktrace>}&lt;/stacktrace>
   * &lt;/error>
   * </pre>
   * 
   * @param title The title of the error
   * @param message The message of the error
   * @param e the exception that happened
   * @param xml The XML writer to use 
   * @throws IOException if an error occurred while writing to the XML writer 
   */
  public static void sendError(String title, String message, Exception e, XMLWriter xml) throws IOException {
    // The error element is always opened and closed. Title and message are omitted when null.
    xml.openElement("error");
    if (title != null) {
      xml.element("title", title);
    }
    if (message != null) {
      xml.element("message", message);
    }

    if (e != null) {
      StringWriter st = new StringWriter();
      e.printStackTrace(new PrintWriter(st));
      xml.element("stacktrace", st.toString());
    }
    xml.closeElement();
  }

  /**
   * Get an absolute path
   * @param path The path
   * @return the parsed path. null if the path goes before the folder (".../../")
   */
  public static String parsePath(String path) {

    // Backslashes are normalised first, so Windows separators are collapsed by the loop too.
    path = path.replace('\\', '/');

    // Only a leading ".." is rejected here. Later ".." segments are folded into the path by the
    // loop below.
    if (path.startsWith(".."))
      return null;

    // Each "/.." removes the segment before it. "a/b/../c" becomes "a/c", and "a/../c" becomes
    // "/c", because nothing precedes "a".
    int doubledot = path.indexOf("/..");
    while (doubledot != -1){
      String before = path.substring(0, doubledot);
      if (before.indexOf('/') == -1) {
        before = "";
      } else {
        before = before.substring(0, before.lastIndexOf('/'));
      }

      path = before + path.substring(doubledot + 3);
      doubledot = path.indexOf("/..");
    }

    return path;

  }

  /**
   * Returns the file corresponding to a publishing script, based on the current kit and format.
   * @param script  The name or path of the script file  
   * @param format  The requested format 
   * @param owner   The requested owner 
   * @return The file to use
   */
  public static File getPublishScript(String script, String format, String owner) {

    // no publish script, nothing to do!
    if (script == null || script.indexOf("..") != -1)
      return null;

    // If the user has provided a fixed folder path for the publisher
    String pubFolder = GlobalSettings.get("publisher.folder");
    if (pubFolder != null) {

      // publisher.folder is resolved against the parent of the repository. A file found there
      // takes priority over the kit.
      File scriptFile = new File(new File(GlobalSettings.getRepository().getParent(), pubFolder), script);

      if (scriptFile != null && scriptFile.exists() && scriptFile.isFile()) {
        return scriptFile;
      }
    }

    // A null owner uses the "default" kit.
    if (owner == null) {
      owner = "default";
    }

    // try to get a .format version for this file
    KitResources resources = new KitResources(KitFactory.getKit(owner), GlobalSettings.getRepository().getParentFile());

    if (script.startsWith("/")) {
      script = script.substring(1);
    }

    // Paths are made relative to the Publish folder. Both "/x.xml" and "x.xml" become
    // "Publish/x.xml".
    if (!script.startsWith("Publish")) {
      script = "Publish/" + script;
    }

    // A format-specific version is tried first, and the generic file is the fallback.
    File scriptFile = resources.findFile(script, format);
    if (scriptFile == null) {
      scriptFile = resources.findFile(script, null);
    }
    return scriptFile;
  }

}
