/*
 * Renders one URI's seed page. It reads paging sizes, the URI and locator ids and display options
 * from the request and its cookies. Inside a transaction it loads the URI, picks a locator, checks
 * view permission, and fills a template with that locator's XLinks and their replies, filtered by
 * the member's display groups and a documentation content role. The transaction is committed after
 * the template resolves and aborted on later failures, and the database is closed once it has been
 * obtained.
 */
package com.obvavik;

import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.base.GroupProperties;
import com.obvavik.common.properties.Settings;
import com.obvavik.base.WebSettings;
import com.obvavik.base.customizable.Permissions;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Locator;
import com.obvavik.db.Predicate;
import com.obvavik.db.Predicates;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.URI;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.rule.CustomFactory;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.LocatorRule;
import com.obvavik.base.rule.SiteXTemplateLoader;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.web.WebRequest;
import com.obvavik.base.web.WebTransaction;
import com.obvavik.base.web.XTemplate;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

@PublicAPI(layout=PublicAPI.Support.DEPRECATED,
           ant =PublicAPI.Support.DEPRECATED)
public final class SeedPage extends HttpServlet {

  /**
   * Page size for the XLinks listed under the locator when the "locatorsize" parameter is absent.
   */
  private static final int DEFAULT_LOCATOR_SIZE = 100;
  /**
   * Page size for the replies under each XLink when the "replysize" parameter is absent.
   */
  private static final int DEFAULT_REPLY_SIZE = 100;
  private static final long serialVersionUID = 5477390281040524845L;

  @Override
  public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    // Set the encoding of the request if not JSDK 2.2
    if (!"2.2".equals(GlobalSettings.get("servletApi"))) {
      if (req.getCharacterEncoding() == null)
        req.setCharacterEncoding("UTF-8");
    }

    WebRequest wreq = new WebRequest(req, res);

    // Default number of locators to load in the locator list.
    int locator_size = wreq.getIntParameter("locatorsize", false, DEFAULT_LOCATOR_SIZE);
    int reply_size = wreq.getIntParameter("replysize", false, DEFAULT_REPLY_SIZE);

    // Stops here if the wrapper recorded an error while reading either size parameter.
    if (wreq.hasError()) return;

    // 'uri' is the database id of the URI we are part of
    Long    uri_id;
    String  frag  = req.getParameter("frag");
    String  loc_id_str  = req.getParameter("loc");
    Long    loc_id;
    try {
      // A non-numeric "uri" or "loc" value is answered with 400 below, while an absent parameter
      // leaves its id null.
      uri_id  = req.getParameter("uri")  == null ? null : new Long(req.getParameter("uri"));
      loc_id  = loc_id_str == null ? null : new Long(req.getParameter("loc"));
    } catch (NumberFormatException ex) {
      res.sendError(HttpServletResponse.SC_BAD_REQUEST, ex.getMessage());
      return;
    }
    // The session is created if needed because the WebTransaction added to the template near the
    // end is built on it.
    HttpSession session = req.getSession(true);

    String behavior = req.getParameter("behavior");
    String archive  = req.getParameter("archive");
    String group    = req.getParameter("group");

    // Stays "both" unless a cookie named with the session prefix plus ".seedType" overrides it.
    String seed_type = "both";

    // see if the cookie contains these values
    Cookie[] ca = req.getCookies();
    if (ca != null) {
      for (Cookie element : ca) {
        // Retrieve the "seedType" cookie
        if (element.getName().equals(WebSettings.get("SessionPrefix")+".seedType")) {
          seed_type = element.getValue();
        } else
          if ((archive == null || "".equals(archive)) && element.getName().equals(WebSettings.get("SessionPrefix")+".archive"))
            archive = element.getValue();
      }
    }
    // With neither a parameter nor a cookie, archive falls back to "hide".
    if (archive == null || "".equals(archive))
      archive = "hide";
    
    Database db = wreq.getDatabase();
    if (db == null)
      return;

    Transaction tr = new Transaction(db);
    try {

      tr.begin();

      URI uri = uri_id == null ? null : DatabaseQuery.getURIById(db, uri_id);

      // A missing "uri" parameter and an unknown id both end here, and a missing one shows as null
      // in the message; the finally block aborts the transaction even if resolving the page
      // throws.
      if (uri == null) {

        try {
          XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res));
          tmpl.addObject("title", "URI not found");
          tmpl.addObject("message", "This seed could not be displayed because the following URI Id was not found: "+uri_id);
          tmpl.addObject("status", "invalid-parameter");
          tmpl.resolve(Settings.messagePage);
        } finally {
          tr.abort();
        }
        return;
      }

      // get the locator
      Locator loc = null;

      // When both are given, a fragment takes precedence over the "loc" id.
      if (frag != null)
        loc = LocatorRule.getLocatorByURIFragment(db, uri, frag);
      else
        loc = DatabaseQuery.getLocatorById(db, loc_id);

      Permissions perm = CustomFactory.getPermissions();

      // check that the user is allowed to view the URI
      if (!PermissionManager.check(req, res, db, perm, new ViewURICheck(uri))) {
        tr.abort();
        return;
      }

      Collection<String> grpc = perm.getDisplayGroups();
      // The "group" parameter narrows the list to that single group only when it is one of the
      // member's display groups; otherwise it is ignored.
      if (group != null && grpc.contains(group)) {
        grpc = Collections.singleton(group);
      }

      XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res, db, uri));
      tmpl.addObject("URIId",  uri_id);

      // Both predicates use the same groups and content-role patterns, "Documentation" or anything
      // starting with "Documentation-"; s pages the locator's XLinks and r pages each XLink's
      // replies.
      Predicate s = Predicates.predicateXLinkForLocatorByGroups(db, grpc).setPaging(1, locator_size);
      s.addPredicate(Predicates.predicateXLinkForLocatorContentRoleLike(db, new String[]{"Documentation", "Documentation-%"}));

      Predicate r = Predicates.predicateXLinkByGroups(db, grpc).setPaging(1, reply_size);
      r.addPredicate(Predicates.predicateXLinksByContentRole(db, new String[]{"Documentation", "Documentation-%"}, null));

      // In the path list, $1 binds to s and $2 binds to r, in the order of the array.
      tmpl.addObject("locator", loc, "XLinksForLocator[$1]/XLink/LocatorsForXLink/Locator/URI/Host|XLinksForLocator[$1]/XLink/Member|XLinksForLocator[$1]/XLink/Contents|XLinksForLocator[$1]/XLink/ModifiedBy|XLinksForLocator[$1]/XLink/Replies[$2]/Member|XLinksForLocator[$1]/XLink/Replies[$2]/Contents|XLinksForLocator[$1]/XLink/Replies[$2]/ModifiedBy", new Object[]{s, r}, true);

      tmpl.addObject("seedType",    seed_type);
      tmpl.addObject("display",    "expand");
      tmpl.addObject("behavior",  behavior);
      tmpl.addObject("timestamp",  req.getParameter("timestamp"));
      tmpl.addObject("uriBehavior",  uri.getBehavior());
      tmpl.addObject("styleOwner",  URIRule.getStyleOwner(db, uri));
      tmpl.addObject("archive",    archive);
      tmpl.addObject("currentDate",  new Date());
      tmpl.addObject("uriString",    URIRule.getURIString(uri));

      // the groups for the document
      Collection<Group> groups = DatabaseQuery.getGroupsByURIIdCol(db, uri.getId());

      // The public group is removed before either group list below is built from this collection.
      groups = GroupRule.removePublicGroup(groups);
      tmpl.addObject("uriGroups", groups.iterator());

      // If the shareDocumentEdits option is off, only show the default group
      // as available to send the seed to. Otherwise show all groups
      Group defaultGroup = URIRule.getDefaultGroupForURI(db, uri_id);

      // A missing shareDocumentEdits property counts as "false", so a default group without it
      // limits edits to itself; without a default group, all of the URI's groups are offered.
      if (defaultGroup != null && "false".equals(GroupProperties.get(db, defaultGroup).getProperty("shareDocumentEdits", "false")))
        tmpl.addObject("editGroups", Collections.singleton(defaultGroup).iterator());
      else
        tmpl.addObject("editGroups", groups.iterator());

      if (loc != null) {
        tmpl.addObject("locatorFragment", loc.getFragment());
      }

      tmpl.addObject("permissions", perm);
      tmpl.addTransaction(new WebTransaction(session, "AcceptXLink", false));

      tmpl.resolve();

      tr.commit();

    } catch (StartTransactionException ex) {
      // The transaction never began here, so only an error reply is sent.
      res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex.getMessage());
    } catch (Exception ex) {
      tr.abort();
      res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex.getMessage());
    } finally {
      db.close();
      db = null;
    }
  }

  @Override
  public String getServletInfo() {
    return "Displays a seed as a page.";
  }

}
