/*
 * Lists the backup copies of a resource. The kit is resolved from "location", KitHistory returns
 * the backup files for that location, and each file is written inside a "history" element. The
 * output paths are relative to the repository's parent directory.
 */
package com.obvavik.publish.resources;

import org.obvavik.xmlwriter.XMLWriter;
import com.obvavik.common.io.Kit;
import com.obvavik.common.io.KitFactory;
import com.obvavik.common.io.KitHistory;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.weborganic.berlioz.BerliozException;
import org.weborganic.berlioz.GlobalSettings;
import org.weborganic.berlioz.content.ContentGenerator;
import org.weborganic.berlioz.content.ContentRequest;

/**
 * Lists the backup history of a resource.
 */
public final class GetHistory implements ContentGenerator {

  @Override
  public void process(ContentRequest req, XMLWriter xml) throws BerliozException, IOException {
    File webapp = GlobalSettings.getRepository().getParentFile();
    // get location
    String location = req.getParameter("location");
    Kit kit = KitFactory.forLocation(location);

    // Initialise the Kit
    KitHistory history = new KitHistory(kit, webapp);

    // Generate the output
    List<File> files = history.getHistory(location);
    xml.openElement("history");
    // An empty history list yields an empty "history" element.
    for (File f : files) {
      ResourcesUtils.fileToXML(webapp, f, xml, 0, false, null);
    }
    xml.closeElement();
  }
}
