/*
 * Servlet that lists every host with its aliases on GET and, on POST, creates a host, deletes a
 * host with its URIs, renames a host, switches it between external and internal, or renames,
 * deletes and adds its aliases. Each handler obtains a database, begins a Transaction, requires
 * the admin system check, and then either commits or aborts; the finally block closes the
 * database. doPost picks its action from request parameters, and after a successful commit it
 * calls doGet to render the updated list. New names are lowercased and refused when any host or
 * alias already has them. hostModified may commit, restart mail and begin again in the middle of a
 * request.
 */
package com.obvavik;

import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.TemplateConstants;
import com.obvavik.base.customizable.Permissions;
import com.obvavik.db.CommitTransactionException;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.HostAlias;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.URI;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.rule.CustomFactory;
import com.obvavik.base.rule.SiteXTemplateLoader;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.web.WebRequest;
import com.obvavik.base.web.WebTransaction;
import com.obvavik.base.web.XTemplate;

import java.io.IOException;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Displays and edits host aliases.
 *
 */
@PublicAPI(ant=PublicAPI.Support.SUPPORTED, layout=PublicAPI.Support.SUPPORTED)
public final class EditHostAliases extends HttpServlet {

  /**
   * As per Java recommendation.
   */
  private static final long serialVersionUID = 2954357265243103511L;

  /**
   * Displays the list of hosts with their aliases.
   */
  @Override
  public void doGet(final HttpServletRequest req, final HttpServletResponse res)
      throws ServletException, IOException {

    // Defaults the parameter encoding to UTF-8 only when the configured servlet API is not 2.2 and
    // the client sent none; this must happen before any parameter is read, or parameters may
    // decode with the container default.
    if (!"2.2".equals(GlobalSettings.get("servletApi"))
        && req.getCharacterEncoding() == null) {
      req.setCharacterEncoding("UTF-8");
    }

    // A null database ends the request before any transaction exists, so the finally block below
    // never closes a null db.
    Database db = WebRequest.getDatabase(res);
    if (db == null) return;
    Transaction tr = new Transaction(db);
    try {
      tr.begin();

      Permissions perm = CustomFactory.getPermissions();
      // On a failed admin check the still-empty transaction is aborted and nothing is rendered
      // here.
      if (!PermissionManager.check(req, res, db, perm, new AdminSystemCheck(req))) {
        tr.abort();
        return;
      }

      XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res));
      // changesSaved is true when doPost forwards here, because the request method is still POST.
      tmpl.addObject("changesSaved", Boolean.valueOf("POST".equals(req.getMethod())));
      // The host iterator is handed to the template under the name HostAliases, which the message
      // page uses to list each host's aliases.
      tmpl.addObject("hosts", DatabaseQuery.getAllHostsAlpha(db, false, -1, -1).iterator(),
          "HostAliases");
      tmpl.resolve(Settings.messagePage);
      tr.commit();
    } catch (StartTransactionException ex) {
      // The transaction never began, so there is nothing to abort; the standard servlet error
      // attributes are set before the 500 is sent.
      req.setAttribute("javax.servlet.error.request_uri", req.getRequestURI());
      req.setAttribute("javax.servlet.error.servlet_name", getServletName());
      req.setAttribute("javax.servlet.error.exception", ex);
      res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
          "Failed to start transaction: "+ex.getMessage());
    } catch (Exception ex) {
      // Any other failure aborts the open transaction before reporting a 500.
      tr.abort();
      req.setAttribute("javax.servlet.error.request_uri", req.getRequestURI());
      req.setAttribute("javax.servlet.error.servlet_name", getServletName());
      req.setAttribute("javax.servlet.error.exception", ex);
      res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
          "Unknown error: "+ex.getMessage());
    } finally {
      // Runs on every path once db is non-null, including the early returns.
      db.close(); db = null;
    }
  }

  /**
   * Handles the form to save host aliases and their URIs.
   */
  @Override
  public void doPost(final HttpServletRequest req, final HttpServletResponse res)
      throws ServletException, IOException {

    if (!"2.2".equals(GlobalSettings.get("servletApi"))
        && req.getCharacterEncoding() == null) {
      req.setCharacterEncoding("UTF-8");
    }

    // A session is created if the client has none.
    HttpSession session = req.getSession(true);
    new WebTransaction(session, "EditGroupURIs", false);
    Database db = WebRequest.getDatabase(res);
    if (db == null) return;
    Transaction tr = new Transaction(db);
    try {
      tr.begin();

      Permissions perm = CustomFactory.getPermissions();
      if (!PermissionManager.check(req, res, db, perm, new AdminSystemCheck(req))) {
        tr.abort();
        return;
      }

      // create=yes takes priority over delete=yes; when neither is set, the request modifies an
      // existing host.
      if (!"yes".equals(req.getParameter("create"))) {
        if ("yes".equals(req.getParameter("delete"))) {

          String host_name = req.getParameter("host");
          if (host_name == null) {
            res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Missing parameter host.");
            tr.abort();
            return;
          }
          Host host = DatabaseQuery.getHostByName(db, host_name);
          if (host == null) {
            res.sendError(HttpServletResponse.SC_NOT_FOUND, "Host "+host_name+" was not found.");
            tr.abort();
            return;
          }

          // A referenced host is not deleted; the abort sits in a finally block so it still runs
          // if rendering the error page throws.
          if (DatabaseQuery.isHostReferenced(db, host)) {
            try {
              XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res));
              tmpl.addObject("title", "Host still being referenced");
              tmpl.addObject("status", "error");
              tmpl.addObject("message", host.getName()+" is still referenced and cannot be deleted.");
              tmpl.addObject("link", "javascript:history.back()");
              tmpl.addObject("linkLabel", "Back");
              tmpl.resolve(Settings.messagePage);
              res.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            } finally {
              tr.abort();
            }
            return;
          }

          // The host's URIs are removed through URIRule before the host itself is deleted.
          Iterator<URI> uris = DatabaseQuery.getURIsByHost(db, host).iterator();
          while (uris.hasNext()) {
            URI uri = uris.next();
            URIRule.deleteURI(db, uri);
          }

          host.delete(db);
          // May commit and begin a new transaction, so the deletion can already be saved before
          // the final commit.
          hostModified(req, tr);
        } else {
          String host_name = req.getParameter("host");
          if (host_name == null) {
            res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Missing parameter host.");
            tr.abort();
            return;
          }
          Host host = DatabaseQuery.getHostByName(db, host_name);
          if (host == null) {
            res.sendError(HttpServletResponse.SC_NOT_FOUND, "Host "+host_name+" was not found.");
            tr.abort();
            return;
          }

          // The alias iterator is taken before the host is changed, and the loop below uses it
          // whichever branch runs.
          Iterator<HostAlias> aliases = host.getHostAliases();
          // Only one of external, internal or modify acts, checked in that order.
          if ("yes".equals(req.getParameter("external"))) host.setExternal(Boolean.TRUE);
          else if ("yes".equals(req.getParameter("internal"))) host.setExternal(Boolean.FALSE);
          else if ("yes".equals(req.getParameter("modify"))) {
            String host_name_new = req.getParameter("name").toLowerCase();
            // The new name is compared with every host and alias, including this host's own
            // current name.
            if (DatabaseQuery.getHostByName(db, host_name_new) != null
                || DatabaseQuery.getHostAliasByName(db, host_name_new) != null) {
              try {
                displayInUseError(req, res, host_name_new);
              } finally {
                tr.abort();
              }
              return;
            }
            host.setName(host_name_new);
            hostModified(req, tr);
          }
          while (aliases.hasNext()) {
            HostAlias alias = aliases.next();
            // Alias fields are keyed by alias id: for id 5, modify5=yes renames it to the
            // lowercased name5, and only otherwise does delete5=yes delete it.
            if ("yes".equals(req.getParameter("modify"+alias.getId()))) {
              String alias_name = req.getParameter("name"+alias.getId()).toLowerCase();
              if (DatabaseQuery.getHostByName(db, alias_name) != null
                  || DatabaseQuery.getHostAliasByName(db, alias_name) != null) {
                try {
                  displayInUseError(req, res, alias_name);
                } finally {
                  tr.abort();
                }
                return;
              }
              alias.setName(alias_name);
              // A commit(true) follows each alias change before the next alias is examined.
              tr.commit(true);
            } else if ("yes".equals(req.getParameter("delete"+alias.getId()))) {
              alias.delete(db);
              tr.commit(true);
            }
          }
          // A non-empty nameNew adds one new alias, checked against existing names in the same
          // way.
          String name_new = req.getParameter("nameNew");
          if (name_new != null && !"".equals(name_new)) {
            name_new = name_new.toLowerCase();
            if (DatabaseQuery.getHostByName(db, name_new) != null
                || DatabaseQuery.getHostAliasByName(db, name_new) != null) {
              try {
                displayInUseError(req, res, name_new);
              } finally {
                tr.abort();
              }
              return;
            }
            HostAlias alias = HostAlias.create(db);
            alias.setName(name_new);
            host.addHostAliases(alias);
          }
        }
      } else {
        String newHostName = req.getParameter("newHost");
        if (newHostName == null || newHostName.isEmpty()) {
          res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Missing parameter newHost.");
          tr.abort();
          return;
        }
        newHostName = newHostName.toLowerCase();
        if (DatabaseQuery.getHostByName(db, newHostName) != null
            || DatabaseQuery.getHostAliasByName(db, newHostName) != null) {
          // Unlike the other branches, the abort here is not in a finally block, so if rendering
          // throws, the outer catch aborts instead.
          displayInUseError(req, res, newHostName);
          tr.abort();
          return;
        }
        Host newHost = Host.create(db);
        newHost.setName(newHostName);
        if ("yes".equals(req.getParameter("external"))) newHost.setExternal(Boolean.TRUE);
        // insert returns the stored host, which replaces the local reference.
        newHost = newHost.insert(db);
        hostModified(req, tr);
      }
      // Every early return above skips this commit and also skips the doGet call at the end.
      tr.commit();
    } catch (StartTransactionException ex) {
      req.setAttribute("javax.servlet.error.request_uri", req.getRequestURI());
      req.setAttribute("javax.servlet.error.servlet_name", getServletName());
      req.setAttribute("javax.servlet.error.exception", ex);
      res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
          "Failed to start transaction: "+ex.getMessage());
      return;
    } catch (Exception ex) {
      tr.abort();
      req.setAttribute("javax.servlet.error.request_uri", req.getRequestURI());
      req.setAttribute("javax.servlet.error.servlet_name", getServletName());
      req.setAttribute("javax.servlet.error.exception", ex);
      res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
          "Unknown error: "+ex.getMessage());
      return;
    } finally {
      db.close(); db = null;
    }
    // Reached only after a successful commit; doGet opens its own database and transaction to
    // render the result.
    doGet(req, res);
  }

  /**
   * Acts only when the emailDomain constant is pshosts and restartMailServer is not false. It
   * commits first so the restarted mail setup sees the change, then begins again so the caller's
   * later commit or abort has a transaction. Reordering these steps would break one or the other.
   */
  private void hostModified(final HttpServletRequest req, final Transaction tr)
      throws CommitTransactionException, StartTransactionException {
    if ("pshosts".equals(TemplateConstants.get("emailDomain"))
        && ! "false".equals(req.getParameter("restartMailServer"))) {
      tr.commit();
      Initialise.stopMail();
      Initialise.initMail(Settings.getServletContext());
      tr.begin();
    }
  }

  @Override
  public String getServletInfo() {
    return "Handles editing host aliases.";
  }

  /**
   * Renders the message page with a 400 status; it throws Exception, so callers wrap it to make
   * sure the transaction is aborted.
   */
  private void displayInUseError(final HttpServletRequest req,
      final HttpServletResponse res, final String name) throws Exception {
    XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res));
    tmpl.addObject("title", "Name already in used.");
    tmpl.addObject("status", "invalid-parameter");
    tmpl.addObject("message", "Host name " + name + " is already being used.");
    tmpl.addObject("link", "javascript:history.back()");
    tmpl.addObject("linkLabel", "Back");
    tmpl.resolve(Settings.messagePage);
    res.setStatus(HttpServletResponse.SC_BAD_REQUEST);
  }

}
