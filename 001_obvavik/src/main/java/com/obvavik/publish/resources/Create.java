package com.obvavik.publish.resources;

import org.obvavik.xmlwriter.XMLWriter;
import com.obvavik.common.io.Files;
import com.obvavik.common.io.Kit;
import com.obvavik.common.io.KitFactory;
import com.obvavik.common.io.KitHistory;
import com.obvavik.common.io.KitResources;
import com.obvavik.common.io.KitZone;
import com.obvavik.common.util.ISO8601;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FilenameUtils;
import org.weborganic.berlioz.BerliozException;
import org.weborganic.berlioz.GlobalSettings;
import org.weborganic.berlioz.content.ContentGenerator;
import org.weborganic.berlioz.content.ContentRequest;
import org.weborganic.berlioz.servlet.HttpRequestWrapper;

/**
 * Create a new file.
 *
 */
public final class Create implements ContentGenerator {

  @Override
  public void process(ContentRequest req, XMLWriter xml) throws BerliozException, IOException {
    // get parameters
    String location = req.getParameter("location");

    // identify if the resource is in a zone that enables creation
    Kit           kit = KitFactory.forLocation(location);
    KitResources kr = new KitResources(kit, GlobalSettings.getRepository().getParentFile());
    File             f = new File(kr.getWebApp(), location);
    String type = req.getParameter("type");
    boolean isFolder = type != null? "folder".equals(type) : FilenameUtils.getExtension(location).length() == 0;

    // Find out whether we can write in that location
    // (NOTE: this assumes that only certain zones can be created)
    KitZone zone = KitResources.getZone(kit, location);
    boolean isAllowed = zone != null && Files.isDescendantOf(kr.get(zone), f);

    boolean created = false;
    // Only allow if the kit is NOT default
    if (!kit.isDefault() && isAllowed) {
      // make sure the location does not exist
      if (f.exists()) {
        ((HttpRequestWrapper)req).getHttpResponse().sendError(HttpServletResponse.SC_BAD_REQUEST, "File already exist");
        return;
      }
      // output result
      xml.openElement("file");
      xml.attribute("name", f.getName());
      xml.attribute("path", location);
      if (isFolder) {
        xml.attribute("type", "folder");
        created = f.mkdirs();
      } else {
        xml.attribute("type", "file");
        String media = ResourcesUtils.getMediaType(f);
        if (media != null) {
          xml.attribute("media-type", media);
        }
        created = f.createNewFile();
        xml.attribute("length", "0");
        xml.attribute("modified", ISO8601.DATETIME.format(f.lastModified()));
        // set the status if successful
        if (created) {
          ((HttpRequestWrapper)req).getHttpResponse().setStatus(HttpServletResponse.SC_CREATED);
          xml.attribute("status", "created");
        }
        // backup
        KitHistory history = new KitHistory(kr);
        history.backup(zone, "/"+Files.path(kr.get(zone), f));
      }
      xml.closeElement();
   } else {
      // default kit's template are not editable
      ((HttpRequestWrapper)req).getHttpResponse().sendError(HttpServletResponse.SC_FORBIDDEN);
    }
  }
}
