// Stands in for the security library of the publisher that cannot be had: a small replacement written
// from its callers in this project.
package com.weborganic.bastille.security;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import com.weborganic.bastille.security.ps.ObvaVikUser;

/**
 * Logs a member of the main application in (POST <code>username</code>, <code>password</code>): the
 * user goes into the session under <code>com.weborganic.bastille.security.User</code>, and the answer
 * redirects to the request saved under <code>com.weborganic.bastille.security.HttpRequest</code>, or is
 * <code>&lt;login user="…"/&gt;</code>. A refused login answers 401.
 */
public final class LoginServlet extends HttpServlet {

  private static final long serialVersionUID = 1L;

  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException {
    String username = req.getParameter("username");
    String password = req.getParameter("password");
    ObvaVikUser user = username == null || password == null ? null : ObvaVikUser.login(username, password);
    if (user == null) {
      res.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Login refused");
      return;
    }
    HttpSession session = req.getSession(true);
    session.setAttribute("com.weborganic.bastille.security.User", user);
    Object target = session.getAttribute("com.weborganic.bastille.security.HttpRequest");
    if (target instanceof ProtectedRequest) {
      session.removeAttribute("com.weborganic.bastille.security.HttpRequest");
      res.sendRedirect(((ProtectedRequest)target).url());
      return;
    }
    res.setContentType("application/xml;charset=utf-8");
    res.getWriter().write("<login user=\"" + username.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;") + "\"/>");
  }

}
