/*
 * Runs the one-time setup of a new installation. GET renders a form with one input per entry of
 * FIELDS, and POST requires every field to be non-blank before creating the administrator. The
 * POST opens the database, checks again that no administrator exists, begins a transaction and
 * passes it to CreateAdmin.createAdmin. An administrator counts as existing when the group "admin"
 * exists and has at least one membership. Each request opens its own database and closes it.
 */
package com.obvavik;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The setup page of a new installation: creates the first administrator with {@link CreateAdmin}
 * (and the groups and host it needs), then logs them in. Refused once an administrator exists.
 *
 * <p>GET shows the form; POST takes <code>firstname</code>, <code>surname</code>,
 * <code>username</code>, <code>email</code> and <code>password</code>.
 */
public final class Setup extends HttpServlet {

  private static final long serialVersionUID = 1L;

  /**
   * This order drives both the form's inputs and the validation of a POST, so a field added here
   * is both shown and required.
   */
  private static final String[] FIELDS = { "firstname", "surname", "username", "email", "password" };

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
    try {
      // adminExists opens and closes a database of its own, separate from the one a POST uses.
      if (adminExists()) {
        res.sendError(HttpServletResponse.SC_FORBIDDEN, "An administrator exists already");
        return;
      }
    } catch (DatabaseException ex) {
      res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Database unavailable: " + ex.getMessage());
      return;
    }
    res.setContentType("text/html;charset=UTF-8");
    PrintWriter out = res.getWriter();
    out.println("<!DOCTYPE html><html><head><title>Setup</title></head><body><h1>Create the administrator</h1>");
    // The form posts back to the same URI, so the POST lands in doPost of this servlet.
    out.println("<form method=\"post\" action=\"" + req.getRequestURI() + "\">");
    for (String field : FIELDS) {
      out.println("<p><label>" + field + " <input name=\"" + field + "\" type=\""
          + ("password".equals(field) ? "password" : "text") + "\" required=\"required\"/></label></p>");
    }
    out.println("<p><button type=\"submit\">Create</button></p></form></body></html>");
  }

  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException {
    // This must run before the first getParameter, or non-ASCII names would be decoded with the
    // container's default encoding.
    if (req.getCharacterEncoding() == null) req.setCharacterEncoding("UTF-8");
    for (String field : FIELDS) {
      String value = req.getParameter(field);
      // A value of only spaces counts as missing, so surname "  " answers 400 with "Missing
      // surname".
      if (value == null || value.trim().isEmpty()) {
        res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Missing " + field);
        return;
      }
    }
    Database db;
    try {
      db = Database.open();
    } catch (DatabaseException ex) {
      res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Database unavailable: " + ex.getMessage());
      return;
    }
    Transaction tr = new Transaction(db);
    try {
      // Checked again because a form loaded before another setup finished can still be posted.
      if (hasAdmin(db)) {
        res.sendError(HttpServletResponse.SC_FORBIDDEN, "An administrator exists already");
        return;
      }
      tr.begin();
      // Names and email are trimmed, but the password is passed as typed, so its spaces are kept.
      CreateAdmin.createAdmin(req.getParameter("firstname").trim(), req.getParameter("surname").trim(),
          req.getParameter("username").trim(), req.getParameter("email").trim(), req.getParameter("password"),
          db, tr, req);
      res.setContentType("text/plain;charset=UTF-8");
      res.getWriter().println("Administrator " + req.getParameter("username").trim() + " created");
    } catch (DatabaseException ex) {
      // On failure the transaction is aborted so no partial administrator is left behind.
      tr.abort();
      res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex.getMessage());
    } finally {
      db.close();
    }
  }

  private static boolean adminExists() throws DatabaseException {
    Database db = Database.open();
    try {
      return hasAdmin(db);
    } finally {
      db.close();
    }
  }

  private static boolean hasAdmin(Database db) throws DatabaseException {
    Group admin = DatabaseQuery.getGroupByName(db, "admin");
    // An "admin" group with no memberships still counts as no administrator, so setup stays open.
    return admin != null && !DatabaseQuery.getMemberForGroupsByGroupId(db, admin.getId()).isEmpty();
  }

}
