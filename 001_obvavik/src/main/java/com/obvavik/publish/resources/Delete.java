/*
 * Deletes a file or folder, named by the "location" parameter, from the webapp directory of the
 * kit that location resolves to. It acts only when the kit is not the default one and the file
 * lies under the directory of the zone resolved for the location. The outcome goes into a "file"
 * element, and failures are sent as HTTP errors.
 */
package com.obvavik.publish.resources;

import org.obvavik.xmlwriter.XMLWriter;
import com.obvavik.common.io.Files;
import com.obvavik.common.io.Kit;
import com.obvavik.common.io.KitFactory;
import com.obvavik.common.io.KitResources;
import com.obvavik.common.io.KitZone;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.weborganic.berlioz.BerliozException;
import org.weborganic.berlioz.GlobalSettings;
import org.weborganic.berlioz.content.ContentGenerator;
import org.weborganic.berlioz.content.ContentRequest;
import org.weborganic.berlioz.servlet.HttpRequestWrapper;

/**
 * Remove a file.
 *
 */
public final class Delete implements ContentGenerator {

  @Override
  public void process(ContentRequest req, XMLWriter xml) throws BerliozException, IOException {
    // get parameters
    String location = req.getParameter("location");

    // identify if the resource is in a zone that enables editing
    Kit kit = KitFactory.forLocation(location);
    KitResources kr = new KitResources(kit, GlobalSettings.getRepository().getParentFile());
    File             f = new File(kr.getWebApp(), location);
    KitZone zone = KitResources.getZone(kit, location);
    // A null zone short-circuits the check before kr.get is called, so both a known zone and a
    // path inside that zone are required.
    boolean isAllowed = zone != null && Files.isDescendantOf(kr.get(zone), f);

    boolean deleted = false;
    // Only allow if the kit is NOT default
    xml.openElement("file");
    xml.attribute("name", f.getName());
    xml.attribute("path", location);
    if (!kit.isDefault() && isAllowed) {
      // make sure the location exists
      if (f.exists()) {
        if (f.isDirectory()) {
          xml.attribute("type", "folder");
          // deleteQuietly removes a directory together with its contents and returns false instead
          // of throwing, so deleted carries the outcome for the check below.
          deleted = FileUtils.deleteQuietly(f);
        } else {
          xml.attribute("type", "file");
          String type = ResourcesUtils.getMediaType(f);
          if (type != null) {
            xml.attribute("media-type", type);
          }
          deleted = FileUtils.deleteQuietly(f);
        }
        // A false result from either branch ends in a 500 error rather than a "deleted" status.
        if (deleted) {
          xml.attribute("status", "deleted");
        } else {
          ((HttpRequestWrapper)req).getHttpResponse().sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Unable to delete this file");
        }
      } else {
        ((HttpRequestWrapper)req).getHttpResponse().sendError(HttpServletResponse.SC_NOT_FOUND);
      }
    } else {
      // default kit's template are not editable
      xml.attribute("status", "forbidden");
    }
    xml.closeElement();
  }


}
