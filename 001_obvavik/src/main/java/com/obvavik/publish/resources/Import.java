/*
 * Unpacks a pack file, named by the "pack" parameter relative to the repository's parent
 * directory, into the kit resolved from that same path. Files that KitPacker.isKitPack rejects get
 * a 400 error. On success, an "import" element reports the kit owner, perspective, time and file
 * name.
 */
package com.obvavik.publish.resources;

import org.obvavik.xmlwriter.XMLWriter;
import com.obvavik.common.io.Kit;
import com.obvavik.common.io.KitFactory;
import com.obvavik.common.io.KitPacker;
import com.obvavik.common.util.ISO8601;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.weborganic.berlioz.BerliozException;
import org.weborganic.berlioz.GlobalSettings;
import org.weborganic.berlioz.content.ContentGenerator;
import org.weborganic.berlioz.content.ContentRequest;
import org.weborganic.berlioz.servlet.HttpRequestWrapper;

/**
 * Unpacks a given pack into the workspace.
 *
 * TODO Error handling.
 *
 */
public final class Import implements ContentGenerator {

  @Override
  public void process(ContentRequest req, XMLWriter xml) throws BerliozException, IOException {
    // get location
    String location = req.getParameter("pack");
    Kit kit = KitFactory.forLocation(location);

    File pack = new File(GlobalSettings.getRepository().getParentFile(), location);

    // Must make sure it is a valid pack
    boolean isValid = KitPacker.isKitPack(pack);
    // Validation happens before any unpacking, and the return below stops the request without
    // writing any XML.
    if (!isValid) {
      ((HttpRequestWrapper)req).getHttpResponse().sendError(HttpServletResponse.SC_BAD_REQUEST, "Not a valid pack.");
      return;
    }

    // Import kit
    KitPacker packer = new KitPacker(GlobalSettings.getRepository().getParentFile());

    // The destination kit comes from the pack's own location, not from a separate parameter.
    packer.unpack(kit, pack);

    // generate response
    xml.openElement("import");
    xml.attribute("project", kit.owner());
    xml.attribute("perspective", kit.perspective());
    // The datetime is read after unpacking finishes, unlike Export, which captures its time before
    // packing.
    xml.attribute("datetime", ISO8601.format(System.currentTimeMillis(), ISO8601.DATETIME));
    xml.attribute("file", pack.getName());
    xml.closeElement();

  }
}
