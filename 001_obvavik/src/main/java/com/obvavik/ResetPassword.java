package com.obvavik;

import com.obvavik.base.FoundationException;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.base.customizable.Permissions;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.base.mail.EmailException;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.rule.CustomFactory;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.rule.SiteXTemplateLoader;
import com.obvavik.base.security.AccountLockout;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.util.EmailUtilities;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.web.WebRequest;
import com.obvavik.base.web.XTemplate;
import com.obvavik.base.web.XTemplateException;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A servlet that resets a member's password and emails it to them.
 * 
 * <p>Requests to reset a password are made using GET or POST: 
 * <ul>
 *   <li>The request must specify the email address and/or the username of the account.
 *   <li>The request may optionnally include a 'group' parameter which indicates from which
 *       group to load the EmailUtilities.</li>
 *   <li>the request may also include an additional 'key' that allows to bypass the confirmation
 *       email step.
 *        - On first GET, if no 'key' is specified an email is sent to the member
 *          account with the reset password key and a confirmation page is displayed.
 *        - On second GET, if a 'key' is specified a new password is sent to the member.
 *   </li>
 * </ul>
 * 
 */
@HTTPReady
@PublicAPI(layout=PublicAPI.Support.DEPRECATED,
           ant =PublicAPI.Support.DEPRECATED)
public final class ResetPassword extends HttpServlet {

  /**
   * As per <a href="javax.servlet.Servlet.html">Servlet</a>
   */
  private static final long serialVersionUID = -2570295129529865891L;
  
  /**
   * For logging warning messages.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(ResetPassword.class);

  /**
   * The name of the template element used to display the page title.
   */
  private static final String TITLE_ELEMENT = "title";

  /**
   * The name of the template element used to display the status.
   */
  private static final String STATUS_ELEMENT = "status";

  /**
   * The name of the template element used to display the message body.
   */
  private static final String MESSAGE_ELEMENT = "message";

  /**
   * Process GET requests.
   * 
   * @throws IOException      If the reply cannot be sent.
   * @throws ServletException If the servlet fails unexpectedly.
   */
  @Override
  public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    // Set the encoding of the request if not JSDK 2.2
    if (!"2.2".equals(GlobalSettings.get("servletApi"))) {
      // The encoding must be set before any parameter is read, or it has no effect on how the
      // parameters are decoded. A client-declared encoding is kept.
      if (req.getCharacterEncoding() == null) {
        req.setCharacterEncoding("UTF-8");
      }
    }
    // With a key, the user goes directly to the last step
    String key = req.getParameter("key");
    // A 'key' skips the confirmation page, so a GET with a key runs the whole reset exactly as a
    // POST does.
    if (key != null) {
      doPost(req, res);
      return;
    }

    // Must be GET without a 'key' parameter
    res.setContentType("text/html");
    // The writer is closed in the finally block even when the template fails to resolve.
    PrintWriter out = res.getWriter();
    try {
      XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res));
      tmpl.resolve();
    } finally {
      out.close();
    }
  }

  /**
   * Reset password.
   * 
   * @param req The HTTP request
   * @param res The HTTP response
   * 
   * @throws IOException      If the reply cannot be sent.
   * @throws ServletException If the servlet fails unexpectedly.
   */
  @Override
  public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    // Set the encoding of the request if not JSDK 2.2
    if (!"2.2".equals(GlobalSettings.get("servletApi"))) {
      // Must run before WebRequest reads any parameter, for the same reason as in doGet.
      if (req.getCharacterEncoding() == null) {
        req.setCharacterEncoding("UTF-8");
      }
    }
    WebRequest wr = new WebRequest(req, res);

    // String parameters
    String email = wr.getParameter("email", "");
    String username = wr.getParameter("username", "");
    wr.getParameter("dob");
    String key = wr.getParameter("key", "");

    // Set content type
    res.setContentType("text/html");

    // Store the member.
    Member m = null;

    // Check request validity
    if (username.isEmpty() && email.isEmpty()) {
      // Rejected before any database work. Either identifier alone is enough.
      wr.sendError(HttpServletResponse.SC_BAD_REQUEST, "At least the username or email must be specified");
      return;
    }
    // Check email format
    if (!email.isEmpty() && !EmailUtilities.isAddress(email)) {
      // printError is given 400 here instead of its default 500.
      printError(req, res, "Invalid email address", email+" is not a valid email address.", HttpServletResponse.SC_BAD_REQUEST);
      return;
    }

    Database db = wr.getDatabase();
    // A null database ends the request here. From this point db is non-null, which the finally
    // block relies on when it closes it.
    if (db == null) return;

    Transaction tr = new Transaction(db);
    try {
      tr.begin();

      Permissions perm = CustomFactory.getPermissions();
      // Admin rights change the flow only when the target member is someone else (see below).
      boolean admin = PermissionManager.check(req, db, perm, new AdminSystemCheck());
      String usernameLogged = perm.getUsername();

      // See if the member is already in the database
      Collection<Member> members = DatabaseQuery.getMembersByUsernameEmailNameList(db, 1, 1, username, email, "", "");
      // Only the first matching member is used, even when the username and the email would match
      // different members.
      m = members.isEmpty() ? null : members.iterator().next();      
      // True only for an admin acting on another member's account. An admin resetting their own
      // password goes through the key flow like anyone else.
      boolean adminChangingAnotherMember = admin && m != null && !m.getUsername().equals(usernameLogged);
      
      // Illegal API call
      if (m == null || SecurityUtils.checkApiAccount(m.getUsername())) {
        // An unknown account and an API account take this branch. Non-admin callers get the same
        // responses as for a real account, so the reply does not show whether the account exists.
        logResetPassword(email, username);
        if (adminChangingAnotherMember || (admin && m == null)) {
          String message = m == null? "Cannot find member" : "Cannot reset password for API account.";
          printError(req, res, "Error", message);
          tr.abort();
        } else {
          // Quick hack on fake key generation
          // We could remove that, but having it provides a symmetry between true or false positive requests.
          SecurityUtils.encodeAndSaltPassword("Some random string as long as it generates the key/password"); 
          
          // Not a real call, tries to provoke confusion.
          // If it was a real call, this is where we would have sent the email.
          if (!key.isEmpty()) {
            // A key sent for an unknown account is answered as a locked account, and both
            // identifiers from the request are locked for further resets.
            printLockedAccountResponse(req, res);
            // Lock further reset password attempts for these identifiers
            AccountLockout.lockResetPassword(email);
            AccountLockout.lockResetPassword(username);
          } else {
            // This is the same page a real first-step request gets.
            printResetRequestSuccessful(req, res);
          }
          // Nothing in this branch is committed.
          tr.abort();
        }
        return;
        
      // Account locked
      } else if (AccountLockout.isResetPasswordLocked(m.getEmail()) ||
                 AccountLockout.isResetPasswordLocked(m.getUsername())) {
        // The same locked page as above is shown, and no email or password change happens while
        // either the member's email or the username is locked.
        logResetPassword(email, username);
        printLockedAccountResponse(req, res);
        // Reset the bad logins of the member
        m.setBadLogins(null);
        tr.abort();
        return;
    
        
      // No email
      } else if ("No Email".equals(m.getEmail())) {
        // The literal "No Email" marks a member without a usable address, so no reset email can be
        // sent.
        logResetPassword(email, username);
        printError(req, res, "No Email", "The member does not have an email address", HttpServletResponse.SC_BAD_REQUEST);
        tr.abort();
        return;
        
      // Real call!
      } else {
        // The group comes only from the 'group' request parameter and is used for the email.
        Group group = GroupRule.getGroup(db, req.getParameter("group"));
        // No secret key yet, user just entered his username/email
        if (key.isEmpty() && !adminChangingAnotherMember) {
          // First step: only a reset key is generated and emailed. The password stays unchanged
          // until the key comes back.
          logResetPassword(email, username);
          EmailUtilities.sendResetPasswordEmail(group, m, null, MemberRule.generateResetPasswordKey(m));
          printResetRequestSuccessful(req, res);
        } else {
          
          // If not admin changing a password, check key is valid, displays an error otherwise
          if (!adminChangingAnotherMember && !MemberRule.checkResetPasswordKey(m, key)) { 
            // As it looks like someone is making dump tries at providing the key;
            // Increase the bad password request, it will either lock the account at some point, or we'll be able to track it.
            AccountLockout.badResetPassword(username); 
            // Failed attempts are counted against the identifiers given in the request, not the
            // member's stored ones. Either may be empty.
            AccountLockout.badResetPassword(email); 
            printIncorrectKey(req, res); // incorrect key
            tr.abort();
            return;
          } else {

            // generate a new password
            String password = RuleUtils.generatePassword();
            // Administrators get generatePassword(12) instead of the default call.
            if (MemberRule.isAdministrator(db, m)) {
              password = RuleUtils.generatePassword(12); // Longer passwords for admins.
            }
            // Assign a new password - note it is permitted as we have already validated.
            m.setPassword(SecurityUtils.encodeAndSaltPassword(password));
            // The plain password is kept only in a local variable for the email. The member stores
            // the salted encoding.
            m.setLastPasswordChange(new Date());

            // Reset the number of bad attempts to reset passsword
            m.setBadLogins(null);

            // An activation key is produced only for a member who is not yet activated. Otherwise
            // null is passed to the email.
            String activKey = null;
            if (!MemberRule.isMemberActivated(m)) {
              // generate the activation key
              activKey = SecurityUtils.encodePasswordForCookie(password);
            }
            // The email is sent before the commit. If it throws EmailException, the catch aborts
            // the transaction instead of committing it.
            EmailUtilities.sendResetPasswordEmail(group, m, password, activKey);
            PrintWriter out = res.getWriter();
            try {
              XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res));
              tmpl.addObject(TITLE_ELEMENT, "Password Reset Successful");
              tmpl.addObject(STATUS_ELEMENT, "reset-sent");
              tmpl.addObject(MESSAGE_ELEMENT, adminChangingAnotherMember? "The new password has been emailed to the member." : "Your new password has been emailed to you.");
              tmpl.resolve(Settings.messagePage);
            } finally {
              out.close();
            }
          }
        }
      }
      // Only reached by the first-step email and the completed reset. Every other branch aborts
      // and returns earlier.
      tr.commit();

    } catch (StartTransactionException ex) {
      // The transaction never started, so there is nothing to abort.
      WebRequest.sendError(req, res, ex, getServletConfig());
    } catch (EmailException ex) {
      tr.abort();
      printError(req, res, "Email error", "Failed to send the email: "+ex.getMessage());
      WebRequest.sendError(req, res, ex, getServletConfig());
    } catch (FoundationException | DatabaseException ex) {
      tr.abort();
      printError(req, res, "Unknown error", "Failed to reset password: "+ex.getMessage());
      WebRequest.sendError(req, res, ex, getServletConfig());
    } finally {
      // This runs on every path, including the early returns inside the try.
      db.close();
      db = null;
    }
  }

  /**
   * As per <a href="javax.servlet.Servlet.html">Servlet</a>
   */
  @Override
  public String getServletInfo() {
    return "Resets a member's password and emails it to them.";
  }

  /**
   * Log warning messages when a reset password is requested.
   * 
   * @param email    the email, may be empty.
   * @param username the username, used when the email is empty.
   */
  private static void logResetPassword(String email, String username) {
    // An empty email means the request used only the username, so the username is logged instead.
    LOGGER.warn("Reset password requested for {}", email.isEmpty()? username : email);
  }

  /**
   * Write a common error message to the page template. Also sends an HTTP 500 status.
   * 
   * @param req     the HTTP request
   * @param res     the HTTP response.
   * @param title   the page title to display in the title
   * @param message the message to display in the body
   * 
   * @throws IOException      If the reply cannot be sent.
   */
  private static void printError(HttpServletRequest req, HttpServletResponse res, String title, String message)
                                                                               throws IOException {
    printError(req, res, title, message, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
  }

  /**
   * Write a common error message to the page template with the given HTTP status.
   * 
   * @param req     the HTTP request
   * @param res     the HTTP response.
   * @param title   the page title to display in the title
   * @param message the message to display in the body
   * @param status  the HTTP status to send
   * 
   * @throws IOException      If the reply cannot be sent.
   */
  private static void printError(HttpServletRequest req, HttpServletResponse res, String title, String message, int status)
                                                                               throws IOException {
    PrintWriter out = res.getWriter();
    try {
      XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res));
      tmpl.addObject(TITLE_ELEMENT, title);
      tmpl.addObject(STATUS_ELEMENT, "error");
      tmpl.addObject(MESSAGE_ELEMENT, message);
      // Set before resolving, so the status is in place before any content is written.
      res.setStatus(status);
      try {
        tmpl.resolve(Settings.messagePage);
      } catch (XTemplateException ex) {
        // If the template cannot be rendered, a plain error response takes its place.
        res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed to write response: "+ex.getMessage());
      }
    } finally {
      // The writer is closed here, so callers must not write to the response afterwards.
      out.close();
    }
  }

  /**
   * Reset password sent to member's email address.
   * 
   * @param req the HTTP request
   * @param res the HTTP response.
   * 
   * @throws IOException If the reply cannot be sent.
   */
  private static void printResetRequestSuccessful(HttpServletRequest req, HttpServletResponse res)
                                                                               throws IOException, XTemplateException {
    PrintWriter out = res.getWriter();
    try {
      XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res));
      tmpl.addObject(TITLE_ELEMENT, "Success");
      tmpl.addObject(STATUS_ELEMENT, "confirm-sent");
      tmpl.addObject(MESSAGE_ELEMENT, "The Password Reset request was successful.");
      tmpl.resolve(Settings.messagePage);
    } finally {
      out.close();
    }
  }
  
  /**
   * Displays the locked account message.
   * 
   * @param req the HTTP request
   * @param res the HTTP response.
   * 
   * @throws IOException If the reply cannot be sent.
   */
  private static void printLockedAccountResponse(HttpServletRequest req, HttpServletResponse res)
                                                                               throws IOException, XTemplateException {
    PrintWriter out = res.getWriter();
    try {
      XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res));
      tmpl.addObject(TITLE_ELEMENT, "Locked account");
      tmpl.addObject(STATUS_ELEMENT, "locked-account");
      tmpl.addObject(MESSAGE_ELEMENT, "Your account has been locked due to incorrect security key or date, please try again later.");
      tmpl.resolve(Settings.messagePage);
    } finally {
      out.close();
    }
  }

  /**
   * Prints a form that asks for date of birth.
   * 
   * @param req  the HTTP request
   * @param res  the HTTP response.
   * @param username the username for the reset password form (safe as already stored in request anyway).
   * @param email    the email for the reset password form.
   * 
   * @throws IOException If the reply cannot be sent.
   */
  private static void printAskForDateOfBirth(HttpServletRequest req, HttpServletResponse res, String username, String email)
                                                                                throws IOException, XTemplateException {
    PrintWriter out = res.getWriter();
    try {
      XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res));
      tmpl.addObject(STATUS_ELEMENT, "missing-parameter");
      // Only non-empty identifiers are passed to the form.
      if (!"".equals(email)) {
        tmpl.addObject("email" ,email);
      }
      if (!"".equals(username)) {
        tmpl.addObject("username" ,username);
      }
      tmpl.addObject("askfordob" ,"true");
      // This uses the default template, not Settings.messagePage like the other pages.
      tmpl.resolve();
      res.setStatus(HttpServletResponse.SC_BAD_REQUEST);
    } finally {
      out.close();
    }
  }

  /**
   * Displays an error message and a status 400 (bad request).
   * 
   * <p>Typically this error message occurs when a user provides an invalid date of birth.
   * 
   * @param req     the HTTP request
   * @param res     the HTTP response.
   * 
   * @throws IOException If the reply cannot be sent.
   */
  private static void printIncorrectDateOfBirth(HttpServletRequest req, HttpServletResponse res)
                                                                                throws IOException, XTemplateException {
    PrintWriter out = res.getWriter();
    try {
      XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res));
      tmpl.addObject(TITLE_ELEMENT, "Incorrect Significant Date");
      tmpl.addObject(STATUS_ELEMENT, "invalid-parameter");
      tmpl.addObject(MESSAGE_ELEMENT, "The specified sigificant date is invalid.");
      tmpl.resolve(Settings.messagePage);
      res.setStatus(HttpServletResponse.SC_BAD_REQUEST);
    } finally {
      out.close();
    }
  }

  /**
   * Displays an error message and a status 400 (bad request).
   * 
   * <p>Typically this error message occurs when a user provides an invalid reset password key.
   * 
   * @param req     the HTTP request
   * @param res     the HTTP response.
   * 
   * @throws IOException If the reply cannot be sent.
   */
  private static void printIncorrectKey(HttpServletRequest req, HttpServletResponse res)
                                                                                throws IOException, XTemplateException {
    PrintWriter out = res.getWriter();
    try {
      XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res));
      tmpl.addObject(TITLE_ELEMENT, "Incorrect Reset Password Key");
      tmpl.addObject(STATUS_ELEMENT, "invalid-parameter");
      tmpl.addObject(MESSAGE_ELEMENT, "The reset password key is invalid.");
      res.setStatus(HttpServletResponse.SC_BAD_REQUEST);
      tmpl.resolve(Settings.messagePage);
    } finally {
      out.close();
    }
  }

}
