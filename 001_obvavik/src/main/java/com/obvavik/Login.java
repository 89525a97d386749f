package com.obvavik;

import com.obvavik.base.security.LockedAccountException;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.common.xml.XMLUtils;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.Transaction;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletRequestWrapper;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs a member in.
 *
 * <p>The layout includes it in its login page (by its name, <code>com.obvavik.Login</code>, the only
 * servlet whose redirect the layout passes on). On GET it gives the data of the login form; on POST
 * it checks the <code>username</code> and <code>password</code> (with the account lockout), and on
 * success logs the member in and redirects to the page asked for (the home page when the login page
 * itself or the servlet was asked for). A wrong password answers 401 with the form again and an error.
 *
 * <pre>{@code <login [username="..."]>[<error>missing|wrong-password|locked</error>]</login>}</pre>
 */
public final class Login extends HttpServlet {

  private static final long serialVersionUID = 1L;

  private static final Logger LOGGER = LoggerFactory.getLogger(Login.class);

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
    write(res, null, null);
  }

  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    String username = req.getParameter("username");
    String password = req.getParameter("password");
    if (username == null || username.isEmpty() || password == null) {
      res.setStatus(HttpServletResponse.SC_BAD_REQUEST);
      write(res, username, "missing");
      return;
    }
    Database db = null;
    try {
      db = Database.open();
      // The check counts the failed logins of the member: they are stored
      Transaction tr = new Transaction(db);
      tr.begin();
      boolean ok;
      try {
        ok = SecurityUtils.checkPassword(db, new String[] {username, password}, req.getRemoteAddr());
      } finally {
        tr.commit();
      }
      if (ok) {
        SecurityUtils.login(db, username, req);
        res.sendRedirect(target(req));
        return;
      }
      res.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
      write(res, username, "wrong-password");
    } catch (LockedAccountException ex) {
      res.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
      write(res, username, "locked");
    } catch (DatabaseException ex) {
      LOGGER.error("Unable to log in {}", username, ex);
      throw new ServletException("Unable to log in", ex);
    } finally {
      if (db != null) db.close();
    }
  }

  /**
   * @return the page to go to once logged in: the page asked for with its query, or home for the login page.
   */
  private static String target(HttpServletRequest req) {
    String uri = req.getRequestURI();
    String context = req.getContextPath();
    // Called directly (not in a layout page) or from the login page itself: the home page
    if (uri == null || uri.endsWith("/login") || !uri.startsWith(context) || uri.startsWith(context + "/servlet/")) return context + "/";
    // The query of the page asked for: the layout's request, under the wrappers of the inclusion
    ServletRequest page = req;
    while (page instanceof ServletRequestWrapper) page = ((ServletRequestWrapper) page).getRequest();
    String query = ((HttpServletRequest) page).getQueryString();
    return query != null ? uri + '?' + query : uri;
  }

  private static void write(HttpServletResponse res, String username, String error) throws IOException {
    res.setContentType("text/xml;charset=utf-8");
    PrintWriter out = res.getWriter();
    out.print("<login");
    if (username != null) out.print(" username=\"" + XMLUtils.escapeAttValue(username) + '"');
    out.print('>');
    if (error != null) out.print("<error>" + error + "</error>");
    out.print("</login>");
    out.flush();
  }

}
