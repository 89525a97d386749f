/*
 * Servlet that collects the distinct, non-empty labels on the xlinks of one group, or of every
 * display group except "admin", over a window of recent days, and renders them through a site
 * template. Request parameters are read and checked first, then a database transaction wraps the
 * permission check, the xlink query and the template rendering. The cut-off time is now minus
 * "days-ago" days, seven when the parameter is absent. A permission failure aborts the transaction
 * and returns, while query or rendering errors abort it and send an error response.
 */
package com.obvavik.label;

import com.obvavik.PublicAPI;
import com.obvavik.base.FoundationException;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.base.customizable.Permissions;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.XLink;
import com.obvavik.base.util.LabelUtils;
import com.obvavik.base.permission.AuthenticatedInternalCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.ViewGroupCheck;
import com.obvavik.base.rule.CustomFactory;
import com.obvavik.base.rule.SiteXTemplateLoader;
import com.obvavik.base.web.WebRequest;
import com.obvavik.base.web.XTemplate;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Lists the distinct labels found on the xlinks of a group, or of all the groups the user can see.
 * 
 * @deprecated This service is deprecated.
 */
@PublicAPI(layout=PublicAPI.Support.DEPRECATED, ant=PublicAPI.Support.DEPRECATED)
public final class ListLabels extends HttpServlet {

  /**
   * Serial version ID.
   */
  private static final long serialVersionUID = 5646995831083728218L;

  /**
   * A day in milliseconds.
   */
  private static final int DAY_IN_MILLIS = 86400000;

  /**
   * The default number of days.
   */
  private static final long DEFAULT_DAYS_AGO = 7l;

  /**
   * Encoding is set before the WebRequest reads parameters, so that values are decoded as UTF-8
   * whenever the request gives no charset.
   */
  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    // Make sure we get the right format for the servlet
    if (!"2.2".equals(GlobalSettings.get("servletApi")) && req.getCharacterEncoding() == null)
      req.setCharacterEncoding("UTF-8");
    
    // Initialise
    WebRequest wr = new WebRequest(req, res);
    
    // No group: simply list all the labels we can see
    Long groupId = wr.getLongParameter("grp", false);
    // A malformed "grp" value leaves an error on the request, so processing stops before any
    // database work.
    if (wr.hasError()) return;

    // Default to getting the labels by day
    Long daysAgo = wr.getLongParameter("days-ago", false, DEFAULT_DAYS_AGO);
    if (wr.hasError()) return;
    // Zero or negative values are rejected because they would move the cut-off to now or into the
    // future.
    if (daysAgo <= 0) {
      wr.sendError(HttpServletResponse.SC_BAD_REQUEST, "Parameter 'days-ago' must be a positive integer.");
      return;
    }

    // Calculate date
    Calendar c = Calendar.getInstance();
    // The long times int product stays long, so large day counts do not overflow an int: days-ago
    // 7 subtracts 7 × 86400000 = 604800000 ms.
    c.setTimeInMillis(c.getTimeInMillis()-(daysAgo*DAY_IN_MILLIS));
    
    Database db = WebRequest.getDatabase(res);
    if (db == null) return;
    Transaction tr = null;

    // Every return inside this try, including the permission exits, passes through the finally
    // block, which closes the database.
    try {
      tr = new Transaction(db);
      tr.begin();
      
      // What are the permissions?
      Permissions perm = CustomFactory.getPermissions();
      
      Collection<String> labels = new ArrayList<String>();
      Collection<String> gnames = null; // group names
      
      // Check the permissions
      if (groupId != null) {
        Group group = DatabaseQuery.getGroupById(db, groupId);
        // A failed check returns early, and the transaction is aborted first so it is not left
        // open.
        if (!PermissionManager.check(req, res, db, perm, new ViewGroupCheck(group))) {
          tr.abort();
          return;
        }
        gnames = Collections.singleton(group.getName());
      } else {
        if (!PermissionManager.check(req, res, db, perm, new AuthenticatedInternalCheck())) {
          tr.abort();
          return;
        }
        // The visible groups are copied into a new list so that removing "admin" does not change
        // the collection held by the permissions object.
        gnames = new ArrayList<String>(perm.getDisplayGroups());
        gnames.remove("admin");
      }
      
      // Do the query
      Collection<XLink> xls = DatabaseQuery.getXLinksByCriteria(db, gnames, null, true, c.getTime(), null, c.getTime(), null, null, 
          new String[] { "XRef%" }, null, false, true, null, null, null, null, null, -1);
      for (XLink xl : xls) {
        String[] labelsArray = LabelUtils.getLabels(xl); 
        for (int i = 0; i < labelsArray.length; i++) {
          // The list keeps labels in first-seen order and drops duplicates and empty strings; the
          // contains call scans the whole list each time.
          if (!labels.contains(labelsArray[i]) && labelsArray[i].length() > 0) {
            labels.add(labelsArray[i]);
          }
        }
      }
      // Populate the template
      XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res));
      tmpl.addObject("status", "success");
      tmpl.addObject("days-ago", daysAgo);
      tmpl.addObject("labels", labels.iterator());
      tmpl.resolve();
      tr.commit();
    } catch (FoundationException | DatabaseException ex) {
      // The transaction is null when its constructor threw, so there is nothing to abort.
      if (tr != null) tr.abort();
      WebRequest.sendError(req, res, ex);
    } finally {
      db.close(); db = null;
    }
  }
}
