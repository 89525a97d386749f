/*
 * Cancels the publishing process named by the processid parameter through the shared
 * PublishManager, and answers with an empty cancelled element.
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
 * A generator to cancel the process. 
 * 
 */
public final class Cancel implements ContentGenerator {

  @Override
  public void process(ContentRequest req, XMLWriter xml) throws BerliozException, IOException {
    try {
      // Get the process ID
      String processID = req.getParameter("processid");      
      PublishManager.getInstance().cancel(processID);
      xml.emptyElement("cancelled");
    } catch (Exception ex) {
      // Any exception from the cancel call, including one caused by a missing processid, becomes
      // an error element; when the exception has no message, its class name is used.
      String message = ex.getMessage() == null ? ex.getClass().getName() : ex.getMessage();
      GeneratorUtils.sendError("Unknown Error", 
          "An error occurred: "+message, ex, xml);
    }
  }
  
}
