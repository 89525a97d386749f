package com.obvavik.load.servlets;

import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;
import com.obvavik.load.IncomingFile;
import com.obvavik.load.LoadingZone;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * Helpers of the upload servlet for the loading zone.
 */
public final class LoadingZoneUpload {

  /** The maximum number of files in a comment's loading zone. */
  private static final int MAX_FILES = 20;

  /** Utility class. */
  private LoadingZoneUpload() {
  }

  /**
   * The details of an upload request.
   *
   * @param username            The member's username
   * @param memberid            The member's ID
   * @param contributor         Whether the member may add comments
   * @param url                 The destination folder
   * @param groupid             The group ID
   * @param groupname           The group name
   * @param groupowner          The owner directory of the group
   * @param overwrite           Whether existing documents are replaced
   * @param overwriteProperties Whether their properties are replaced
   * @param zone                The loading zone
   */
  public record RequestDetails(String username, Long memberid, boolean contributor, URL url, Long groupid,
      String groupname, String groupowner, boolean overwrite, boolean overwriteProperties, LoadingZone zone) {
  }

  /**
   * A PUT needs a group and a file name (header <code>X-File-Name</code> or parameter
   * <code>filename</code>); answers 400 otherwise.
   *
   * @param req The request
   * @param res The response
   * @return <code>true</code> if the request may go on.
   * @throws IOException If the error cannot be sent
   */
  public static boolean checkPutPreconditions(HttpServletRequest req, HttpServletResponse res) throws IOException {
    if (req.getParameter("group") == null) {
      res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Missing group parameter");
      return false;
    }
    if (req.getHeader("X-File-Name") == null && req.getParameter("filename") == null) {
      res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Missing file name (X-File-Name header or filename parameter)");
      return false;
    }
    return true;
  }

  /**
   * @param req The request
   * @return the first value of each request parameter (a map that can be changed).
   */
  public static Map<String, String> getParameters(HttpServletRequest req) {
    Map<String, String> params = new HashMap<>();
    for (Map.Entry<String, String[]> p : req.getParameterMap().entrySet()) {
      if (p.getValue().length > 0) params.put(p.getKey(), p.getValue()[0]);
    }
    return params;
  }

  /**
   * @return a new upload ID.
   */
  public static String generateUploadID() {
    return UUID.randomUUID().toString();
  }

  /**
   * @param zone A loading zone
   * @return <code>true</code> if it holds more files than a comment may have.
   */
  public static boolean tooManyFiles(LoadingZone zone) {
    return zone.getIncomingFiles().size() > MAX_FILES;
  }

  /**
   * Prepares a zone for an automatic load: the files already in it are loaded too.
   *
   * @param zone   The loading zone
   * @param params The request parameters
   */
  public static void updateZoneForAutoload(LoadingZone zone, Map<String, String> params) {
    zone.loadExistingFiles();
  }

  /**
   * Parses a multipart request, refusing one larger than the global setting <code>maxUploadSize</code>.
   *
   * @param factory The file item factory
   * @param req     The request
   * @return its parts.
   * @throws FileUploadException If it cannot be parsed or is too large
   */
  public static List<FileItem> parseRequest(FileItemFactory factory, HttpServletRequest req) throws FileUploadException {
    ServletFileUpload upload = new ServletFileUpload(factory);
    upload.setSizeMax(GlobalSettings.get("maxUploadSize", 100000000));
    upload.setHeaderEncoding("UTF-8");
    return upload.parseRequest(req);
  }

  /**
   * @param group The group parameter
   * @param db    The database
   * @param res   The response
   * @return the group name, or <code>null</code> once an error (400 or 404) was sent.
   * @throws IOException       If the error cannot be sent
   * @throws DatabaseException If the group cannot be read
   */
  public static String validateGroup(String group, Database db, HttpServletResponse res) throws IOException, DatabaseException {
    if (group == null || group.isEmpty()) {
      res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Missing group parameter");
      return null;
    }
    Group gp = DatabaseQuery.getGroupByName(db, group);
    if (gp == null) {
      res.sendError(HttpServletResponse.SC_NOT_FOUND, "Group not found: " + group);
      return null;
    }
    return gp.getName();
  }

  /**
   * Saves the files of a multipart request in the zone (under the parameter <code>folder</code>).
   *
   * @param zone      The loading zone
   * @param items     The parts of the request
   * @param params    The parameters
   * @param overwrite Whether a file of the zone may be replaced
   * @param inComment Whether the zone belongs to a comment (no PSML, a limited number of files)
   * @return the files saved.
   * @throws UploadException If a file is refused or cannot be saved
   */
  public static List<IncomingFile> createFromMultipart(LoadingZone zone, List<FileItem> items, Map<String, String> params,
      boolean overwrite, boolean inComment) throws UploadException {
    List<IncomingFile> files = new ArrayList<>();
    String folder = params.get("folder");
    String location = folder != null && !folder.isEmpty() && !"/".equals(folder) ? folder + '/' : "";
    if (inComment) zone.loadExistingFiles();
    for (FileItem item : items) {
      if (item.isFormField() || item.getName() == null || item.getName().isEmpty()) continue;
      String name = item.getName().replace('\\', '/');
      name = name.substring(name.lastIndexOf('/') + 1);
      IncomingFile file = zone.newFile(location + name);
      if (file.exists() && !overwrite)
        throw new UploadException(HttpServletResponse.SC_CONFLICT, "Destination file already exist and overwrite is set to false");
      if (inComment && "psml".equalsIgnoreCase(file.getExtension()))
        throw new UploadException(HttpServletResponse.SC_BAD_REQUEST, "PSML documents are not allowed");
      if (inComment && tooManyFiles(zone))
        throw new UploadException(HttpServletResponse.SC_BAD_REQUEST, "Maximum number of files has been reached");
      try (InputStream in = item.getInputStream()) {
        file.save(in);
      } catch (IOException ex) {
        throw new UploadException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed to save new file: " + ex.getMessage());
      }
      if (!file.isMetadataPSML()) file.inspect(zone);
      files.add(file);
    }
    return files;
  }

  /**
   * Prints a document created by a load.
   *
   * @param uriId The document's ID
   * @param out   The printer
   * @throws IOException If it cannot be read
   */
  public static void printURIXML(Long uriId, UniversalPrinter out) throws IOException {
    Database db = null;
    try {
      db = Database.open();
      URI uri = DatabaseQuery.getURIById(db, uriId);
      if (uri == null) return;
      out.startObject("uri");
      out.field("id", uriId);
      out.field("path", uri.getPath());
      out.field("url", URIRule.getURIString(uri));
      if (uri.getDisplayTitle() != null) out.field("title", uri.getDisplayTitle());
      out.endObject();
    } catch (DatabaseException ex) {
      throw new IOException(ex.getMessage(), ex);
    } finally {
      if (db != null) db.close();
    }
  }

}
