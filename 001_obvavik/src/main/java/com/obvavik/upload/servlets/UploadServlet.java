package com.obvavik.upload.servlets;

import com.obvavik.base.permission.EditURICheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.permission.ViewMembersCheck;
import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.thread.ProcessStage;
import com.obvavik.base.util.FileAttributes;
import com.obvavik.base.web.WebRequest;
import com.obvavik.base.web.WebUtilities;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.xml.XMLUtils;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Member;
import com.obvavik.db.util.GroupURIs;
import com.obvavik.load.IncomingFile;
import com.obvavik.load.LoadingThread;
import com.obvavik.load.LoadingThreadFactory;
import com.obvavik.load.LoadingZone;
import com.obvavik.load.servlets.LoadingZoneUpload;
import com.obvavik.load.servlets.UploadException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUploadBase;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adds a file to the loading zone.
 *
 * @deprecated since 5.9500
 */
@Deprecated
public final class UploadServlet extends HttpServlet {
  /** As per Serialisable */
  private static final long serialVersionUID = -6517647547309137220L;

  /** Header for group name */
  private static final String GROUP_HEADER = "X-Group-Name";

  /** Header for file name */
  private static final String FILENAME_HEADER = "X-File-Name";

  /** Group Name parameter. */
  private static final String GROUP_PARAMETER = "group";

  /** Group Folder parameter. */
  @Deprecated
  private static final String FOLDER_PARAMETER = "folder";

  /** Destination URL parameter. */
  private static final String URL_PARAMETER = "url";

  /** Overwrite all parameter. */
  private static final String OVERWRITE_PARAMETER = "overwrite";

  /** Overwrite properties parameter. */
  private static final String OVERWRITE_PROPERTIES_PARAMETER = "overwrite-properties";

  /** Parameter for upload ID */
  private static final String UPLOADID_PARAMETER = "uploadid";

  /** Parameter for XLink ID on zone */
  private static final String XLINKID_PARAMETER = "xlinkid";

  /** Parameter for triggering autoload */
  private static final String AUTOLOAD_PARAMETER = "autoload";

  /** Specify a file name */
  private static final String FILENAME_PARAMETER = "filename";

  /** Root folder in case of autoload without folder specified */
  private static final String ROOT_FOLDER = "/";

  /** A string for true */
  private static final String TRUE = "true";

  private static final Logger LOGGER = LoggerFactory.getLogger(UploadServlet.class);

  /**
   * Handles PUT requests by uploading a file.
   *
   * <h3>Mandatory parameters:</h3>
   * <ul>
   *   <li>{@code group} the group name</li>
   * </ul>
   *
   * <h3>Optional parameters:</h3>
   * <ul>
   *   <li>{@code xlinkid} the id of the loading zone if reused</li>
   *   <li>{@code filename} the name of the file (if not specified using other means)</li>
   *   <li>{@code autoload=true} to trigger an autoload of the document into the group</li>
   *   <li>{@value #URL_PARAMETER} the URL of the destination folder/document (if autoload is requested)</li>
   *   <li>{@value #UPLOADID_PARAMETER} the id for the upload (only useful for autoload, when not specified, one will be generated if need be)</li>
   *   <li>{@value #XLINKID_PARAMETER} the id of the loading zone if reused</li>
   *   <li>{@value #AUTOLOAD_PARAMETER} whether the loading zone is autoload (default is false)</li>
   *   <li>{@value #OVERWRITE_PARAMETER} whether to overwrite existing document (default is false)</li>
   *   <li>{@value #OVERWRITE_PROPERTIES_PARAMETER} whether to overwrite the properties (default is false)</li>
   * </ul>
   *
   * <h3>File name:</h3>
   * <p>The file name is taken from the header {@value #FILENAME_HEADER}, or from the
   * {@code filename} parameter if the header is not present.
   *
   * <p>When the file has the {@code psml} extension, the content is first
   * validated.
   *
   * @param req The HTTP servlet request.
   * @param res The HTTP servlet response.
   *
   * @throws ServletException If thrown by the servlet.
   * @throws IOException      If thrown by the servlet.
   */
  @Override
  protected void doPut(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    // The encoding must be set before any parameter is read, because the servlet API ignores it
    // once the parameters have been parsed.
    if (req.getCharacterEncoding() == null) {
      req.setCharacterEncoding("UTF-8");
    }
    // When this returns true the response has already been handled, and no database is opened.
    if (WebUtilities.deprecatedError(req, res))
      return;

    Database db = WebRequest.getDatabase(res);
    if (db == null) return;
    Transaction tr = new Transaction(db);
    try {
      // The preconditions are checked inside the try block, so the database is still closed by the
      // finally block when they fail.
      tr.begin();
      boolean ok = LoadingZoneUpload.checkPutPreconditions(req, res);
      if (!ok) return;

      // get required parameters
      String xlinkid = req.getParameter(XLINKID_PARAMETER);
      String uploadid_param = req.getParameter(UPLOADID_PARAMETER);
      String groupname = req.getParameter(GROUP_PARAMETER);
      Permissions perm = new Permissions();
      Group gp = DatabaseQuery.getGroupByName(db, groupname);

      // get autoload parameter
      boolean autoload = TRUE.equals(req.getParameter(AUTOLOAD_PARAMETER));
      URL destination = null;
      if (autoload) {
        // get destination URL for autoload
        destination = computeDestination(LoadingZoneUpload.getParameters(req), gp, db, res);
        if (destination == null) return;
      }

      // check account and group
      if (!PermissionManager.check(req, res, db, perm,
          uploadid_param == null && xlinkid != null ? new ViewMembersCheck(gp) :
              destination != null ? new EditURICheck(gp, destination.toString()) :
                  new EditURICheck(gp))) {
        // Reusing a zone by xlinkid without an upload ID only needs view-members rights. Otherwise
        // edit rights are checked: against the destination URL when autoloading, or against the
        // group. A failed check has already written the response.
        tr.abort();
        return;
      }
      // Get JDO objects.
      Member mem = DatabaseQuery.getMemberById(db, perm.getMemberId());

      // get the upload ID
      String uploadid = LoadingZone.getUploadID(uploadid_param, xlinkid, db, mem);
      // An autoload always needs an upload ID, so one is generated when none was given or found.
      if (autoload && uploadid == null) {
        uploadid = LoadingZoneUpload.generateUploadID();
      }
      // Get filename parameter
      String filename = req.getHeader(FILENAME_HEADER);
      // Check the filename parameter in case the header isn't present
      if (filename == null)
        filename = req.getParameter(FILENAME_PARAMETER);

      // Comments only accept xlinkpackage
      if (xlinkid != null && filename != null && filename.toLowerCase().endsWith(".psml")) {
        // This only applies when adding to an existing zone, meaning xlinkid is present. The
        // extension test is case-insensitive.
        res.sendError(HttpServletResponse.SC_BAD_REQUEST, "PSML documents are not allowed");
        tr.abort();
        return;
      }

      // The zone is keyed by group, owner directory, member and upload ID. The same upload ID
      // therefore maps to the same zone.
      LoadingZone zone = new LoadingZone(groupname, gp.getOwnerDirectory(), mem.getId(), uploadid);

      IncomingFile file = zone.newFile(filename);

      // check if it already exists
      if (file.exists() && !TRUE.equals(req.getParameter(OVERWRITE_PARAMETER))) {
        res.sendError(HttpServletResponse.SC_CONFLICT, "Destination file already exist and overwrite is set to false");
        tr.abort();
        return;
      }

      // Existing files are loaded only for reused zones, so that tooManyFiles counts them along
      // with the new file.
      if (xlinkid != null)
        zone.loadExistingFiles();

      // More than maximum number of files
      if (xlinkid != null && LoadingZoneUpload.tooManyFiles(zone)) {
        res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Maximum number of files has been reached");
        tr.abort();
        return;
      }

      // OK, now open the stream and write to file.
      LOGGER.debug("destination: {}", file);

      InputStream in = req.getInputStream();
      try {
        // The request body is streamed to the file. The stream is closed in the finally block
        // whether the save succeeds or fails.
        file.save(in);
      } catch (IOException ex) {
        res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed to write new file: " + ex.getMessage());
        tr.abort();
        return;
      } finally {
        in.close();
      }

      // Autoload needs us to validate and manage
      if (autoload && xlinkid == null) {
        // validate the file
        file.inspect(zone);
        // The zone is updated after inspection, using the same request parameters that gave the
        // destination.
        LoadingZoneUpload.updateZoneForAutoload(zone, LoadingZoneUpload.getParameters(req));
        if (destination == null) return;
        LoadingZoneUpload.RequestDetails details = new LoadingZoneUpload.RequestDetails(mem.getUsername(),
                mem.getId(), perm.getAddEditXLinks(), destination, gp.getId(), gp.getName(),
                gp.getOwnerDirectory(), TRUE.equals(req.getParameter(OVERWRITE_PARAMETER)),
                TRUE.equals(req.getParameter(OVERWRITE_PROPERTIES_PARAMETER)), zone);
        // must commit the transaction on autoload
        tr.commit();
        // Autoload runs in this request thread after the commit and writes the response itself, so
        // no loading-zone XML is printed.
        autoload(details, res);
        return;
      }

      // PSML metadata should not be validated
      if (file.isMetadataPSML()) {
        // metadata - clear cache of main file
        // check that the file exists
        File original = new File(zone.baseDirectory(),
                file.getPath().replaceAll("(^meta\\-inf/)|(^META\\-INF/)|(\\.psml$)|(\\.PSML$)", ""));
        if (original.exists() && original.isFile()) {
          FileAttributes.clear(original);
        }
      } else {
        // validate the file
        file.inspect(zone);
      }

      // print XML info
      printXML(res, mem.getId(), uploadid, file);
      // commit transaction
      tr.commit();
    } catch (StartTransactionException ex) {
      // The transaction never began, so there is nothing to abort.
      WebRequest.sendError(req, res, ex, getServletConfig());
    } catch (DatabaseException ex) {
      tr.abort();
      throw new ServletException(ex);
    } finally {
      // Runs on every path, including the early returns inside the try block.
      db.close();
      db = null;
    }
  }

  /**
   * Handles POST requests by uploading a file.
   *
   * <h3>Mandatory parameters:</h3>
   * <ul>
   *   <li>{@code group} the group name (can be sent as multipart param)</li>
   * </ul>
   *
   * <h3>Optional parameters:</h3>
   * <ul>
   *   <li>{@code xlinkid} the id of the loading zone if reused (can be sent as multipart param)</li>
   *   <li>{@code filename} the name of the file (if not specified using other means)</li>
   *   <li>{@code autoload=true} triggers an autoload of the document into the group</li>
   *   <li>{@value #URL_PARAMETER} the URL of the destination folder/document (if autoload is requested)</li>
   *   <li>{@value #UPLOADID_PARAMETER} the id for the upload (only useful for autoload, when not specified, one will be generated if need be)</li>
   *   <li>{@value #XLINKID_PARAMETER} the id of the loading zone if reused</li>
   *   <li>{@value #AUTOLOAD_PARAMETER} whether the loading zone is autoload (default is false)</li>
   *   <li>{@value #OVERWRITE_PARAMETER} whether to overwrite existing document (default is false)</li>
   *   <li>{@value #OVERWRITE_PROPERTIES_PARAMETER} whether to overwrite the properties (default is false)</li>
   * </ul>
   *
   * <h3>File name:</h3>
   * <p>If the request is not multipart, the file name is taken from the header
   * {@value #FILENAME_HEADER}, or from the {@code filename} parameter; the request must contain
   * a file name, otherwise the request will be rejected.
   *
   * <p>When the file has the {@code psml} extension, the content is first
   * validated.
   *
   * @param req The HTTP servlet request.
   * @param res The HTTP servlet response.
   *
   * @throws ServletException If thrown by the servlet.
   * @throws IOException      If thrown by the servlet.
   */
  @Override
  public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    if (req.getCharacterEncoding() == null) {
      req.setCharacterEncoding("UTF-8");
    }
    if (WebUtilities.deprecatedError(req, res)) return;

    Database db = WebRequest.getDatabase(res);
    if (db == null) return;
    Transaction tr = new Transaction(db);
    try {
      tr.begin();
      Permissions perm = new Permissions();
      Group group = null;

      // Starts with the request parameters. Multipart form fields are added later and replace
      // entries with the same name.
      Map<String, String> params = LoadingZoneUpload.getParameters(req);

      // get autoload parameter
      boolean autoload = TRUE.equals(params.get(AUTOLOAD_PARAMETER));
      // Read from the query first; a multipart field with the same name replaces it.
      String xlinkid = req.getParameter(XLINKID_PARAMETER);
      String uploadidParam = req.getParameter(UPLOADID_PARAMETER);

      boolean isMultipart = ServletFileUpload.isMultipartContent(req);

      // content might not be multipart
      List<IncomingFile> files;
      String uploadID;
      Long memID;
      Member mem = null;
      LoadingZone zone;
      URL destination = null;
      if (isMultipart) {
        // parse the request as multi-part
        FileItemFactory factory = new DiskFileItemFactory();
        List<FileItem> items;
        try {
          items = LoadingZoneUpload.parseRequest(factory, req);
        } catch (FileUploadBase.SizeLimitExceededException ex) {
          tr.abort();
          // The size limit is reported using the maxUploadSize setting, which defaults to
          // 100000000 in the message.
          res.sendError(HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE, "Content length exceeds "+GlobalSettings.get("maxUploadSize", 100000000));
          return;
        }

        // look for some parameters as multipart inside request
        String groupParam = req.getParameter(GROUP_PARAMETER);
        // A later field with the same name replaces an earlier one. A group field in the body
        // takes precedence over the group query parameter.
        for (FileItem item : items) {
          if (GROUP_PARAMETER.equals(item.getFieldName())) {
            groupParam = item.getString();
          }
          if (AUTOLOAD_PARAMETER.equals(item.getFieldName())) {
            autoload = TRUE.equals(item.getString());
          }
          if (XLINKID_PARAMETER.equals(item.getFieldName())) {
            xlinkid = item.getString();
          }
          if (UPLOADID_PARAMETER.equals(item.getFieldName())) {
            uploadidParam = item.getString();
          }
          // add form parameters to the map for autoload
          if (item.isFormField()) {
            // Only non-file fields are copied, so that autoload and overwrite options can come
            // from the form body.
            params.put(item.getFieldName(), item.getString());
          }
        }
        // validate group parameters
        String groupname = LoadingZoneUpload.validateGroup(groupParam, db, res);
        if (groupname == null) {
          tr.abort();
          return;
        }

        // get group
        group = DatabaseQuery.getGroupByName(db, groupname);
        // get destination URL for autoload
        if (autoload) {
          destination = computeDestination(params, group, db, res);
          if (destination == null) return;
        }

        // check account and group
        if (!PermissionManager.check(req, res, db, perm,
            uploadidParam == null && xlinkid != null ? new ViewMembersCheck(group) :
                destination != null ? new EditURICheck(group, destination.toString()) :
                    new EditURICheck(group))) {
          tr.abort();
          return;
        }
        // Get JDO objects.
        mem = DatabaseQuery.getMemberById(db, perm.getMemberId());
        // get the upload ID
        uploadID = LoadingZone.getUploadID(uploadidParam, xlinkid, db, mem);
        // generate if needed
        if (autoload && uploadID == null) {
          uploadID = LoadingZoneUpload.generateUploadID();
        }
        // create the zone
        memID = mem.getId();
        zone = new LoadingZone(groupname, group.getOwnerDirectory(), memID, uploadID);

        // create the files
        try {
          // Passing xlinkid != null applies the comment rules to the new files.
          files = LoadingZoneUpload.createFromMultipart(zone, items, params, TRUE.equals(params.get(OVERWRITE_PARAMETER)), xlinkid != null);
        } catch (UploadException ex) {
          tr.abort();
          res.sendError(ex.httpCode(), ex.getMessage());
          return;
        }
      } else {
        // make sure filename header is present (mandatory for now)
        if (req.getHeader(FILENAME_HEADER) == null && req.getParameter(FILENAME_PARAMETER) == null) {
          // A non-multipart body has no name of its own, so the request is rejected before the
          // group is even validated.
          res.sendError(HttpServletResponse.SC_BAD_REQUEST, "The request must be Multipart, have a '"+FILENAME_HEADER+"' header or have a 'filename' parameter");
          return;
        }

        // get the group from header or parameter
        String groupParam = req.getHeader(GROUP_HEADER);
        if (groupParam == null) {
          groupParam = req.getParameter(GROUP_PARAMETER);
        }
        // validate group parameters
        String groupname = LoadingZoneUpload.validateGroup(groupParam, db, res);
        if (groupname == null) {
          tr.abort();
          return;
        }
        group = DatabaseQuery.getGroupByName(db, groupname);
        // get destination URL for autoload
        if (autoload) {
          destination = computeDestination(params, group, db, res);
          if (destination == null) return;
        }

        // Here view-members rights are enough only when xlinkid is present without an upload ID.
        if (!PermissionManager.check(req, res, db, perm,
            uploadidParam == null && xlinkid != null ? new ViewMembersCheck(group) :
                destination != null ? new EditURICheck(group, destination.toString()) :
                    new EditURICheck(group))) {
          tr.abort();
          return;
        }
        // Get JDO objects.
        mem = DatabaseQuery.getMemberById(db, perm.getMemberId());
        memID = mem.getId();
        // get the upload ID
        uploadID = LoadingZone.getUploadID(uploadidParam, xlinkid, db, mem);
        // generate if needed
        if (autoload && uploadID == null) {
          uploadID = LoadingZoneUpload.generateUploadID();
        }
        zone = new LoadingZone(groupname, group.getOwnerDirectory(), memID, uploadID);
        try {
          files = createFromRequestContent(zone, db, TRUE.equals(params.get(OVERWRITE_PARAMETER)), xlinkid != null, req, res);
        } catch (UploadException ex) {
          tr.abort();
          res.sendError(ex.httpCode(), ex.getMessage());
          return;
        }
      }

      // do load if autoload
      if (autoload && destination != null && xlinkid == null) {
        LoadingZoneUpload.updateZoneForAutoload(zone, params);
        LoadingZoneUpload.RequestDetails details = new LoadingZoneUpload.RequestDetails(mem.getUsername(),
            mem.getId(), perm.getAddEditXLinks(), destination, group.getId(), group.getName(),
            group.getOwnerDirectory(), TRUE.equals(params.get(OVERWRITE_PARAMETER)),
            TRUE.equals(params.get(OVERWRITE_PROPERTIES_PARAMETER)), zone);
        // must commit the transaction on autoload
        tr.commit();
        // now do the autoload
        autoload(details, res);
      } else {
        // print XML info
        if (!files.isEmpty()) printXML(res, memID, uploadID, files.get(files.size() - 1));
        // commit transaction
        tr.commit();
      }
    } catch (StartTransactionException ex) {
      WebRequest.sendError(req, res, ex, getServletConfig());
    } catch (FileUploadException | DatabaseException ex) {
      tr.abort();
      throw new ServletException(ex);
    } finally {
      db.close();
      db = null;
    }
  }

  /**
   * Writes the loading-zone details of one file as XML. The writer is closed afterwards, so
   * nothing can be added to the response after this.
   */
  private static void printXML(HttpServletResponse res, Long memberID, String uploadID, IncomingFile incoming) throws IOException {
    res.setContentType("text/xml");
    res.setCharacterEncoding("UTF-8");
    try (PrintWriter out = res.getWriter()) {
      UniversalPrinter xml = UniversalPrinter.newWriter(out, OutputType.XML);
      xml.startObject("loadingzone");
      xml.field("member", String.valueOf(memberID));
      if (uploadID != null)
        xml.field("uploadid", uploadID);
      // Defaults to 20 when the setting is absent.
      xml.field("max-workflow-notifications", GlobalSettings.get("maxWorkflowNotifications", 20));
      incoming.print(xml);
      xml.endObject();
      xml.flush();
    }
  }

  /**
   * Retrieve the destination parameter from the request as URL.
   *
   * @param params the parameters map
   * @param group  the group
   * @param db     the database
   * @param res    the HTTP response object
   *
   * @return the URL if successful, null otherwise
   *
   * @throws IOException         if an I/O exception is throw
   * @throws DatabaseException   if a database exception is thrown
   */
  private static URL computeDestination(Map<String, String> params, Group group, Database db, HttpServletResponse res) throws IOException, DatabaseException {
    // get destination URL for autoload
    String url = params.get(URL_PARAMETER);
    // The legacy folder parameter is only used when url is absent. It is appended to the truncated
    // path of the group's default URI, for example "<path>" + "/" + "sub".
    if (url == null) {
      // check using legacy parameter: <folder>
      String folder = params.get(FOLDER_PARAMETER);
      if (folder != null) {
        // get the default GroupURI (root)
        GroupURI guri = GroupURIRule.getDefaultGroupURI(group);
        // With no default group URI, url stays null and the request is rejected as missing a
        // destination.
        if (guri != null) {
          // merge with folder
          url = GroupURIs.truncatePath(GroupURIRule.getURIString(guri)) + ROOT_FOLDER + folder;
        }
      }
    } else {
      // strip trailing slashes
      while (url.endsWith(ROOT_FOLDER)) {
        // For example, "/docs///" becomes "/docs". Slashes are stripped before decoding, so a
        // trailing "%2F" is kept until it is decoded.
        url = url.substring(0, url.length() - 1);
      }
    }
    if (url == null) {
      res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Missing destination ("+ URL_PARAMETER +" parameter)");
      return null;
    }
    try {
      // Decoded as UTF-8 because the value may arrive percent-encoded.
      return URIRule.computeURL(URLDecoder.decode(url, StandardCharsets.UTF_8.name()), db);
    } catch (MalformedURLException ex) {
      res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid destination "+url);
      return null;
    }
  }

  /**
   * Always returns a list of exactly one file taken from the raw request body, or throws an
   * UploadException that carries the HTTP status.
   */
  private static List<IncomingFile> createFromRequestContent(LoadingZone zone, Database db, boolean overwrite, boolean inComment, HttpServletRequest req, HttpServletResponse res) throws UploadException {
    List<IncomingFile> files = new ArrayList<>();

    // Get filename parameter
    String filename = req.getHeader(FILENAME_HEADER);
    // check the filename parameter in case the header isn't present
    if (filename == null)
      filename = req.getParameter(FILENAME_PARAMETER);

    LOGGER.debug("found: {}", filename);

    String folder = req.getParameter(FOLDER_PARAMETER);

    String location = "";
    // Add folder if needed
    if (folder != null && folder.length() > 0 && !ROOT_FOLDER.equals(folder)) {
      location = folder + '/';
    }
    IncomingFile file = zone.newFile(location + filename);

    // Check if it already exists
    if (file.exists() && !overwrite) {
      // Thrown before the body is read, so a conflict leaves the existing file untouched.
      throw new UploadException(HttpServletResponse.SC_CONFLICT, "Destination file already exist and overwrite is set to false");
    }

    // Comments only accept xlinkpackage
    if (inComment && "psml".equalsIgnoreCase(file.getExtension())) {
      throw new UploadException(HttpServletResponse.SC_BAD_REQUEST, "PSML documents are not allowed");
    }

    // Load the files
    if (inComment) {
      // Comment
      zone.loadExistingFiles();
      // More than maximum number of files
      if (LoadingZoneUpload.tooManyFiles(zone)) {
        // Existing files are loaded first, so the limit counts them as well as the new file.
        throw new UploadException(HttpServletResponse.SC_BAD_REQUEST, "Maximum number of files has been reached");
      }
    }

    // OK, now open the stream and write to file.
    LOGGER.debug("destination: {}", file);

    try {
      InputStream in = req.getInputStream();
      try {
        file.save(in);
      } finally {
        in.close();
      }
    } catch (IOException ex) {
      // The I/O failure is reported as a 500, and the input stream has already been closed.
      throw new UploadException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed to save new file: "+ex.getMessage());
    }

    // metadata - clear cache of main file
    if (file.isMetadataPSML()) {
      // check that the file exists
      File original = new File(zone.baseDirectory(),
          file.getPath().replaceAll("(^meta\\-inf/)|(^META\\-INF/)|(\\.psml$)|(\\.PSML$)", ""));
      if (original.exists() && original.isFile()) {
        FileAttributes.clear(original);
      }
    } else {
      // validate the file
      file.inspect(zone);
    }
    files.add(file);
    return files;
  }

  /**
   * Auto-load details for a file
   *
   * @param details files details
   * @param res     the http response
   *
   * @throws IOException in case of responder error
   */
  private static void autoload(LoadingZoneUpload.RequestDetails details, HttpServletResponse res) throws IOException {
    // Loads the zone synchronously in the request thread. The zone is removed afterwards and no
    // manifest is created.
    LoadingThread thread = LoadingThreadFactory.createDefault(details.username(),
        details.contributor(), details.groupid(), details.groupname(), details.zone());
    thread.setRemoveLoadingZone(true);
    thread.setGroupowner(details.groupowner());
    thread.setDestination(details.url());
    // When overwrite is not requested, an existing document makes the load fail.
    thread.setOverwrite(details.overwrite() ? LoadingThread.OverwriteBehavior.OVERWRITE : LoadingThread.OverwriteBehavior.FAIL);
    thread.setOverwriteExistingProperties(details.overwriteProperties());
    thread.setCreateManifest(false);
    // do it all in the current thread
    thread.run();

    // output XML
    res.setContentType("application/xml");
    res.setCharacterEncoding("utf-8");
    UniversalPrinter xml = UniversalPrinter.newWriter(OutputType.XML);
    xml.startObject("autoload");
    try {
      thread.print(xml);
      // Only the first incoming file is checked. The reusable zone is described only when that
      // file was given a URI.
      if (!details.zone().getIncomingFiles().isEmpty()) {
        Long createdUriID = details.zone().getIncomingFiles().iterator().next().getUriID();
        if (createdUriID != null) {
          // Loading zone can be reused
          xml.startObject("loadingzone");
          xml.field("member", String.valueOf(details.memberid()));
          if (details.zone().uploadID() != null)
            xml.field("uploadid", details.zone().uploadID());
          xml.field("max-workflow-notifications", GlobalSettings.get("maxWorkflowNotifications", 20));
          LoadingZoneUpload.printURIXML(createdUriID, xml);
          xml.endObject();
        }
      }
    } catch (IOException ex) {
      // An I/O failure becomes an escaped error field inside the autoload object. The finally
      // block still closes that object.
      xml.field("error", "Failed to write thread XML: "+ XMLUtils.escapeText(ex.getMessage()));
    } finally {
      xml.endObject();
    }

    // write the XML
    res.getWriter().write(xml.toString());

    // Return proper status
    if (thread.getCurrentStatus().getStatus() != ProcessStage.Status.COMPLETED) {
      // Any load that did not complete returns 400, even though the XML body is still written.
      res.setStatus(HttpServletResponse.SC_BAD_REQUEST);
    }
    // Warn client about deprecation
    res.setHeader("Warning", "299 - \"Deprecated API\" \"5.9500\"");
  }

}
