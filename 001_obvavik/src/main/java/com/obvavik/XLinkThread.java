/*
 * Renders the page for one comment (XLink), either alone or as the whole thread under its root
 * comment with the replies. doGet reads and checks the request parameters, then opens a
 * transaction and loads the comment, its locator and its URI. It checks view permission, picks a
 * template loader from the URI's group, fills the template and resolves it. A missing comment
 * renders a "not-found" message page instead. A failure to start the transaction is reported
 * without an abort, other foundation or database errors abort first, and the database is closed in
 * finally.
 */
package com.obvavik;

import com.obvavik.base.FoundationException;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.base.customizable.Permissions;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Locator;
import com.obvavik.db.Predicates;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.ViewXLinkCheck;
import com.obvavik.base.rule.CustomFactory;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.LocatorRule;
import com.obvavik.base.rule.SiteXTemplateLoader;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.web.WebRequest;
import com.obvavik.base.web.XTemplate;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@PublicAPI(layout=PublicAPI.Support.DEPRECATED, ant=PublicAPI.Support.DEPRECATED)
public final class XLinkThread extends HttpServlet {

// Class attributes -----------------------------------------------------------------------------

  private static final long serialVersionUID = 1856648451505067065L;

  /** Default number of replies to display */
  private static final int DEFAULT_REPLY_SIZE = 1000;

// Servlet methods ------------------------------------------------------------------------------
	
  /**
   * @see javax.servlet.http.HttpServlet#doGet(HttpServletRequest, HttpServletResponse)
   */
  @Override
  public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    // Use UTF-8 to decode parameter values
    if (!"2.2".equals(GlobalSettings.get("servletApi")) && req.getCharacterEncoding() == null)
      req.setCharacterEncoding("UTF-8");
    // All parameter reads go through this wrapper, and hasError() below ends the request once any
    // of them has failed, before a database is opened.
    WebRequest wr = new WebRequest(req, res);
    // Read parameters	
    Long xlink_id = wr.getLongParameter("xl", true);// XLink Id - only required parameter
    String behavior = req.getParameter("behavior");
    String archive = req.getParameter("archive");
    // Threading is on unless the parameter is exactly "no", so a missing parameter shows the full
    // thread.
    boolean thread = !"no".equals(req.getParameter("thread"));
    // Caps how many replies are fetched; 1000 when the parameter is absent.
    int reply_size = wr.getIntParameter("replysize", false, DEFAULT_REPLY_SIZE);
    if (wr.hasError()) return;

    // Archived comments are hidden by default
    if (archive == null || "".equals(archive)) 
      archive = "hide";
	// Get database
    Database db = wr.getDatabase();
    // Returning here, before the try, keeps the finally block from calling close() on a null
    // database.
    if (db == null) return;
    Transaction tr = new Transaction(db);
    try {
      // begin() sits inside the try so a StartTransactionException reaches its own catch, which
      // skips abort() because no transaction started.
      tr.begin();
	  // Get XLink
	  XLink xl = DatabaseQuery.getXLinkById(db, xlink_id);
      // An unknown or deleted id renders the generic message page with status "not-found" and a
      // link that closes the window, then aborts the transaction and stops.
      if (xl == null) {
        XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res));
        tmpl.addObject("title", "Comment already deleted");
        tmpl.addObject("status", "not-found");
        tmpl.addObject("message", "This comment has already been deleted please reload or refresh the original page.");
        tmpl.addObject("link", "javascript:window.close()");
        tmpl.addObject("linkLabel", "Close");
        tmpl.resolve(Settings.messagePage);
        tr.abort();
        return;
      }
      // The locator and URI are needed both for the permission check and for the URI and locator
      // values given to the template.
      Locator loc = LocatorRule.getLocatorByXLink(db, xl);
      URI uri = URIRule.getURIByLocator(db, loc); 
        
      Permissions perm = CustomFactory.getPermissions();
      // On a failed check the transaction is aborted and nothing is rendered here.
      if (!PermissionManager.check(req, res, db, perm, new ViewXLinkCheck(uri, xl))) {
        tr.abort();
        return;
      }
      // Display groups filter the replies below, and the add groups reach the template as an
      // iterator.
      Collection<String> disp_grps = perm.getDisplayGroups();
      Collection<Group> add_grps = GroupRule.getGroupsByNames(db, perm.getAddGroups());
      // Check if site format is overriden for this group
      Group grp = URIRule.getGroupForURI(db, uri.getId());
        
      // The content type is set before resolve() writes any output.
      res.setContentType("text/html; charset=UTF-8");
      // Output XML
      XLink xl_root = XLinkRule.getThreadRoot(xl);
		
      // A group for the URI switches the loader to that group's owner directory and site format;
      // otherwise the default site loader is used.
      XTemplate tmpl = null;
      if (grp != null)
        tmpl = new XTemplate(new SiteXTemplateLoader(req, res, grp.getOwnerDirectory(), grp.getSiteFormat()));
      else
        tmpl = new XTemplate(new SiteXTemplateLoader(req, res));
     
     // URI
      tmpl.addObject("URI", uri, "Host");
      tmpl.addObject("uriFilterPath", URIRule.getURIString(uri));
      // Locator
      tmpl.addObject("locatorFragment", loc.getFragment());
      tmpl.addObject("locid", loc.getId());
      // XLinks
      if (!thread) {
        // With threading off, only the requested comment is shown; $1 in the path string takes the
        // first array entry, a predicate that keeps only locators with the role "link" or
        // "attachment".
        tmpl.addObject("XLink", xl, 
        "Member | ModifiedBy | StatusChangedBy | AssignedTo | Contents | LocatorsForXLink[$1]/Locator/URI/Host",
          new Object[]{Predicates.predicateXLinkForLocatorRoleContains(db, new String[]{"link","attachment"})},false);
      } else if (PermissionManager.check(req, db, perm, new ViewXLinkCheck(uri, xl_root))) {
        // The root is added only if the viewer may also see it; if not, no "XLink" object is set,
        // though the replies are still added below.
        tmpl.addObject("XLink", xl_root, "Member | ModifiedBy | StatusChangedBy | AssignedTo | Contents | "
            + "LocatorsForXLink[$1]/Locator/URI/Host", 
        new Object[]{Predicates.predicateXLinkForLocatorRoleContains(db, new String[]{"link","attachment"})},false);
      }
      tmpl.addObject("display", "expand");
      tmpl.addObject("behavior", behavior);
      tmpl.addObject("archive", archive);
      tmpl.addObject("time", Long.valueOf(new java.util.Date().getTime()));
      if (grp != null) {
        tmpl.addObject("groupname", grp.getName());
      }
      // XLink replies
      if (thread) {
        // Replies of the root, filtered by display groups, include archived ones only when archive
        // is "show", and are fetched as page 1 of reply_size; only the "attachment" role is kept
        // for their locators.
        tmpl.addObject("replies", DatabaseQuery.getRepliesByGroupsArchivedAccepted(db, xl_root, disp_grps, "show".equals(archive), true, 1, reply_size).iterator(),
        "Member | ModifiedBy | StatusChangedBy | AssignedTo | Contents |"+
        "LocatorsForXLink[$1]/Locator/URI/Host",
          new Object[]{Predicates.predicateXLinkForLocatorRoleContains(db, "attachment")},false);
      }
      tmpl.addObject("permissions", perm);
      tmpl.addObject("addGroups", add_grps.iterator());
      tmpl.addObject("status", "success");
      tmpl.addObject("siteformat", GlobalSettings.get("siteFormat"));
      // The commit follows resolve() so that all reads made while rendering stay inside the
      // transaction.
      tmpl.resolve();
      tr.commit();
    } catch (StartTransactionException ex) {
      wr.sendError(ex);
    } catch (FoundationException | DatabaseException ex) {
      // The transaction started, so it is aborted before the error is reported.
      tr.abort();
      wr.sendError(ex);
    } finally {
      // Runs on every path once a database was obtained, including the early returns inside the
      // try.
      db.close();
      db = null;
    }
  }

  @Override
  public String getServletInfo() {
    return "Displays a comment and any replies to it.";
  }

}
