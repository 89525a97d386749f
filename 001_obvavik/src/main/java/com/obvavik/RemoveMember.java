/*
 * Handles a GET that withdraws one member from one group. It reads the group and member ids and
 * checks that the caller may edit the group. Then, inside one transaction, it deletes any
 * moderator record tied to the membership and marks the membership deleted by clearing the editor
 * flag and setting the editor flags to "d", keeping the row. A missing group or member raises a
 * DatabaseException that the general catch handles, while a missing membership renders a not-found
 * page. On success it renders a message page or redirects to a site-relative path.
 */
package com.obvavik;

import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.base.customizable.Permissions;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.Moderator;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.base.permission.EditGroupCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.rule.CustomFactory;
import com.obvavik.base.rule.SiteXTemplateLoader;
import com.obvavik.base.web.WebRequest;
import com.obvavik.base.web.WebUtilities;
import com.obvavik.base.web.XTemplate;

import java.io.IOException;
import java.util.Date;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Removes a member from a group.
 */
@PublicAPI(layout = PublicAPI.Support.DEPRECATED, ant = PublicAPI.Support.DEPRECATED)
public final class RemoveMember extends HttpServlet {

  private static final long serialVersionUID = -4797155500327923522L;

  @Override
  public void init(ServletConfig config) throws ServletException {
    super.init(config);
  }

  /**
   * Removes a member from a group.
   *
   * Takes the following parameters:
   * <pre>
   *  - grp: the group id (mandatory)
   *  - mem: the member id (mandatory)
   *  - redirect: the redirection URL if any
   * </pre>
   */
  @Override
  public void doGet(HttpServletRequest req, HttpServletResponse res)
                                      throws ServletException, IOException {

    // Set the character encoding unless the servlet API is 2.2
    // or the encoding has already been set.
    if (!"2.2".equals(GlobalSettings.get("servletApi")) && req.getCharacterEncoding() == null) {
      // This must run before any parameter is read, because the servlet container fixes the
      // request encoding once it parses parameters.
      req.setCharacterEncoding("UTF-8");
    }

    WebRequest web = new WebRequest(req, res);
    Long   groupId  = web.getLongParameter("grp",    true);
    Long   memberId = web.getLongParameter("mem",    true);
    String redirect = req.getParameter("redirect");
    // Only paths starting with "/" are kept. Anything else, such as a full URL, falls back to the
    // message page, since the path is later appended to this host's URL.
    if (redirect != null && !redirect.startsWith("/")) redirect = null;

    Database db = web.getDatabase();
    // No transaction is started when no database is available.
    if (db == null) return;

    Transaction tr = new Transaction(db);
    try {
      tr.begin();

      // ---------------------------------------------- CHECK PERMISSION
      Group group = DatabaseQuery.getGroupById(db, groupId);
      // Throwing here goes to the generic catch below, which aborts the transaction and reports
      // the error through the WebRequest.
      if (group == null) throw new DatabaseException("Group not found: "+groupId);
      Permissions perm = CustomFactory.getPermissions();
      // The transaction is aborted before returning, so nothing read or opened under it is kept.
      if (!PermissionManager.check(req, res, db, perm, new EditGroupCheck(group))) {
        tr.abort();
        return;
      }

      // ---------------------------------------------- DELETE!!
      Member mem = DatabaseQuery.getMemberById(db, memberId);
      if (mem == null) throw new DatabaseException("Member not found: "+memberId);

      // A null result means the member is not in this group. The finally block below aborts the
      // transaction even if rendering the page throws.
      MemberForGroup mfg = DatabaseQuery.getMemberForGroupByGroupIdMemberId(db, groupId, memberId);

      if (mfg == null) {
        res.setContentType("text/html");
        try {
          XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res));
          tmpl.addObject("title", "Not a Member of Group");
          tmpl.addObject("message", mem.getUsername()+" is not currently a Member of the Group "+group.getName());
          tmpl.addObject("status", "not-found");
          tmpl.addObject("link", "javascript:psClose()");
          tmpl.addObject("linkLabel", "Close");
          tmpl.resolve(Settings.messagePage);
        } finally {
          tr.abort();
        }
        return;
      }

      // if there is a moderator for this member and group, delete it as well
      if (mfg.getModerator() != null) {
        Moderator mod = mfg.getModerator();
        // The membership's link is cleared before the moderator row is deleted, so it no longer
        // points at a removed record. That deletion is committed with commit(true) before the
        // membership itself is changed.
        mfg.setModerator(null);
        mod.delete(db);
        tr.commit(true);
      }

      // mark the membership as deleted
      mfg.setEditor(Boolean.FALSE);
      // This is a soft delete: the flags become exactly "d", so any earlier editor flags are
      // dropped and the membership row stays in the database.
      mfg.setEditorFlags("d");

      // The changes are committed before the response or redirect is issued.
      tr.commit();

      if (redirect == null || "".equals(redirect)) {
        res.setContentType("text/html");
        XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res));
        tmpl.addObject("title", "Member removed successfully");
        tmpl.addObject("status", "success-reload");
        tmpl.addObject("link", "javascript:psClose()");
        tmpl.addObject("linkLabel", "Close");
        tmpl.resolve(Settings.messagePage);

      } else {
        // A "t" parameter holding the current time in milliseconds is appended, joined with "&"
        // when the path already has a query and "?" otherwise. For example, "/home?x=1" becomes
        // host + "/home?x=1&t=<millis>".
        res.sendRedirect(WebUtilities.hostURL(req)+redirect +
                         (redirect.indexOf("?") == -1? "?t=" : "&t=")+(new Date()).getTime());
      }
    } catch (StartTransactionException ex) {
      // No abort is needed here because begin() failed and no transaction is open.
      web.sendError(ex);
    } catch (Exception ex) {
      tr.abort();
      web.sendError(ex);
    } finally {
      // The database is closed on every path, including the early returns after permission or
      // membership checks.
      db.close();
      db = null;
    }
  }

  @Override
  public String getServletInfo() { return "Removes a member from a group."; }

}
