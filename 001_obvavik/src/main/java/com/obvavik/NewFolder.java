package com.obvavik;

import com.obvavik.flint.IndexMaster;
import com.obvavik.flint.PSRequester;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.net.URLCoder;
import com.obvavik.base.customizable.Permissions;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Member;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.URI;
import com.obvavik.base.util.LabelUtils;
import com.obvavik.base.permission.EditURICheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.rule.CustomFactory;
import com.obvavik.base.rule.FactoryException;
import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.rule.SiteXTemplateLoader;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.web.WebRequest;
import com.obvavik.base.web.XTemplate;
import com.obvavik.base.web.XTemplateException;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Creates a new Folder.
 *
 * <p>Request parameters:
 * <ul>
 *  <li><b>folderName</b>                (string): Represents the name of the folder
 *  <li><b>folderTitle</b>   (optional, string): The title of the folder
 *  <li><b>folderId</b>      (optional, string): The document ID of the folder
 *  <li><b>labels</b>        (optional, string): The labels of the folder
 *  <li><b>uri [OR guri]</b>  (int [Long]): Represents the ID of the folder which holds the new folder
 * </ul>
 * <p>
 *    The argument <b>uri</b> can represent any URI (relative) which is a folder present in our database.
 * </p>
 * <p>
 *    The argument <b>guri</b> represents the ID of the Group URI which holds the new folder.
 * </p>
 * <code>uri</code> and <code>guri</code> are exclusives:
 * <ul>
 *   <li>If uri is set then guri is ignored.
 *   <li>If uri is null, then guri is used.
 * </ul>
 * Without both, an error response is sent.
 *
 * <h3> Display and behaviour: </h3>
 *   <code>folderName</code> is converted to a correct URI by checking for and re-coding any non-alphanumerics. Thus
 *   the file system is consistent with the file titles.
 *   <p>If the destination URI is not external, a <code>mkdirs()</code> command is issued to the
 *   file system to create the folder.
 *   If unable to create the folder, an error response is written.
 *
 *   On success, a message page is displayed.
 */
@PublicAPI(ant=PublicAPI.Support.DEPRECATED,layout=PublicAPI.Support.DEPRECATED)
public final class NewFolder extends HttpServlet {

  /** As per requirement for this class. */
  private static final long serialVersionUID = 7042542466524469804L;

  @Override
  public void service(HttpServletRequest req, HttpServletResponse res)
      throws ServletException, IOException {

    if  (! "2.2".equals(GlobalSettings.get("servletApi"))	&& req.getCharacterEncoding() == null) {
        req.setCharacterEncoding("UTF-8");
      }
    
    WebRequest wreq = new WebRequest(req, res);

    // checked the parameters
    String folder_name = wreq.getParameter("folderName");
    String folder_title = wreq.getParameter("folderTitle");
    if ("".equals(folder_title)) folder_title = null;
    String folder_id = wreq.getParameter("folderId");
    if ("".equals(folder_id)) folder_id = null;
    // labels may be sent as a single comma-separated value
    String[] labels = req.getParameterValues("labels");
    if (labels != null && labels.length == 1 && labels[0].contains(",")) labels = labels[0].split(",");

    // ID
    Long uri_id = wreq.getLongParameter("uri", false);
    Long guri_id =  wreq.getLongParameter("guri", false);
    // end checking parameters

    Database db = wreq.getDatabase();
    if (db == null) return;
    Transaction tr = new Transaction(db);
    try {
      tr.begin();

      URI uri = null;
      GroupURI guri = null;

      Permissions perm;
      try {
        perm = CustomFactory.getPermissions();
      } catch (FactoryException ex) {
        wreq.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
            "Failed to load the permissions: " + ex.getMessage());
        tr.abort();
        return;
      }
      boolean filter = false; // whether the URI is external (remote file)
      // -----------------------------------------------------------------------
      // uri_id
      if (uri_id != null) {
        uri = DatabaseQuery.getURIById(db, uri_id);
        if (uri == null) {
          res.sendError(HttpServletResponse.SC_BAD_REQUEST, "URI not found: id=" + uri_id);
          tr.abort();
          return;
        }
        if (!"folder".equals(uri.getType())) {
          res.sendError(HttpServletResponse.SC_BAD_REQUEST, "URI not a folder: id=" + uri_id);
          tr.abort();
          return;
        }
        // check the permission
        EditURICheck echeck = new EditURICheck(uri);
        if (!PermissionManager.check(req, res, db, perm, echeck)) {
          tr.abort();
          return;
        }
        filter = URIRule.isExternal(uri);
        // ------------------------------------------------------------------------
        // guri_id
      } else if (guri_id != null) {
        guri = DatabaseQuery.getGroupURIById(db, guri_id);
        if (guri == null) {
          res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Group URI not found: id=" + guri_id);
          tr.abort();
          return;
        }
        // check the permission
        EditURICheck echeck = new EditURICheck(guri);
        if (!PermissionManager.check(req, res, db, perm, echeck)) {
          tr.abort();
          return;
        }
        filter = URIRule.isExternal(guri);
        // ------------------------------------------------------------------------
      } else {
        res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Destination URI or GroupURI not specified");
        tr.abort();
        return;
      }

      // ----- no folder name submitted: display the form
      if (folder_name == null || "".equals(folder_name)) {
        try {
          XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res));
          tmpl.addObject("uri", uri);
          tmpl.addObject("guri", guri);
          tmpl.resolve();
        } finally {
          tr.commit();
        }
        return;
      }

      // ----- check that the Document ID is not already in use -------
      if (folder_id != null) {
        String host = uri == null ? guri.getHost().getName() : uri.getHost().getName();
        URI existing_uri = DatabaseQuery.getUriByHostDateTime(db, host, folder_id);

        if (existing_uri != null) {
          try {
            XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res));
            tmpl.addObject("title", "Folder ID already in use");
            tmpl.addObject("status", "invalid-parameter");
            tmpl.addObject("message", "There is already a folder or document with this ID.");
            tmpl.addObject("link", "javascript:history.back()");
            tmpl.addObject("linkLabel", "Back");
            tmpl.resolve(Settings.messagePage);
          } catch (XTemplateException ex) {
            res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                "Failed to ouptut error: " + ex.getMessage());
            return;
          } finally {
            tr.abort();
          }
          return;
        }
      }
      // ---------------- check if the folder does not already exists ----------------
      String path = null;
      URI turi;
      if (uri != null) {
        path = uri.getPath() + "/";
      } else {
        path = GroupURIRule.truncatePath(guri.getPath()) + "/";
      }

      String new_folder_name = RuleUtils.replaceNonFolderChars(folder_name);

      path = path + URLCoder.encode(new_folder_name);
      String real_path = URIRule.getRealPath(Settings.getContextPath(), path);
      File f;
      boolean exists = false;
      if (!filter) {
        f = new File(real_path);
        if (f.exists()) {
          exists = true;
        }
      }
      turi = null;
      // look in database.
      if (uri != null) {
        turi = DatabaseQuery.getURIBySchemeHostPortPath(db, uri.getScheme(), uri.getHost().getName(), uri.getPort(), path);
        if (turi != null) {
          exists = true;
        }
      } else {// perform the same test but for guri
        turi = DatabaseQuery.getURIBySchemeHostPortPath(db, guri.getScheme(), guri.getHost().getName(), guri.getPort(), path);
        if (turi != null) {
          exists = true;
        }
      }
      if (exists) {
        try {
          XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res));
          tmpl.addObject("title", "Folder name already in use");
          tmpl.addObject("status", "invalid-parameter");

          String message = "";
          if (!new_folder_name.equals(folder_name)) {
            message = "The folder was renamed because of unsupported characters: " + folder_name
                + " --> " + new_folder_name + "\n\n";
          }
          tmpl.addObject("message", message + "There is already a folder with this name.");

          tmpl.addObject("link", "javascript:history.back()");
          tmpl.addObject("linkLabel", "Back");
          tmpl.resolve(Settings.messagePage);
          tr.commit();
          return;
        } catch (XTemplateException ex) {
          res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
              "Failed to ouptut error response: " + ex.getMessage());
          tr.abort();
          return;
        }
      }
      // ---------------------------------------------------------------------------------------

      if (!filter) {
        f = new File(real_path);
        // we have checked in principle that do not exist
        if (!f.mkdirs()) {
          res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unable to create folder:" + path);
          tr.abort();
          return;
        }
      }
      // create the corresponding URI
      if (uri != null) {
        turi = URIRule.createURIForSchemeHostPortPath(db, tr, uri.getScheme(), uri.getHost()
            .getName(), uri.getPort(), path);
      } else {
        turi = URIRule.createURIForSchemeHostPortPath(db, tr, guri.getScheme(), guri.getHost()
            .getName(), guri.getPort(), path);
      }
      if (turi == null) {
        throw new DatabaseException("Folder could not be allocated to a Group URI:" + path);
      }

      if (URIRule.isValidDocumentID(folder_id)) {
        turi.setDocID(folder_id);
      } else {
        if (!filter) new File(real_path).delete();
        try {
          XTemplate tmpl = null;
          tmpl = new XTemplate(new SiteXTemplateLoader(req, res));
          tmpl.addObject("title", "Folder Could not be Created");
          tmpl.addObject("status", "error");
          tmpl.addObject("message", "There are invalid characters in the Document ID.");
          tmpl.addObject("link", "javascript:history.back()");
          tmpl.addObject("linkLabel", "Back");
          tmpl.resolve(Settings.messagePage);

        } catch (XTemplateException ex) {
          res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
              "Failed to ouptut error response: " + ex.getMessage());
        } finally {
          tr.abort();
        }
        return;
      }
      turi.setType("folder");

      if (labels != null) {
        LabelUtils.setLabels(turi, labels);
      }
      turi.setUserTitle(folder_title);

      if (folder_id != null || labels != null || folder_title != null) {
        // add an XLink to the URI history for this operation
        Member author = DatabaseQuery.getMemberByUsername(db, perm.getUsername());
        URIRule.addURIHistoryXLink(turi, author, db);
      }

      // Commit and start a new transaction so that the URI is persistent in the database
      // before calling the indexer
      tr.commitAndStart();
      // now update the indexer
      IndexMaster.getInstance().indexUrgent(
          db, // the database
          turi, // the URI to be indexed
          DatabaseQuery.getGroupsByURIIdCol(db, turi.getId()).iterator(), // the list of group
          new PSRequester("Creating new folder " + turi.getDecodedPath())); // the requester
      // and commit the update to the database.
      tr.commit();

      XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res));
      tmpl.addObject("title", "Folder created successfully");
      if (new_folder_name.equals(folder_name)) {
        tmpl.addObject("status", "success-reload");
      } else {
        tmpl.addObject("message", "The folder was renamed because of unsupported characters: " + folder_name + " --> " + new_folder_name);
        tmpl.addObject("status", "success-message");

      }
      tmpl.addObject("link", "javascript:psClose()");
      tmpl.addObject("linkLabel", "Close");
      tmpl.resolve(Settings.messagePage);

    } catch (XTemplateException ex) {
      res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
          "Failed to ouptut response: " + ex.getMessage());
    } catch (StartTransactionException ex) {
      res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
          "Failed to start a transaction: " + ex.getMessage());
    } catch (DatabaseException ex) {
      res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
          "Unknown database error: " + ex.getMessage());
      tr.abort();
    } finally {
      if (db != null) {
        db.close();
        db = null;
      }
    }
  }

  @Override
  public String getServletInfo() {
    return "Creates a new Folder.";
  }
}
