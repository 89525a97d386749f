/*
 * Renders the comments page for one document (URI) with its locators, their comments and the first
 * level of replies. doGet first reads paging, sort, display and archive settings from parameters
 * and cookies. It then finds the URI, either by id from a request attribute or parameter, or by
 * scheme, host, port and path. It checks view permission against a named group or the URI's own
 * group, and builds the display groups. It then fills a template whose URI object lists nested
 * locator, comment and reply paths, each filtered by a predicate. An AcceptXLink web transaction
 * is registered before the template is resolved and the database transaction is committed.
 */
package com.obvavik;

import com.obvavik.base.FoundationException;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.base.WebSettings;
import com.obvavik.base.customizable.Permissions;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.Predicates;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.URI;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.rule.CustomFactory;
import com.obvavik.base.rule.HostRule;
import com.obvavik.base.rule.SiteXTemplateLoader;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.web.WebRequest;
import com.obvavik.base.web.WebTransaction;
import com.obvavik.base.web.XTemplate;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Controls the display of the document comments page.
 * 
 * Handles get request with optional parameters.
 * 
 * You need to supply a uri id or a path (and optionally group).
 */
@PublicAPI(layout=PublicAPI.Support.DEPRECATED, ant=PublicAPI.Support.DEPRECATED)
public final class XLinksForURI extends HttpServlet {

// Class attributes -----------------------------------------------------------------------------

  private static final long serialVersionUID = -7890017476546741830L;

  /** Maximum number of locators per URI **/
  private static final int DEFAULT_LOCATOR_SIZE = 200;

  /** Default number of replies to display **/
  private static final int DEFAULT_REPLY_SIZE = 100;

// Servlet methods ------------------------------------------------------------------------------

  @Override
  public void doGet(HttpServletRequest req, HttpServletResponse res) 
      throws ServletException, IOException {
    // Use UTF-8 to decode parameter values
    if (!"2.2".equals(GlobalSettings.get("servletApi")) && req.getCharacterEncoding() == null)
      req.setCharacterEncoding("UTF-8");
    // All parameter reads go through this wrapper, and hasError() ends the request once any of
    // them has failed.
    WebRequest wreq = new WebRequest(req, res);
    // Read parameters
    int locator_size = wreq.getIntParameter("locatorsize", false, DEFAULT_LOCATOR_SIZE);
    // Locators default to 200 and replies to 100; both become page sizes in the predicates given
    // to the template.
    int reply_size = wreq.getIntParameter("replysize", false, DEFAULT_REPLY_SIZE);
    if (wreq.hasError())
      return;
     
    // Get document parameters
    Long uri_id = (Long) req.getAttribute("com.obvavik.parameter.uri");
    String uri_param = req.getParameter("uri");
    try {
      if (uri_id == null && uri_param != null) 
        uri_id = Long.valueOf(uri_param);
    } catch (NumberFormatException ex) {
      // A non-numeric id is rejected with 400 before any database is opened.
      res.sendError(HttpServletResponse.SC_BAD_REQUEST, 
          "URI Id " + uri_param + " is not valid");
      return;
    }
    String path = req.getParameter("path");
    String groupname = req.getParameter("group");
    // The session is created if missing, because the AcceptXLink web transaction below is bound to
    // it.
    HttpSession session = req.getSession(true); 
    String sort_by = req.getParameter("sortBy");
    if (sort_by == null || "".equals(sort_by))
      sort_by = "date";
    // Only "expand" or "expand-search" sets xlink_expand, which adds comment contents to the
    // template paths; the default is "collapse".
    String xlink_display = req.getParameter("display");
    if (xlink_display == null || "".equals(xlink_display))
      xlink_display = "collapse";
    String archive = req.getParameter("archive");
    // Edits to the document count only when the parameter is exactly "true".
    boolean doc_edits = "true".equals(req.getParameter("docEdits"));
    // Indicates whether XLink contents are expanded
    boolean xlink_expand = "expand-search".equals(xlink_display) 
      || "expand".equals(xlink_display);
    // Seed URN type permitted for document
    String seed_type = "both";
    // Determine session variables from cookies (if no session var)
    Cookie[] ca = req.getCookies();
    // Cookie names are the SessionPrefix setting plus ".seedType" or ".archive"; the seed type
    // cookie always replaces "both", the archive cookie is read only when no archive parameter was
    // given, and the last matching cookie wins.
    if (ca != null) {
      for (Cookie element : ca) {
          if (element.getName().equals(WebSettings.get("SessionPrefix") + ".seedType"))
            seed_type = element.getValue();
          else if (archive == null || "".equals(archive))
            if (element.getName().equals(WebSettings.get("SessionPrefix") + ".archive"))
              archive = element.getValue();
        }
    }
    // Archived comments are hidden by default
    if (archive == null || "".equals(archive)) 
      archive = "hide";
    // Archived comments are included only for the exact value "show".
    boolean show_archive = "show".equals(archive);
      
    
    // Get database
    Database db = wreq.getDatabase();
    if (db == null)
      return;
    
    Transaction tr = new Transaction(db);
    try {
      // Start transaction
      tr.begin();
      
      URI uri = null;
      // If uri load it
      if (uri_id != null) {
        // A lookup by id that finds nothing answers 400, aborts the transaction and stops.
        uri = DatabaseQuery.getURIById(db, uri_id);
        if (uri == null) {
          res.sendError(HttpServletResponse.SC_BAD_REQUEST, 
              "URI not found for URI Id: " + uri_id);
          tr.abort();
          return;
        }
      } else {
        // This parameter is required if there is no URI ID
        if (path == null) {
          res.sendError(HttpServletResponse.SC_BAD_REQUEST, 
          "uri or path parameter required");
          tr.abort();
          return;
        }

        // Scheme and port fall back to the document settings; a non-numeric port answers 400 and
        // aborts.
        String scheme = req.getParameter("scheme");
        if (scheme == null)
          scheme = Settings.getDocumentScheme();
        String port_param = req.getParameter("port");
        Integer port = Settings.getDocumentPort();
        try {
          if (port_param != null) 
            port = Integer.valueOf(port_param);
        } catch (NumberFormatException ex) {
          res.sendError(HttpServletResponse.SC_BAD_REQUEST, 
              "Port " + port_param + " is not valid");
          tr.abort();
          return;
        }
        // The host is not a parameter; it comes from the request's server name, resolved through
        // host aliases.
        String host = HostRule.resolveAlias(db, req.getServerName());
        
        // The lookup uses the URL-encoded path, and the not-found message shows that encoded form.
        path = RuleUtils.URLEncodeFilepath(path, "UTF-8");
        uri = DatabaseQuery.getURIBySchemeHostPortPath(db, scheme, host, port, path);
        if (uri == null) {
          String message = "URI not found for scheme: "+scheme+", port: "+port+", path: "+path;
          res.sendError(HttpServletResponse.SC_BAD_REQUEST, message);
          tr.abort();
          return;
        }
      }

      // With a group name, permission is checked for that group and the URI; without one, the
      // URI's group is used only to choose the site format.
      Group grp = null;
      Permissions perm = CustomFactory.getPermissions();
      if (groupname != null) {
        grp = DatabaseQuery.getGroupByName(db, groupname);
        if (!PermissionManager.check(req, res, db, perm, new ViewURICheck(grp, uri))) {
          tr.abort();
          return;
        }
      } else {
        // Use the group of the URI for the site format
        grp = URIRule.getGroupForURI(db, uri.getId());
        if (!PermissionManager.check(req, res, db, perm, new ViewURICheck(uri))) {
          tr.abort();
          return;
        }
      }
        // The copy lets "admin" be removed without changing the permissions object's own
        // collection; admin stays only when allgroups is "true".
        Collection<String> disp_grps = new ArrayList<String>(perm.getDisplayGroups());
        
        // Hide admin groups
        if (!"true".equals(req.getParameter("allgroups"))) 
          disp_grps.remove("admin");
        
      res.setContentType("text/html; charset=UTF-8");
      XTemplate tmpl = null;
      // A group switches the loader to its owner directory and site format; otherwise the default
      // site loader is used.
      if (grp != null)
        tmpl = new XTemplate(new SiteXTemplateLoader(req, res, grp.getOwnerDirectory(), grp.getSiteFormat()));
      else
        tmpl = new XTemplate(new SiteXTemplateLoader(req, res));
      tmpl.addObject("URIString", URIRule.getURIString(uri));
      tmpl.addObject("status", "success");
      tmpl.addObject("permissions", perm);
      tmpl.addObject("sortby", sort_by);
      tmpl.addObject("display", xlink_display);
      tmpl.addObject("seedType", seed_type);
      tmpl.addObject("archive", archive);
      // The URI object added next resolves $1 to the link/attachment role filter, $2 to the
      // locator comments filtered by group, archive and doc edits (page 1 of locator_size), and $3
      // to replies filtered by group and archive (page 1 of reply_size).
      tmpl.addObject("time", Long.valueOf(System.currentTimeMillis()));

      // URI META information
      tmpl.addObject("URI", uri, 
          "Host | Locators/XLinksForLocator[$2]/XLink/Member | "+
          "Locators/XLinksForLocator[$2]/XLink/ModifiedBy | "+
          "Locators/XLinksForLocator[$2]/XLink/StatusChangedBy | "+
          "Locators/XLinksForLocator[$2]/XLink/AssignedTo | "+
          "Locators/XLinksForLocator[$2]/XLink/Replies[$3]/Member | "+
          "Locators/XLinksForLocator[$2]/XLink/Replies[$3]/ModifiedBy | "+
          "Locators/XLinksForLocator[$2]/XLink/Replies[$3]/StatusChangedBy | "+
          "Locators/XLinksForLocator[$2]/XLink/Replies[$3]/AssignedTo"+
          // First level of replies
          (xlink_expand? " | "+
          "Locators/XLinksForLocator[$2]/XLink/Replies[$3]/Contents | "+
          "Locators/XLinksForLocator[$2]/XLink/Replies[$3]/LocatorsForXLink[$1]/Locator/URI/Host | "+
          "Locators/XLinksForLocator[$2]/XLink/Contents" :"")+
          " | Locators/XLinksForLocator[$2]/XLink/LocatorsForXLink[$1]/Locator/URI/Host", 
          new Object[]{
          Predicates.predicateXLinkForLocatorRoleContains(db, new String[]{"link","attachment"}),
          // Filter and size restrictions for locator groups count
          Predicates.predicateXLinkForLocatorByGroups(db, disp_grps, show_archive, 
				  doc_edits, true, false, true).setPaging(1, locator_size),
		  // Filter and size restrictions for reply groups count
		  Predicates.predicateXLinkByGroups(db, disp_grps, show_archive).setPaging(1, reply_size)
          }, true);
      // AcceptXLink transaction required always
      tmpl.addTransaction(new WebTransaction(session, "AcceptXLink", false));
      // Resolving renders the page with the AcceptXLink transaction attached, and the commit
      // follows so that all reads stay inside the transaction.
      tmpl.resolve();

      tr.commit();

    } catch (StartTransactionException ex) {
      // begin() failed, so there is nothing to abort; the error goes through the static sender
      // with the servlet configuration.
      WebRequest.sendError(req, res, ex, getServletConfig());
    } catch (FoundationException | DatabaseException ex) {
      // The transaction started, so it is aborted before the error is reported.
      tr.abort();
      WebRequest.sendError(req, res, ex, getServletConfig());
    } finally {
      // Closes the database on every path once one was obtained, including the early returns
      // inside the try.
      db.close();
      db = null;
    }
  }

  @Override
  public String getServletInfo() {
    return "Displays XLinks (comments) for a URI (document)";
  }

}
