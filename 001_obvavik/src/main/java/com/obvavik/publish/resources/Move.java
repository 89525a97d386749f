/*
 * Moves or renames a file or folder from "location" to "to", both relative to the webapp
 * directory. This is allowed only when the kit is not the default, the source lies under the kit's
 * owner or web directory, and the target lies under either of them. Conflicts with an existing
 * target are rejected unless "overwrite" is "yes". A successful move is reported in a "file"
 * element, and a moved file is then backed up through KitHistory.
 */
package com.obvavik.publish.resources;

import org.obvavik.xmlwriter.XMLWriter;
import com.obvavik.common.io.Files;
import com.obvavik.common.io.Kit;
import com.obvavik.common.io.KitFactory;
import com.obvavik.common.io.KitHistory;
import com.obvavik.common.io.KitResources;
import com.obvavik.common.util.ISO8601;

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
 * Move or renames a resources.
 *
 */
public final class Move implements ContentGenerator {

  @Override
  public void process(ContentRequest req, XMLWriter xml) throws BerliozException, IOException {
    File webapp = GlobalSettings.getRepository().getParentFile();
    // get location
    String location  = req.getParameter("location");
    Kit kit = KitFactory.forLocation(location);

    // identify if the resource is in a zone that enables editing
    KitResources kr = new KitResources(kit, webapp);

    // Check pre-requisites
    File from = new File(webapp, location);
    File to = new File(webapp, req.getParameter("to"));
    // The source and the target are checked separately, so a resource may move from the owner
    // directory to the web directory or the reverse.
    boolean isTemplate = Files.isDescendantOf(kr.getOwnerDirectory(), from);
    boolean isWebFile = Files.isDescendantOf(kr.getWebDirectory(), from);
    boolean isTargetInKit = Files.isDescendantOf(kr.getOwnerDirectory(), to) || Files.isDescendantOf(kr.getWebDirectory(), to);
    boolean hasError = false;

    // The element is opened before any check, so every path, including forbidden and error paths,
    // reaches the close at the end.
    xml.openElement("file");

    // Can only move template and web files from the 'owner' kit
    if (!kit.isDefault() && (isTemplate || isWebFile) && isTargetInKit) {
      if (from.exists()) {
        if (from.isDirectory()) {
          xml.attribute("type", "folder");
          // check target does not exist
          if (to.exists()) {
            // A directory can never replace a file, whatever "overwrite" says.
            if (to.isFile()) {
              hasError = true;
              ((HttpRequestWrapper)req).getHttpResponse().sendError(HttpServletResponse.SC_BAD_REQUEST, "Cannot move a directory to a file");
            } else if (to.isDirectory() && !"yes".equals(req.getParameter("overwrite"))) {
              // An existing target directory is accepted only with overwrite=yes, in which case
              // the copy-then-delete branch below merges into it.
              hasError = true;
              ((HttpRequestWrapper)req).getHttpResponse().sendError(HttpServletResponse.SC_BAD_REQUEST, "Target directory already exists.");
            }
          }
        } else {
          xml.attribute("type", "file");
          // check target does not exist
          if (to.exists()) {
            if (to.isDirectory()) {
              // A file moved onto an existing directory goes inside it; for example, moving
              // "a.css" to "styles" targets "styles/a.css". Only a directory already at that inner
              // path is rejected here.
              to = new File(to, from.getName());
              if (to.exists() && to.isDirectory()){
                hasError = true;
                ((HttpRequestWrapper)req).getHttpResponse().sendError(HttpServletResponse.SC_BAD_REQUEST, "Target file is a directory.");
              }
            } else if (!"yes".equals(req.getParameter("overwrite"))) {
              // Without overwrite=yes, an existing target file is rejected.
              hasError = true;
              ((HttpRequestWrapper)req).getHttpResponse().sendError(HttpServletResponse.SC_BAD_REQUEST, "Target file already exists.");
            }
          }
        }
        // Move
        if (!hasError) {
          try {
            // Overwriting copies and then deletes, because commons-io moveFile and moveDirectory
            // refuse a destination that already exists.
            if (to.exists() && "yes".equals(req.getParameter("overwrite"))) {
              if (from.isDirectory()) {
                FileUtils.copyDirectory(from, to);
              } else {
                FileUtils.copyFile(from, to);
              }
              // The source is deleted only after the copy returned without throwing, so a failed
              // copy leaves the source in place.
              FileUtils.forceDelete(from);
            } else if (from.isDirectory()) {
              FileUtils.moveDirectory(from, to);
            } else {
              FileUtils.moveFile(from, to);
            }
          } catch (IOException ex) {
            // Any IOException from the copy, delete or move becomes a 500 error carrying its
            // message, and hasError suppresses the success attributes.
            hasError = true;
            ((HttpRequestWrapper)req).getHttpResponse().sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed to move: "+ex.getMessage());
          }
        }
        // If evertyhing went well
        if (!hasError) {
          xml.attribute("name", to.getName());
          // Both paths are reported relative to the webapp directory with a leading slash; for
          // example, webapp/kit/a.css becomes "/kit/a.css".
          xml.attribute("path", "/"+Files.path(webapp, to));
          xml.attribute("status", "moved");
          xml.attribute("from", "/"+Files.path(webapp, from));
          xml.attribute("modified", ISO8601.DATETIME.format(to.lastModified()));
          // Only files get a media type, text flag, length and backup; moved folders report just
          // their name, paths and modified time.
          if (to.isFile()) {
             String type = ResourcesUtils.getMediaType(to);
             if (type != null) {
               xml.attribute("media-type", type);
             }
             xml.attribute("text", Boolean.toString(ResourcesUtils.isText(type)));
             xml.attribute("length", Long.toString(to.length()));
             // backup
             KitHistory history = new KitHistory(kr);
             // The backup is taken after the move, so it records the content at its new location.
             history.backup("/"+Files.path(webapp, to));
          }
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
