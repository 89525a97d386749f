/*
 * Reports the progress of the publishing process named by the processid parameter by wrapping the
 * PublishManager's progress message in a check element.
 */
package com.obvavik.publish.local;

import com.obvavik.publish.PublishManager;
import com.obvavik.publish.utils.GeneratorUtils;
import org.obvavik.xmlwriter.XMLWriter;

import java.io.IOException;

import org.weborganic.berlioz.BerliozException;
import org.weborganic.berlioz.content.ContentGenerator;
import org.weborganic.berlioz.content.ContentRequest;

/**
 * A generator to check the current status of the progress. 
 * 
 */
public final class Check implements ContentGenerator {

  @Override
  public void process(ContentRequest req, XMLWriter xml) throws BerliozException, IOException {
    try {
      // Get the process ID
      String processID = req.getParameter("processid");      
      xml.openElement("check");
      // The progress message's string form is written as raw XML, not as escaped text. Any
      // exception becomes an error, and the exception class name stands in when there is no
      // message.
      xml.writeXML(PublishManager.getInstance().getProgressMessage(processID, true).toString());
      xml.closeElement();
    } catch (Exception e) {
      GeneratorUtils.sendError("Unknown Error", 
          "An error occurred: "+(e.getMessage() == null ? e.getClass().getName() : e.getMessage()), e, xml);
    }
  }

}
