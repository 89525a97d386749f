/*
 * Lists, as project elements under a projects element, the names of the non-empty sub-folders of
 * the repository's template folder, leaving out default.
 */
package com.obvavik.publish.local;

import org.obvavik.xmlwriter.XMLWriter;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

import org.weborganic.berlioz.BerliozException;
import org.weborganic.berlioz.GlobalSettings;
import org.weborganic.berlioz.content.ContentGenerator;
import org.weborganic.berlioz.content.ContentRequest;

/**
 * A page to load all projects.
 * 
 */
public final class Projects implements ContentGenerator {

  @Override
  public void process(ContentRequest req, XMLWriter xml) throws BerliozException, IOException {
    // Find names
    File template = new File(GlobalSettings.getRepository(), "template");
    // listFiles returns null when the template folder is missing or cannot be read, which gives an
    // empty projects element. The filter skips folders whose listing fails or is empty.
    File[] projects = template.listFiles(new FileFilter() {
      @Override
      public boolean accept(File dir) {
        if (dir.exists() && dir.isDirectory()) {
          if (dir.list() != null && dir.list().length != 0) {
            if (!"default".equals(dir.getName())) return true;
          }
        }
        return false;
      }
    });
    
    xml.openElement("projects", true);
    if (projects != null) {
      for (File project : projects) {
        xml.openElement("project", true);
        xml.attribute("name", project.getName());
        xml.closeElement();
      }
    }
    xml.closeElement();
  }

}
