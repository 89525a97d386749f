/*
 * Serves an admin-only form and applies it to move stored URIs from one scheme, host, port and
 * path prefix to another. doGet checks the admin permission and renders the form with an anti-CSRF
 * token. doPost repeats the permission check, validates that token, resolves the target host and
 * any groups to attach, rewrites each matching URI, then collects the group URIs whose coverage
 * may have shifted. Those edits are committed first, and only afterwards is
 * GroupURIRule.updateURIs run on each collected group URI, before a summary page lists old and new
 * strings. Each request opens its own Database and closes it in finally.
 */
package com.obvavik;

import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.rule.SiteXTemplateLoader;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.PublicAPI;
import com.obvavik.base.web.WebRequest;
import com.obvavik.base.web.WebUtilities;
import com.obvavik.base.web.XTemplate;
import com.obvavik.base.web.XTemplateDoc;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.URI;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@PublicAPI(
    ant    = PublicAPI.Support.UNSUPPORTED,
    layout = PublicAPI.Support.UNSUPPORTED)
public final class MoveURIs extends HttpServlet {

  private static final long serialVersionUID = 1364359806290324418L;

  /**
   * Form page rendered by doGet; the two below are the summary shown after a successful move and
   * the generic page used for error messages.
   */
  private static XTemplateDoc tdoc = new XTemplateDoc("moveuris/MoveURIs.xsl");
  private static XTemplateDoc smes_tdoc = new XTemplateDoc("moveuris/MoveURIsMessage.xsl");
  private static XTemplateDoc message_tdoc = new XTemplateDoc("messagepage/MessagePage.xsl");

  public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    // Make sure the encoding is UTF-8
    if (req.getCharacterEncoding() == null) req.setCharacterEncoding("UTF-8");

    Database db = WebRequest.getDatabase(res);
    if (db == null) return;
    Transaction tr = new Transaction(db);
    try {
      tr.begin();
      Permissions perm = new Permissions();
      // On a failed check the method returns without rendering anything itself, aborting the
      // transaction first.
      if (!PermissionManager.check(req, res, db, perm, new AdminSystemCheck(req))) {
        tr.abort();
        return;
      }
      res.setContentType("text/html");
      XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res));
      // getSession(true) creates a session if none exists, so the token can be issued even on a
      // first visit; doPost checks the submitted form with validateAntiCSRFToken.
      tmpl.addObject("csrf-token", SecurityUtils.getAntiCSRFToken(req.getSession(true)));
      tmpl.resolve(tdoc);
      tr.commit();
    } catch (StartTransactionException ex) {
      WebRequest.sendError(req, res, ex, getServletConfig());
      return;
    } catch (Exception ex) {
      tr.abort();
      WebRequest.sendError(req, res, ex, getServletConfig());
      return;
    } finally {
      // Runs on every exit path, including the early return after a failed permission check.
      db.close();
      db = null;
    }
  }

  public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    // Make sure the encoding is UTF-8
    if (req.getCharacterEncoding() == null) req.setCharacterEncoding("UTF-8");

    Map<String, String> params = WebUtilities.parametersToHash(req);
    WebRequest wreq = new WebRequest(req, res);
    Database db = wreq.getDatabase();
    if (db == null) return;
    Transaction tr = new Transaction(db);
    try {
      tr.begin();

      // System check.
      Permissions perm = new Permissions();
      if (!PermissionManager.check(req, res, db, perm, new AdminSystemCheck(req))) {
        tr.abort();
        return;
      }

      // Check the anti-CSRF token.
      SecurityUtils.validateAntiCSRFToken(req);

      // Gather host for the new URIs.
      String host_name = params.get("hostNew").toLowerCase();
      // The new host must already exist; an unknown name produces an explanatory page and a commit
      // with nothing modified, rather than creating the host.
      Host host = DatabaseQuery.getHostByName(db, host_name);
      if (host == null) {
        res.setContentType("text/html");
        XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res));
        tmpl.addObject("title", "Host does not exist");
        tmpl.addObject("message", "The host "+host_name+" does not exits, please create it using Admin > Hosts");
        tmpl.addObject("status", "invalid-paramater");
        tmpl.resolve(message_tdoc);
        tr.commit();
        return;
      }

      // Old URI params.
      String scheme_old = params.get("schemeOld");
      String host_old = params.get("hostOld").toLowerCase();
      Integer port_old = null;
      // A missing or non-numeric port falls back to 80, since Integer.valueOf throws
      // NumberFormatException both for null and for text such as "abc".
      try { port_old = Integer.valueOf(params.get("portOld")); } catch (NumberFormatException ex) { port_old = 80; }
      // The old path is lowercased and loses one trailing slash, so "/Docs/" becomes "/docs", the
      // prefix later stripped from each matching path.
      String path_old = params.get("pathOld").toLowerCase();
      if (path_old.endsWith("/")) path_old = path_old.substring(0, path_old.length()-1);

      // New URI params.
      String scheme_new = params.get("schemeNew");
      String host_new = params.get("hostNew").toLowerCase();
      Integer port_new = null;
      try { port_new = Integer.valueOf(params.get("portNew")); } catch (NumberFormatException ex) { port_new = 80; }
      // The new path keeps its case for URIs, while guri_path_new below is the lowercased copy
      // used for group URIs and for the parent lookup.
      String path_new = params.get("pathNew");
      if (path_new.endsWith("/")) path_new = path_new.substring(0, path_new.length()-1);
      String guri_path_new = path_new.toLowerCase(); // lower case group URI path as well

      // Modify group URIs?
      String change_guris = params.get("groupURIs");

      // Add groups?
      String[] add_grps = req.getParameterValues("addGroups");
      Collection<Group> add_grpc = new ArrayList<>();
      // An empty first value means no groups were chosen; otherwise every name must resolve, and a
      // single unknown name shows a Back page and aborts before any URI is touched.
      if (add_grps != null && "".equals(add_grps[0])) {
        add_grps = null;
      } else if (add_grps != null) {
        for (String addGrp : add_grps) {
          Group grp = DatabaseQuery.getGroupByName(db, addGrp);
          if (grp != null) {
            add_grpc.add(grp);
          } else {
            res.setContentType("text/html");
            try {
              XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res));
              tmpl.addObject("title", "Group Not Found");
              tmpl.addObject("status", "not-found");
              tmpl.addObject("message", "Group "+addGrp+" not found. Please click on Back and correct the group name.");
              tmpl.addObject("link", "javascript:history.back()");
              tmpl.addObject("linkLabel", "Back");
              tmpl.resolve(message_tdoc);
            } finally {
              tr.abort();
            }
            return;
          }
        }
      }

      // Find matching URIs and modify.
      Collection<URI> uris = DatabaseQuery.getURIsBySchemeHostPortSubpathCol(db, scheme_old, host_old, port_old, path_old);
      Iterator<URI> urii = uris.iterator();
      Collection<String> uris_mod = new ArrayList<>();
      Collection<String> guris_mod = new ArrayList<>();
      Collection<String> guris_up = new ArrayList<>();
      while (urii.hasNext()) {
        URI uri = urii.next();
        String path = uri.getPath();

        if (path != null) {
          // An empty old path matches every path; otherwise the prefix is replaced, e.g. old
          // "/docs" and new "/archive" turn "/docs/a.html" into "/archive/a.html", and the before
          // and after strings go to the summary.
          if ("".equals(path_old) || path.startsWith(path_old)) {
            path = path_new + path.substring(path_old.length());
            String old = URIRule.getURIString(uri);

            uri.setScheme(scheme_new);
            uri.setHost(host);
            uri.setPath(path);
            uri.setPort(port_new);

            uris_mod.add(old+" --> "+URIRule.getURIString(uri));
          }
        }

        // Add the groups to the URI.
        if (add_grps != null && !add_grpc.isEmpty()) {
          // Groups are attached to every URI the query returned, including those whose path is
          // null or failed the prefix test above.
          XLinkRule.modifyGroupsByURI(db, uri, null, add_grpc, null);
        }
      }

      // Modify group URIs referring to the path.
      Collection<GroupURI> guris_update = new ArrayList<>();
      // Both lookups run before any group URI is changed, so guris_new reflects what already sat
      // under the new location.
      Collection<GroupURI> guris_new = DatabaseQuery.getGroupURIsBySchemeHostPortSubpathCol(db, scheme_new, host_new, port_new, guri_path_new);
      Collection<GroupURI> guris_old = DatabaseQuery.getGroupURIsBySchemeHostPortSubpathCol(db, scheme_old, host_old, port_old, path_old);
      // When groupURIs is "yes" the old group URIs get the same prefix rewrite as URIs, using the
      // lowercased new path; otherwise they stay in place and are queued for updateURIs.
      if ("yes".equals(change_guris)) {
        // Loop through GroupURIs at start path and modify them.
        Iterator<GroupURI> gurii = guris_old.iterator();
        while (gurii.hasNext()) {
          GroupURI guri = gurii.next();
          String path = guri.getPath();
          if (path != null) {
            if ("".equals(path_old) || path.startsWith(path_old)) {
              path = guri_path_new + path.substring(path_old.length());
              String old = GroupURIRule.getURIString(guri);

              guri.setScheme(scheme_new);
              guri.setHost(host);
              guri.setPath(path);
              guri.setPort(port_new);
              guris_mod.add(old+" --> "+GroupURIRule.getURIString(guri));
            }
          }
        }
      } else {
        guris_update.addAll(guris_old);
      }
      // Add the new ones without duplicates.
      guris_new.removeAll(guris_update);
      guris_update.addAll(guris_new);


      // Get the group URIs matching the parent of the old path.
      int i = path_old.lastIndexOf('/');
      // Parent of the old path: "/docs/sub" gives "/docs", "/docs" gives "", and an empty path has
      // no slash so the step is skipped.
      if (i != -1) {
        String subpath = path_old.substring(0, i);
        Collection<GroupURI> oldc = URIRule.matchGroupURIs(db, scheme_old, host_old, port_old, subpath);
        // Update those.
        oldc.removeAll(guris_update);
        guris_update.addAll(oldc);
      }

      // Get the group URIs matching the parent of the new path.
      i = guri_path_new.lastIndexOf('/');
      // Same parent lookup for the new location, so group URIs covering the parent of either the
      // source or the destination are refreshed.
      if (i != -1) {
        String subpath = guri_path_new.substring(0, i);
        Collection<GroupURI> newc = URIRule.matchGroupURIs(db, scheme_new, host_new, port_new, subpath);
        // Update those.
        newc.removeAll(guris_update);
        guris_update.addAll(newc);
      }

      // The URI and group URI edits are committed here, before the refresh loop below runs against
      // them.
      tr.commit(true);

      db.discardCache();

      // Each collected group URI is recorded for the summary and then refreshed through
      // GroupURIRule.updateURIs.
      Iterator<GroupURI> gurii = guris_update.iterator();
      while (gurii.hasNext()) {
        GroupURI guri = gurii.next();
        guris_up.add(GroupURIRule.getURIString(guri));
        GroupURIRule.updateURIs(db, guri);
      }

      res.setContentType("text/html");
      XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res));
      tmpl.addObject("urisMod", uris_mod.iterator());
      tmpl.addObject("gurisMod", guris_mod.iterator());
      tmpl.addObject("gurisUp", guris_up.iterator());
      tmpl.resolve(smes_tdoc);
      tr.commit();
    } catch (StartTransactionException ex) {
      // Begin failed, so no abort is attempted; any other exception aborts the transaction and
      // returns 500.
      wreq.sendError(500, "Failed to start transaction: "+ex.getMessage());
      return;
    } catch (Exception ex) {
      tr.abort();
      wreq.sendError(500, ex);
      return;
    } finally {
      db.close();
      db = null;
    }
  }

  public String getServletInfo() {
    return "Handles editing of groups.";
  }

}
