package com.obvavik.load.servlets;

import com.obvavik.base.permission.EditURICheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.base.web.WebRequest;
import com.obvavik.base.web.WebUtilities;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Member;
import com.obvavik.db.util.GroupURIs;
import com.obvavik.load.LoadingThread;
import com.obvavik.load.LoadingThreadFactory;
import com.obvavik.load.LoadingZone;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.SAXException;

/**
 * Deprecated servlet that starts a loading process for a group. POST builds the process from an
 * XML request body, and GET uses the default loading thread. Both reply 202 with the thread's XML
 * and a deprecation Warning header.
 */
@Deprecated
public final class StartLoading extends HttpServlet {

  private static final long serialVersionUID = -726798687746734618L;

  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse res)
      throws ServletException, IOException {
    // force UTF-8
    if (req.getCharacterEncoding() == null) {
      // This must run before any parameter is read. Otherwise the container has already decoded
      // the parameters with its default charset.
      req.setCharacterEncoding("UTF-8");
    }
    // check if deprecated
    if (WebUtilities.deprecatedError(req, res)) return;
    // get details from request
    WebRequest wreq = new WebRequest(req, res);
    String group = wreq.getParameter("group", true);
    if (group == null) {
      return;
    }
    RequestDetails details = handlePermissions(req, res);
    // A null result means an error response was already sent, or the database was unavailable.
    if (details == null) return;
    InputStream in = req.getInputStream();
    ProcessThread thread;
    try {
      // check for preview mode
      if ("preview".equals(req.getParameter("mode"))) {
         // Preview threads get no destination or group owner.
         thread = LoadingThreadFactory.createPreviewFromXMLRequest(in, details.username, details.group,
             req.getSession().getId(), details.customs);
      } else {
        LoadingThread lthread = LoadingThreadFactory.createFromXMLRequest(in, details.username,
                    details.contributor, details.group, req.getSession().getId(), details.customs);
        // The loading zone is removed after the load only when the request carried an "uploadid".
        lthread.setRemoveLoadingZone(req.getParameter("uploadid") != null);
        lthread.setGroupowner(details.groupowner);
        lthread.setDestination(details.url);
        thread = lthread;
      }
    } catch (SAXException ex) {
      // 400 for bad request
      res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid XML request: "+ex.getLocalizedMessage());
      return;
    }
    ProcessManager manager = ProcessManager.getInstance();
    manager.start(thread);
    res.getWriter().write(thread.toXML());
    res.setStatus(HttpServletResponse.SC_ACCEPTED);
    res.setHeader("Warning", "299 - \"Deprecated API\" \"5.9500\"");
  }

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse res)
      throws ServletException, IOException {
    // force UTF-8
    if (req.getCharacterEncoding() == null) {
      req.setCharacterEncoding("UTF-8");
    }
    // check if deprecated
    if (WebUtilities.deprecatedError(req, res)) return;
    // get details from request
    WebRequest wreq = new WebRequest(req, res);
    String group = wreq.getParameter("group", true);
    if (group == null) {
      return;
    }
    RequestDetails details = handlePermissions(req, res);
    if (details == null) return;
    LoadingThread thread = LoadingThreadFactory.createDefault(details.username,
        details.contributor, details.group, details.customs);
    thread.setRemoveLoadingZone(req.getParameter("uploadid") != null);
    thread.setGroupowner(details.groupowner);
    thread.setDestination(details.url);
    ProcessManager manager = ProcessManager.getInstance();
    manager.start(thread);
    res.getWriter().write(thread.toXML());
    res.setStatus(HttpServletResponse.SC_ACCEPTED);
    res.setHeader("Warning", "299 - \"Deprecated API\" \"5.9500\"");
  }

// private helpers ================================================================================

  /**
   * handle session, access, permissions
   *
   * @param req     the request
   * @param res     the response
   *
   * @return null if an error occurred, and the {@link RequestDetails} otherwise.
   *
   * @throws IOException for anything going wrong
   * @throws ServletException for anything going wrong
   */
  private RequestDetails handlePermissions(HttpServletRequest req, HttpServletResponse res)
      throws IOException, ServletException {
    // get details from request
    String group = req.getParameter("group");
    String url = req.getParameter("url");
    // get database
    Database db = WebRequest.getDatabase(res);
    if (db == null) return null;
    // start transaction
    Transaction tr = new Transaction(db);
    try {
      tr.begin();
      Permissions perm = new Permissions();

      // look for the group
      Group thegroup;
      // A leading digit means the value is a group id, so "42" is looked up by id and "acme" by
      // name. A value like "4x" makes parseLong throw, which surfaces as a ServletException.
      if (Character.isDigit(group.charAt(0))) {
        thegroup = DatabaseQuery.getGroupById(db, Long.parseLong(group));
      } else {
        thegroup = DatabaseQuery.getGroupByName(db, group);
      }
      if (thegroup == null) {
        res.sendError(HttpServletResponse.SC_NOT_FOUND, "Group not found with parameter "+group);
        tr.abort();
        return null;
      }

      // if there is no url, use the default group folder (and folder); otherwise strip trailing slashes
      if (url == null) {
        // With no "url" parameter, the destination is the group's default folder with its path
        // truncated, plus the optional "folder" parameter.
        GroupURI guri = GroupURIRule.getDefaultGroupURI(thegroup);
        if (guri != null) {
          url = GroupURIs.truncatePath(GroupURIRule.getURIString(guri));
          // check for folder parameter
          String folder = req.getParameter("folder");
          if (folder != null && !folder.isEmpty())
            url = url + '/' + folder;
        } else {
          res.sendError(HttpServletResponse.SC_BAD_REQUEST, "No destination url and no default group folder for group "+group);
          tr.abort();
          return null;
        }
      } else {
        // Removes every trailing slash, so "/docs//" becomes "/docs".
        while (url.endsWith("/")) {
          url = url.substring(0, url.length() - 1);
        }
      }

      // prepare our return object
      RequestDetails details = new RequestDetails();

      // convert to absolute URL
      try {
        // The URL is decoded before being made absolute. The permission check below uses the raw
        // value.
        details.url = URIRule.computeURL(URLDecoder.decode(url, "utf-8"), db);
      } catch (MalformedURLException ex) {
        res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid destination url: "+url+" ("+ex.getMessage()+")");
        tr.abort();
        return null;
      }
      // check can edit this folder or in this group
      if (!PermissionManager.check(req, res, db, perm, new EditURICheck(thegroup, url))) {
        // Each early return aborts first so the transaction is not left open.
        tr.abort();
        return null;
      }

      Member mem = DatabaseQuery.getMemberById(db, perm.getMemberId());

      details.username = mem.getUsername();
      details.contributor = perm.getAddEditXLinks();
      // The group is detached because the loading thread uses it after the database is closed in
      // the finally block.
      details.group = db.getPersistenceManager().detachCopy(thegroup);
      details.groupowner = thegroup.getOwnerDirectory();

      // get the upload ID
      String uploadid = req.getParameter("uploadid");
      // create a loading zone
      details.customs = new LoadingZone(thegroup.getName(), thegroup.getOwnerDirectory(), mem.getId(), uploadid);

      // commit changes
      tr.commit();

      // return our created details
      return details;

    } catch (StartTransactionException ex) {
      // The transaction never began, so there is nothing to abort. Execution falls through to the
      // final return null.
      WebRequest.sendError(req, res, ex, getServletConfig());

    } catch (Exception ex) {
      // Any other failure rolls back the transaction and is rethrown to the container.
      tr.abort();
      throw new ServletException(ex);

    } finally {
      // finish with database
      db.close();
      // The database is closed on every path, including the successful return.
      db = null;
    }
    // if we got there, something went wrong
    return null;
  }

// inner classes ==================================================================================

  @SuppressWarnings("UnusedDeclaration")
  private static final class RequestDetails {
    /**
     * The username of the member making the request
     */
    String username;
    /**
     * Whether to allow contributor functions
     */
    boolean contributor;
    /**
     * The owner directory of the relevant group
     */
    String groupowner;
    /**
     * The group for this request.
     */
    Group group;
    /**
     * The destination URL.
     */
    URL url;
    /**
     * A loading zone.
     */
    LoadingZone customs;
  }

}
