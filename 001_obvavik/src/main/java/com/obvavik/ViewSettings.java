/*
 * Shows the application's settings to system administrators, optionally reloading them first. The
 * database serves only the admin permission check inside a short transaction and is closed before
 * any settings are read. When action is "reload", Settings is re-initialised and the webhook
 * manager and account lockout are told to pick up the new values; then each named settings group
 * is turned into template nodes by addSettings and the page is rendered.
 */
package com.obvavik;

import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.rule.SiteXTemplateLoader;
import com.obvavik.base.security.AccountLockout;
import com.obvavik.PublicAPI;
import com.obvavik.base.web.WebRequest;
import com.obvavik.base.web.XTemplate;
import com.obvavik.base.web.XTemplateNode;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.webhook.manager.WebhookManager;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A simple servlet to view settings
 *
 */
@PublicAPI(
    ant    = PublicAPI.Support.SUPPORTED,
    layout = PublicAPI.Support.SUPPORTED)
public final class ViewSettings extends HttpServlet {

  private static final long serialVersionUID = -7336833848909595045L;

  public void doGet(HttpServletRequest req, HttpServletResponse res)
      throws ServletException, IOException {
    // Make sure the encoding is UTF-8
    if (req.getCharacterEncoding() == null) req.setCharacterEncoding("UTF-8");
    WebRequest wreq = new WebRequest(req, res);
    Database db = wreq.getDatabase();
    if (db == null) return;

    Transaction tr = new Transaction(db);
    try {
      tr.begin();

      Permissions perm = new Permissions();
      // On a failed check the method returns without rendering, aborting the transaction first;
      // the finally block still closes the database.
      if (!PermissionManager.check(req, res, db, perm, new AdminSystemCheck(req))) {
        tr.abort();
        return;
      }

      tr.commit();
    } catch (StartTransactionException ex) {
      wreq.sendError(500, "Failed to start transaction: "+ex.getMessage());
      return;
    } catch (DatabaseException ex) {
      tr.abort();
      wreq.sendError(500, "Unknown internal error: "+ex.getMessage());
      return;
    } finally {
      db.close();
      db = null;
    }

    // Reached only after a passed check, since every failure path above returns.
    String action = req.getParameter("action");
    try {
      if ("reload".equals(action)) {
        // Reloading happens before the template is built, so the page shows the freshly loaded
        // values, and WebhookManager and AccountLockout are refreshed after Settings so they read
        // the new ones.
        Settings.init(getServletConfig().getServletContext(), false);
        // update other components
        WebhookManager.updateSettings();
        AccountLockout.retrieveSettings();
      }

      XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res));

      addSettings(tmpl, "global", "global");
      addSettings(tmpl, "database", "database");
      addSettings(tmpl, "jdo", "jdo");
      addSettings(tmpl, "mime", "mime");
      addSettings(tmpl, "web", "web");
      addSettings(tmpl, "groupDefault", "groupdefault");
      addSettings(tmpl, "group", "group");
      addSettings(tmpl, "projectDefault", "projectdefault");

      tmpl.resolve();
    } catch (IOException ex) {
      wreq.sendError(500, "Unknown error: "+ex.getMessage());
    }
  }

  /**
   * Adds one "setting" node per key in the settingsKey group, with the label in its type
   * attribute, the key as name and the value as content; prefix differs from settingsKey only in
   * case, e.g. "groupDefault" is labelled "groupdefault". An empty group adds nothing.
   */
  private void addSettings(XTemplate template, String settingsKey, String prefix) {
    Enumeration<Object> e = Settings.keys(settingsKey);
    while (e.hasMoreElements()) {
      String key = (String)e.nextElement();
      String value = Settings.get(settingsKey, key);
      XTemplateNode propNode = new XTemplateNode();
      propNode.setName("setting");
      propNode.setAttribute("type", prefix);
      propNode.setAttribute("name", key);
      propNode.setObject(value);
      template.addObject("setting", propNode);
    }
  }

  /**
   * @see javax.servlet.GenericServlet#getServletInfo()
   */
  public String getServletInfo() {
    return "Displays ObvaVik settings.";
  }

}
