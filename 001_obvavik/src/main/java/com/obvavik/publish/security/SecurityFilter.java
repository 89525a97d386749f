package com.obvavik.publish.security;

import org.obvavik.xmlwriter.XMLStringWriter;
import com.weborganic.bastille.obvavik.PSConnector;
import com.weborganic.bastille.obvavik.PSResourceType;
import com.weborganic.bastille.security.AuthorizationResult;
import com.weborganic.bastille.security.ProtectedRequest;
import com.weborganic.bastille.security.User;
import com.weborganic.bastille.security.ps.ObvaVikUser;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * A filter that will return a 401 code if the user is not authorized to access.
 *
 */
public final class SecurityFilter implements Filter {

  /**
   * The name of the attribute to indicate that the user has been validated. 
   */
  private static final String USER_VALIDATED = "com.obvavik.publish.security.USER_VALIDATED";

  @Override
  public void destroy() {
    // Noting to do!
  }

  @Override
  public void init(FilterConfig config) throws ServletException {
    // Noting to do!
  }

  @Override
  public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
    // The casts are unconditional, so this filter only accepts HTTP requests and responses.
    doHttpFilter((HttpServletRequest)req, (HttpServletResponse)res, chain);
  }

  /**
   * Call the filter on a HTTP request.
   * 
   * @param req   The request
   * @param res   The response
   * @param chain The filter chain
   *
   * @throws IOException if an I/O error occurs
   * @throws ServletException if a servlet error occurs
   */
  private void doHttpFilter(HttpServletRequest req, HttpServletResponse res, FilterChain chain) throws IOException, ServletException {

    // A session is always created, because the unauthenticated branch stores the requested URL in
    // it.
    HttpSession session = req.getSession(true);

    // Retrieve the user from the session
    Object obj = session.getAttribute("com.weborganic.bastille.security.User");
    if (obj instanceof User) {
      String uri = req.getRequestURI();

      // The session flag lets an earlier successful admin check skip the remote ObvaVik call.
      AuthorizationResult result = isUserAuthorized((User)obj, session.getAttribute(USER_VALIDATED), uri);

      if (result == AuthorizationResult.AUTHORIZED) {
        // The flag is cached in the session, so later requests from this user are authorised
        // without contacting ObvaVik.
        session.setAttribute(USER_VALIDATED, Boolean.TRUE);
        chain.doFilter(req, res);
      } else if (result == AuthorizationResult.FORBIDDEN) {
        // The user is dropped from the session, so the next request takes the login branch below.
        session.removeAttribute("com.weborganic.bastille.security.User");
        res.sendError(HttpServletResponse.SC_FORBIDDEN);
      } else {
        res.sendError(HttpServletResponse.SC_UNAUTHORIZED);
      }

      // Returning here keeps the login response below from being sent for a known user.
      return;
    }

    // Save the incoming request in the session
    String url = req.getRequestURI();
    String query = req.getQueryString();
    if (query != null) {
      // The query is kept so the user can be sent back to the full URL after login, for example
      // "/job?id=3".
      url += '?'+query;
    }
    ProtectedRequest target = new ProtectedRequest(url);
    session.setAttribute("com.weborganic.bastille.security.HttpRequest", target);

    res.setHeader("WWW-Authenticate", "FORM");
    res.sendError(HttpServletResponse.SC_UNAUTHORIZED);
  }

  /**
   * @return currently whether the user is a ObvaVik user who belongs to the admin group 
   */
  public AuthorizationResult isUserAuthorized(User user, Object validationFlag, String uri) {
    if (user == null)
      return AuthorizationResult.UNAUTHORIZED;

    // Till now only a PS user can run a job 
    if (!(user instanceof ObvaVikUser))
      return AuthorizationResult.UNAUTHORIZED;

    // A session already marked as validated is authorised without checking group membership again.
    if (validationFlag != null && validationFlag instanceof Boolean && ((Boolean)validationFlag).booleanValue())
      return AuthorizationResult.AUTHORIZED;

    ObvaVikUser psuser = (ObvaVikUser)user;

    // now check that the user belongs to a admin group 
    PSConnector connector = new PSConnector(PSResourceType.SERVICE, "/groups/admin/members/" + psuser.id() + "/details");
    connector.setUser(psuser);

    boolean isAdmin = false;
    try {
      // Membership depends on the ObvaVik call for the admin group. An IOException, such as the
      // one raised on a 403, counts as not a member, and the result is FORBIDDEN.
      isAdmin = connector.get(new XMLStringWriter(false));
    } catch (IOException e) {
      // can raise the exception if 403 error
      isAdmin = false;
    }
    return isAdmin ? AuthorizationResult.AUTHORIZED : AuthorizationResult.FORBIDDEN;
  }

}
