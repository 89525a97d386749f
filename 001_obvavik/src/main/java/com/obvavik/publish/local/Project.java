/*
 * Lists the resource files of one template project as XML, grouped by zone. process checks the
 * project parameter against the repository's template folder and builds KitResources for the
 * project's kit. It then writes the template zone and, for every project other than default, the
 * dropbox zone, each through ResourcesUtils.fileToXML.
 */
package com.obvavik.publish.local;

import com.obvavik.publish.resources.ResourcesUtils;
import com.obvavik.publish.utils.DeveloperZone;
import com.obvavik.publish.utils.GeneratorUtils;
import org.obvavik.xmlwriter.XMLWriter;
import com.obvavik.common.io.Kit;
import com.obvavik.common.io.KitFactory;
import com.obvavik.common.io.KitResources;

import java.io.File;
import java.io.IOException;

import org.weborganic.berlioz.BerliozException;
import org.weborganic.berlioz.GlobalSettings;
import org.weborganic.berlioz.content.ContentGenerator;
import org.weborganic.berlioz.content.ContentRequest;

/**
 * This page reports all files from a project
 * 
 */
public final class Project implements ContentGenerator {

  @Override
  public void process(ContentRequest req, XMLWriter xml) throws BerliozException, IOException {
    // Get the project from the request
    String project = req.getParameter("project");
    if (project == null) {
      GeneratorUtils.sendError("Bad Request", "Missing parameter 'project'", xml);
      return;
    }
    
    // Find the corresponding directory
    File templateDir = new File(GlobalSettings.getRepository(), "template");
    File projectDir = new File(GlobalSettings.getRepository(), "template"+File.separator+project);
    // Rejects names that resolve outside the template folder and names that exist as plain files.
    // A project folder that does not exist yet is accepted.
    if (projectDir == null || !isInside(templateDir, projectDir) || (projectDir.exists() && !projectDir.isDirectory())) {
      GeneratorUtils.sendError("Bad Request", "Invalid 'project' parameter "+project, xml);
      return;
    }
    
    // Get kit
    File webapp = GlobalSettings.getRepository().getParentFile();
    Kit kit = KitFactory.getKit(project);
    KitResources resources = new KitResources(kit, webapp);    
    
    // Organise per zone
    xml.openElement("project", true);
    xml.attribute("name", project);    
    xml.openElement("zone", true);
    xml.attribute("name", KitResources.Zone.TEMPLATE.toString());
    File root = new File(webapp, KitResources.Zone.TEMPLATE.folder(kit));
    // The template zone folder is created before it is listed; the dropbox folder below is listed
    // as it is, without being created.
    root.mkdirs();
    root.mkdir();
    ResourcesUtils.fileToXML(webapp, root, xml, resources);
    xml.closeElement();
    if (!"default".equals(project)) {
      xml.openElement("zone", true);
      xml.attribute("name", DeveloperZone.DROPBOX.toString());
      root = new File(webapp, DeveloperZone.DROPBOX.folder(kit));
      ResourcesUtils.fileToXML(webapp, root, xml, resources);
      xml.closeElement();
    }
    xml.closeElement();
  }

  /**
   * @return <code>true</code> if the file is located within the base directory.
   */
  private static boolean isInside(File base, File file) throws IOException {
    // The trailing separator makes the test match whole path segments. With base /r/template, the
    // name ../x resolves to /r/x and is refused, and an empty name resolves to /r/template itself,
    // which also fails.
    String basePath = base.getCanonicalPath() + File.separator;
    return file.getCanonicalPath().startsWith(basePath);
  }

}
