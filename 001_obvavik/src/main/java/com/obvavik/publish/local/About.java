/*
 * Writes an about element holding the package implementation version and one library element for
 * each file in the repository's lib folder whose name has the form name-version.extension. Any
 * exception while building this output becomes an error element with a message and a stack trace,
 * and is not thrown on.
 */
package com.obvavik.publish.local;

import org.obvavik.xmlwriter.XMLWriter;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.weborganic.berlioz.BerliozException;
import org.weborganic.berlioz.GlobalSettings;
import org.weborganic.berlioz.content.ContentGenerator;
import org.weborganic.berlioz.content.ContentRequest;

/**
 * Reports the build number and the libraries of the publishing services. 
 *
 */
public final class About implements ContentGenerator {

  /**
   * Pattern used to correctly parse the library name and version number. 
   * ($1,$2,$3=>$library,$version,$extension)
   */
  private static final Pattern LIBRARY_PATTERN = Pattern.compile("^(.*)-(.*)\\.(.*?)$");
  
  /**
   * The build number.
   */
  private static String BUILD_NUMBER = Package.getPackage("com.obvavik.publish."+"remote").getImplementationVersion();
  
  /**
   * Process the About request.
   */
  @Override
  public void process(ContentRequest req, XMLWriter xml) throws BerliozException, IOException {
    try {
      xml.openElement("about");
      xml.element("buildnumber", BUILD_NUMBER);
      xml.openElement("libraries");
      // Only file names that match the whole pattern are listed, so each later matcher.find
      // succeeds. For example, commons-io-2.4.jar gives name commons-io, version 2.4 and extension
      // jar, because the greedy groups split at the last hyphen and the last dot.
      File lib = new File(GlobalSettings.getRepository(), "lib");
      String[] libraries = lib.list(new FilenameFilter() {
        @Override
        public boolean accept(File dir, String name) {
          return name.matches(LIBRARY_PATTERN.pattern());
        }
      });
      // list returns null when lib is missing or cannot be read, and then the libraries element
      // stays empty.
      if (libraries != null) {
        for (String library : libraries) {
          Matcher matcher = LIBRARY_PATTERN.matcher(library);
          matcher.find();
          xml.openElement("library");
          xml.attribute("version", matcher.group(2));
          xml.attribute("extension", matcher.group(3));
          xml.writeText(matcher.group(1));
          xml.closeElement();
        }
      }
      xml.closeElement();
      xml.closeElement();
    } catch (Exception e) {
      xml.openElement("error");
      xml.element("title", "Unknown Error");
      xml.element("message", "An error occurred when checking status: "+(e.getMessage() == null? e.getClass().getName() : e.getMessage()));
      StringWriter st = new StringWriter();
      e.printStackTrace(new PrintWriter(st));
      xml.element("stacktrace",st.toString());
      xml.closeElement();
    }
  }

}
