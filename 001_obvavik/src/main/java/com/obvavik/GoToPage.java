/*
 * Looks up a comment by the ID in the request attribute left by a forwarding servlet, or else in
 * the parameter "xl", then redirects to the thread page of that comment in its main group's layout
 * page. It answers 404 when either the comment or its group cannot be found. The database comes
 * from the WebRequest and is closed once the lookup ends.
 */
package com.obvavik;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.web.WebRequest;
import com.obvavik.common.properties.TemplateConstants;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.XLink;

/**
 * Sends the user to a comment in the layout page of its group: the thread of the comment
 * <code>xl</code>, or of the thread root a forwarding servlet left in the request attribute
 * <code>com.obvavik.xlinkid</code>.
 */
public final class GoToPage extends HttpServlet {

  private static final long serialVersionUID = 1L;

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    WebRequest wr = new WebRequest(req, res);
    Object root = req.getAttribute("com.obvavik.xlinkid");
    Long id = root instanceof Long ? (Long) root : wr.getLongParameter("xl", true);
    // Stops once WebRequest has flagged an error, so no query runs with an unusable ID.
    if (wr.hasError()) return;
    Database db = wr.getDatabase();
    // Without a database nothing is queried, and the finally below is never reached, so it never
    // closes a null.
    if (db == null) return;
    try {
      XLink xl = DatabaseQuery.getXLinkById(db, id);
      Group grp = xl == null ? null : XLinkRule.getMainGroup(xl);
      if (grp == null) {
        wr.sendError(HttpServletResponse.SC_NOT_FOUND, "No comment " + id);
        return;
      }
      // For group "news" and ID 42 the target is the site prefix +
      // "/fullpage/news/comment/thread?xlink.id=42".
      res.sendRedirect(TemplateConstants.get("sitePrefix", req.getContextPath()) + "/fullpage/" + grp.getName()
          + "/comment/thread?xlink.id=" + id);
    } catch (DatabaseException ex) {
      wr.sendError(ex);
    } finally {
      db.close();
    }
  }

  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    // A POST is answered exactly like a GET.
    doGet(req, res);
  }

}
