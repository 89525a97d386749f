package com.obvavik;

import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.customizable.Permissions;
import com.obvavik.base.rule.CustomFactory;
import com.obvavik.base.rule.SiteXTemplateLoader;
import com.obvavik.PublicAPI;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.base.web.WebRequest;
import com.obvavik.base.web.XTemplate;
import com.obvavik.base.web.XTemplateNode;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.MemberForGroup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Shows the administrators and allows you to remove administrators.
 *
 * <p>Requires admin permission.
 *
 * <h3>Parameters:</h3>
 * <ul>
 * <li><code>page</code> &ndash; (integer, default: <code>1</code>) the page of administrators to list</li>
 * <li><code>pagesize</code> &ndash; (integer, default: <code>1000</code>) the number of administrators per page</li>
 * </ul>
 *
 * @deprecated 5.9500
 */
@PublicAPI(layout=PublicAPI.Support.SUPPORTED,ant=PublicAPI.Support.UNSUPPORTED)
@Deprecated
public final class EditAdmin extends HttpServlet {

  /**
   * As per JavaDoc specification.
   */
  private static final long serialVersionUID = -6737628693918125706L;

  /**
   * The default "pagesize" value if that parameter is not specified in the query.
   */
  private static final int DEFAULT_MAX_NB = 1000;

  /**
   * Only generates the content and doesn't do anything else right now.
   * @param req The servlet request.
   * @param res The servlet response.
   * @exception ServletException Any servlet exception.
   * @exception IOException Any I/O exception.
   */
  @Override
  public void doGet(HttpServletRequest req, HttpServletResponse res)
      throws ServletException, IOException {

        // deprecated
        res.setHeader("Warning", "299 - \"Deprecated API\" \"5.9500\"");

    // use UTF-8 unless running in a 2.2 servlet environment
    if (!"2.2".equals(GlobalSettings.get("servletApi")) && req.getCharacterEncoding() == null)
      req.setCharacterEncoding("UTF-8");

    // create WebRequest object and parse request
    WebRequest wreq = new WebRequest(req, res);

    // read the parameters
    int page = wreq.getIntParameter("page", false, 1);
    int pagesize = wreq.getIntParameter("pagesize", false, DEFAULT_MAX_NB);
    // When parameter parsing reports an error, the request ends here before any database object is
    // obtained.
    if (wreq.hasError()) return;

    // get the database object
    Database db = wreq.getDatabase();
    // Returning before the try skips the finally block, which is correct because there is no
    // database to close.
    if (db == null) return;

    // start transaction
    Transaction tr = new Transaction(db);
    try {

      // start transaction
      tr.begin();

      // get the permissions object
      Permissions perm = CustomFactory.getPermissions();

      // check security
      if (!PermissionManager.check(req, res, db, perm, new AdminSystemCheck(req))) {
        tr.abort();
        return;
      }

      // get the admin group
      Group grp = DatabaseQuery.getGroupByName(db, "admin");

      // load template
      XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res));

      // create list of members in group
      Iterator<MemberForGroup> grp_memi = DatabaseQuery.getMembersForGroupByGroupIdAlpha(db,
          page, pagesize, grp.getId());
      // The members are copied into a list so the whole query result is read while the transaction
      // is still open.
      List<XTemplateNode> grp_mems = new ArrayList<>();
      while (grp_memi.hasNext()) {
        MemberForGroup mfg = grp_memi.next();
        XTemplateNode mfg_node = new XTemplateNode();
        mfg_node.setObject(mfg);
        mfg_node.setXpath("Member | Moderator");
        // The email child is only added for listed members.
        if (mfg.getListed()) {
          XTemplateNode dnode = new XTemplateNode();
          dnode.setName("email");
          dnode.setObject(mfg.getMember().getEmail());
          mfg_node.addChild(dnode);
        }
        grp_mems.add(mfg_node);
      }
      tmpl.addObject("groupMembers", grp_mems.iterator());

      // add objects
      tmpl.addObject("group", grp);

      // resolve the template
      tmpl.resolve();

      // end transaction
      tr.commit();

    } catch (StartTransactionException ex) {
      // There is no abort here because begin() itself failed, so there is no transaction to roll
      // back.
      req.setAttribute("javax.servlet.error.request_uri", req.getRequestURI());
      req.setAttribute("javax.servlet.error.servlet_name", getServletName());
      req.setAttribute("javax.servlet.error.exception", ex);
      res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
          "Failed to start transaction: "+ex.getMessage());
    } catch (Exception ex) {
      // This rolls back the read transaction before the error is sent. The finally block still
      // closes the database.
      tr.abort();
      req.setAttribute("javax.servlet.error.request_uri", req.getRequestURI());
      req.setAttribute("javax.servlet.error.servlet_name", getServletName());
      req.setAttribute("javax.servlet.error.exception", ex);
      res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
          "Unknown error: "+ex.getMessage());
    } finally {
      db.close();
      db = null;
    }

  }

  /**
   * Deletes marked members and shows the page as for doGet.
   * @param req The servlet request.
   * @param res The servlet response.
   * @exception ServletException Any servlet exception.
   * @exception IOException Any I/O exception.
   */
  @Override
  public void doPost(HttpServletRequest req, HttpServletResponse res)
      throws ServletException, IOException {

        // deprecated
        res.setHeader("Warning", "299 - \"Deprecated API\" \"5.9500\"");

    // use UTF-8 unless running in a 2.2 servlet environment
    if (!"2.2".equals(GlobalSettings.get("servletApi")) && req.getCharacterEncoding() == null)
      req.setCharacterEncoding("UTF-8");

    // get the database object
    Database db = WebRequest.getDatabase(res);
    if (db == null) return;

    // start transaction
    Transaction tr = new Transaction(db);
    try {

      // start transaction
      tr.begin();

      // get the permissions object
      Permissions perm = CustomFactory.getPermissions();

      // check security
      if (!PermissionManager.check(req, res, db, perm, new AdminSystemCheck(req))) {
        // A failed check must still end the transaction. The finally block closes the database
        // afterwards.
        tr.abort();
        return;
      }

      // go through Administrators, deleting marked ones
      Group grp = DatabaseQuery.getGroupByName(db, "admin");
      // This walks every member of the group, not one page, so the GET "page" and "pagesize"
      // parameters never limit which members can be deleted.
      Iterator<MemberForGroup> mfgi = grp.getMembersForGroup();
      boolean all_deleted = true;
      while (mfgi.hasNext()) {
        MemberForGroup mfg = mfgi.next();
        // Only the exact value "yes" for "delete" plus the membership id removes a member. A
        // missing parameter or any other value keeps the member and clears all_deleted.
        if ("yes".equals(req.getParameter("delete"+mfg.getId()))) {

          // remove user details as well
          new UserDetailsManager().remove(mfg.getMember().getId());

          // remove from group
          mfg.delete(db);

        } else {
          all_deleted = false;
        }
      }

      // all_deleted stays true only when every listed member was marked, or when the admin group
      // has no members at all. The deletions already issued inside the loop are then undone by the
      // abort below, so a request can never leave the group empty.
      if (all_deleted) {
        try {
          // load template
          XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res));

          // create an error page
          tmpl.addObject("title", "Cannot delete all administrators");
          tmpl.addObject("status", "error");
          tmpl.addObject("message", "You must leave at least one administrator. "+
              "Please click on Back and correct the form.");
          tmpl.addObject("link", "javascript:history.back()");
          tmpl.addObject("linkLabel", "Back");

          // The abort in the finally block runs even if resolving the error page throws, so the
          // deletions are rolled back on every path out of this branch.
          tmpl.resolve();

        } finally { tr.abort(); }
        // Returning here skips both the commit and the final doGet, so the error page is the whole
        // response.
        return;
      }

      // end transaction
      tr.commit();

    } catch (StartTransactionException ex) {
      req.setAttribute("javax.servlet.error.request_uri", req.getRequestURI());
      req.setAttribute("javax.servlet.error.servlet_name", getServletName());
      req.setAttribute("javax.servlet.error.exception", ex);
      res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
          "Failed to start transaction: "+ex.getMessage());
      return;
    } catch (Exception ex) {
      // Any other failure rolls back the deletions made so far before the error is sent.
      tr.abort();
      req.setAttribute("javax.servlet.error.request_uri", req.getRequestURI());
      req.setAttribute("javax.servlet.error.servlet_name", getServletName());
      req.setAttribute("javax.servlet.error.exception", ex);
      res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
          "Unknown error: "+ex.getMessage());
      return;
    } finally {
      // This runs on every exit from the try, including the early returns after a failed
      // permission check. doGet then opens its own database object.
      db.close();
      db = null;
    }

    // show admins again
    doGet(req, res);

  }

  /**
   * Returns the servlet information.
   * @see javax.servlet.GenericServlet#getServletInfo()
   */
  @Override
  public String getServletInfo() {
    return "Returns the list of Administrators.";
  }

}
