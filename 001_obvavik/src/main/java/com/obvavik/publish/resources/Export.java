/*
 * Builds a zip pack of the kit selected by the "project" and "perspective" parameters and writes
 * it to that kit's export folder, resolved under the repository's parent directory. The reply is
 * an "export" element that names the pack file.
 */
package com.obvavik.publish.resources;

import com.obvavik.publish.utils.DeveloperZone;
import org.obvavik.xmlwriter.XMLWriter;
import com.obvavik.common.io.Kit;
import com.obvavik.common.io.KitFactory;
import com.obvavik.common.io.KitPacker;
import com.obvavik.common.util.ISO8601;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.weborganic.berlioz.BerliozException;
import org.weborganic.berlioz.GlobalSettings;
import org.weborganic.berlioz.content.ContentGenerator;
import org.weborganic.berlioz.content.ContentRequest;

/**
 * Generates a pack for the kit.
 *
 */
public final class Export implements ContentGenerator {

  @Override
  public void process(ContentRequest req, XMLWriter xml) throws BerliozException, IOException {
    // Get the parameters
    String project = req.getParameter("project");
    String perspective = req.getParameter("perspective", "standard");

    Kit kit = KitFactory.getKit(project, perspective);

    // The export folder is created on first use; forceMkdir also creates any missing parent
    // folders.
    File export = new File(GlobalSettings.getRepository().getParentFile(), DeveloperZone.EXPORT.folder(kit));

    if (!export.exists()) {
      FileUtils.forceMkdir(export);
    }

    // The timestamp is taken before packing, so the reported datetime marks when packing started,
    // not when it finished.
    long timestamp = System.currentTimeMillis();
    // The name combines the kit id and today's date, so exporting the same kit twice on one day
    // reuses the same file name.
    File pack = new File(export, "pspublish-"+kit.id()+'-'+ ISO8601.today()+".zip");

    KitPacker packer = new KitPacker(GlobalSettings.getRepository().getParentFile());

    packer.pack(kit, pack, "publisher");

    // generate response
    xml.openElement("export");
    xml.attribute("project", project);
    xml.attribute("perspective", perspective);
    xml.attribute("datetime", ISO8601.format(timestamp, ISO8601.DATETIME));
    xml.attribute("file", pack.getName());
    xml.closeElement();

  }

}
