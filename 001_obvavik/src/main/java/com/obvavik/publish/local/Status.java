/*
 * Reports the progress of publish processes as XML. It reads the repeated ps-processId request
 * parameter, asks the PublishManager singleton for their buffered messages through peek, and
 * copies each buffer inside a status element. Any exception is written as an error element with a
 * title, message and stack trace instead of being thrown.
 */
package com.obvavik.publish.local;

import com.obvavik.publish.PublishManager;
import org.obvavik.xmlwriter.XMLWriter;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.weborganic.berlioz.BerliozException;
import org.weborganic.berlioz.content.ContentGenerator;
import org.weborganic.berlioz.content.ContentRequest;

public final class Status implements ContentGenerator {


  /**
   * Writes the current status messages of the requested publish processes (all when none are given).
   */
  public void process(ContentRequest req, XMLWriter xml) throws BerliozException, IOException {
    try {
      // Get the required IDS from the parameters
      String[] processIDs = req.getParameterValues("ps-processId");
      // An absent parameter and an empty array both become null, so peek receives one form for the
      // no-IDs case.
      List<String> ids = processIDs == null || processIDs.length == 0? null : Arrays.asList(processIDs);
      
      // Get the status messages for the processIDs
      Map<String, StringBuffer> msgs = PublishManager.getInstance().peek(ids);  
      xml.openElement("status", true);
      for (String key : msgs.keySet()) {
        // Each buffer goes through writeXML rather than as text, so its contents are emitted as
        // markup and must already be well-formed XML.
        xml.writeXML(msgs.get(key).toString());
      }
      xml.closeElement();
    } catch (Exception e) {
      xml.openElement("error");
        xml.element("title", "Unknown Error");
        // When getMessage is null, for example on a bare NullPointerException, the exception's
        // class name is shown instead.
        xml.element("message", "An error occurred when checking status: "+(e.getMessage() == null? e.getClass().getName() : e.getMessage()));
        StringWriter st = new StringWriter();
        e.printStackTrace(new PrintWriter(st));
        xml.element("stacktrace", st.toString());
      xml.closeElement();
    }
  }

}
