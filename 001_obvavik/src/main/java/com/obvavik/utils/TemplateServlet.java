package com.obvavik.utils;

import com.obvavik.base.permission.AuthenticatedInternalCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.PermissionException;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.customizable.Permissions;
import com.obvavik.base.rule.CustomFactory;
import com.obvavik.base.rule.SiteXTemplateLoader;
import com.obvavik.base.web.WebRequest;
import com.obvavik.base.web.XTemplate;
import com.obvavik.base.web.XTemplateDoc;
import com.obvavik.db.Database;
import com.obvavik.db.Transaction;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class TemplateServlet extends HttpServlet {

  private static final long serialVersionUID = -9080379560033134652L;

  private XTemplateDoc tdoc;

  @Override
  public final void init(ServletConfig config) throws ServletException {
    super.init(config);
    this.tdoc = new XTemplateDoc(getXslPath());
  }

  @Override
  public final void service(HttpServletRequest req, HttpServletResponse res)
      throws ServletException, IOException {
    this.tdoc = new XTemplateDoc(getXslPath());
    // Set the request encoding format
    if (req.getCharacterEncoding() == null) req.setCharacterEncoding("UTF-8");
    // Avoid caching
    res.setHeader("Cache-Control", "no-store");
    res.setHeader("Pragma", "no-cache");
    res.setDateHeader("Expires", 0);
    // Get connection to database
    Database db = WebRequest.getDatabase(res);
    if (db == null) return;
    Transaction tr = null;
    try {
      // Start a transaction
      tr = new Transaction(db);
      tr.begin();
      // Get the permissions
      Permissions perm = CustomFactory.getPermissions();
      // Check permissions
      PermissionCheck pc = getPermissionCheck(req, db);
      if (!PermissionManager.check(req, res, db, perm, pc)) {
        tr.abort();
        return;
      }
      XTemplate tmpl = new XTemplate(req);
      updateXTemplate(req, res, db, tr, perm, tmpl);
      SiteXTemplateLoader sxtl = new SiteXTemplateLoader(req, res);
      tmpl.setLoader(sxtl);
      tmpl.resolve(this.tdoc);
      tr.commit();

    } catch (Exception e) {
      if (tr != null) tr.abort();
      req.setAttribute("javax.servlet.error.request_uri", req.getRequestURI());
      req.setAttribute("javax.servlet.error.servlet_name", getServletName());
      req.setAttribute("javax.servlet.error.exception", e);
      res.sendError(500, "Unknown error: " + e.getMessage());

    } finally {
      db.close();
    }
  }

  /**
   * Update the template.
   *
   * @param req the http request
   * @param res the http response
   * @param db the database
   * @param tr the current transaction
   * @param perm the current permissions
   * @param tmpl the template to update
   */
  public abstract void updateXTemplate(
      HttpServletRequest req,
      HttpServletResponse res,
      Database db,
      Transaction tr,
      Permissions perm,
      XTemplate tmpl)
      throws Exception;

  /**
   * Specify the path of the XSL stylesheet to use as a template.
   *
   * @return the path
   */
  public abstract String getXslPath();

  /**
   * Returns the permission required for this operation.
   *
   * @param req the http request
   * @param db the database
   * @return the corresponding permission check
   */
  public PermissionCheck getPermissionCheck(HttpServletRequest req, Database db)
      throws PermissionException {
    return new AuthenticatedInternalCheck();
  }
}
