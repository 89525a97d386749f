/*
 * Serves a member-details page. GET renders the form and can apply an emailed address-change
 * confirmation; POST validates the submitted details and saves them. Both handlers follow the same
 * sequence: set the request encoding, get the database from a WebRequest, begin a Transaction,
 * load permissions and require an authenticated user. They then pick the target member by memberid
 * or by username (both needing admin-system rights), or else from the session. When a non-admin
 * changes their address, POST keeps the stored email and mails a key, and a later GET carrying
 * that email and key writes it. Every path past the database opening closes it in a finally block.
 */
package com.obvavik;

import com.obvavik.base.FoundationException;
import com.obvavik.base.customizable.Permissions;
import com.obvavik.base.mail.EmailException;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.AuthenticatedInternalCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.rule.CustomFactory;
import com.obvavik.base.rule.FactoryException;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.rule.SiteXTemplateLoader;
import com.obvavik.base.security.AccountLockout;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.util.EmailUtilities;
import com.obvavik.PublicAPI;
import com.obvavik.base.web.WebRequest;
import com.obvavik.base.web.WebTransaction;
import com.obvavik.base.web.XTemplate;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.util.Flags;
import com.obvavik.member.Members;

import java.io.IOException;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles changing of a member's details.
 */
@PublicAPI(ant=PublicAPI.Support.UNSUPPORTED, layout=PublicAPI.Support.SUPPORTED)
public final class ChangeDetailsForm extends HttpServlet {

  /**
   * UID for serialization.
   */
  private static final long serialVersionUID = 2236416701266976083L;

  /**
   * Status codes
   */
  private static final String INVALID_PARAMETER_STATUS = "invalid-parameter";

  /**
   * Slf4J Logger for this class
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(ChangeDetailsForm.class);

  /**
   * Displays form for entering new account details.
   *
   * @param req  HTTP request.
   * @param res  HTTP response.
   *
   * @throws ServletException if a servlet exception occurs while processing the
   *                          request
   * @throws IOException      if an IO exception occurs while processing the
   *                          request
   */
  @Override
  public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    // ensure getParameter() will work
    if (!"2.2".equals(GlobalSettings.get("servletApi")) && req.getCharacterEncoding() == null) {
      // Skipped when the configured servlet API is 2.2, since setCharacterEncoding only exists
      // from 2.3 on. It must run before any parameter is read, or the container may already have
      // decoded the body with its default charset.
      req.setCharacterEncoding("UTF-8");
    }

    // ensure user is coming from a member session (we don't need to issue
    // a new one though)
    HttpSession session = req.getSession(true);
    // Opened and closed straight away; nothing later in doGet uses this object.
    WebTransaction wtr = new WebTransaction(session, "SpecifyMember", false);
    wtr.close();

    WebRequest wreq = new WebRequest(req, res);
    Database db = wreq.getDatabase();
    // With no database there is nothing more to do here; this method writes no response of its own
    // on this path.
    if (db == null) return;
    else {
      Transaction tr = new Transaction(db);
      try {
        // From here on, each early return must abort the transaction itself; only the finally
        // block below closes the database.
        tr.begin();

        Permissions perm;
        try {
          perm = CustomFactory.getPermissions();
        } catch (FactoryException ex) {
          // The transaction is already open, so it is aborted after the error is sent.
          wreq.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed to load permissions: " + ex.getMessage());
          tr.abort();
          return;
        }

        // ensure user is authenticated
        if (!PermissionManager.check(req, res, db, perm, new AuthenticatedInternalCheck())) {
          // A false result ends the request without this method writing any output of its own.
          tr.abort();
          return;
        }

        // fetch member
        Long userid = wreq.getLongParameter("memberid", false, Long.valueOf(-1L));
        Member mem;
        if (userid.longValue() != -1) {
          if (!PermissionManager.check(req, res, db, perm, new AdminSystemCheck())) {
            tr.abort();
            return;
          }
          mem = DatabaseQuery.getMemberById(db, userid);
        } else {
          String username = req.getParameter("username");
          // mem can be null here or below when no member matches, and the code up to the template
          // handles that only from the key check onward.
          if (username == null) mem = DatabaseQuery.getMemberById(db, perm.getMemberId()); // use session
          else {
            if (!PermissionManager.check(req, res, db, perm, new AdminSystemCheck())) {
              tr.abort();
              return;
            }
            mem = DatabaseQuery.getMemberByUsername(db, username);
          }
        }

        boolean blankPassword;
        try {
          // If the blank-password test throws, the member is treated as having a real password, so
          // no password gets derived from the email below.
          blankPassword = SecurityUtils.checkBlankPassword(mem);
        } catch (FoundationException ex) {
          blankPassword = false;
        }

        // check for email confirmation
        boolean changesSaved = false;
        String email = wreq.getParameter("email");
        String key = wreq.getParameter("key");
        if (email != null && key != null) {
          // The key is recomputed from the member and the address, so only a key produced by
          // emailConfirmKey for this member and this exact address, as sent by doPost, is accepted.
          if (mem != null && key.equals(Members.emailConfirmKey(mem.getId(), email))) {
            // The username follows the email only when it currently equals the email. In that case
            // a member with a blank password also gets the new address, encoded and salted, as
            // their password. For example, username and email "a@x" confirmed to "b@x" become
            // username "b@x".
            if (mem.getUsername() != null && mem.getUsername().equals(mem.getEmail())) {
              try {
                if (blankPassword) mem.setPassword(SecurityUtils.encodeAndSaltPassword(email));
              } catch (FoundationException ex) {
                wreq.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed to create password: " + ex.getMessage());
                tr.abort();
                return;
              }
              mem.setUsername(email);
            }
            mem.setEmail(email);
            // Changes here are made on the loaded member and persist through the commit at the end
            // of doGet.
            changesSaved = true;
          }
        }

        // display Change Details
        XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res));
        tmpl.addObject("mem", mem);

        if (mem != null) {
          tmpl.addObject("memberemail", mem.getEmail());
          tmpl.addObject("blankPassword", Boolean.valueOf(blankPassword));
          // Only added when a member was found, so the template must cope with these keys being
          // absent.
          tmpl.addObject("isadmin", Boolean.valueOf(MemberRule.isAdministrator(db, mem)));
          // The account counts as locked if either its username or its email is locked, since
          // either can be used as a login.
          tmpl.addObject("islocked", Boolean.valueOf(
              AccountLockout.isLoginLocked(mem.getUsername()) ||
              AccountLockout.isLoginLocked(mem.getEmail())
              ));
        }

        // True when a confirmation was applied just now, or when the request method is POST.
        tmpl.addObject("changesSaved", Boolean.valueOf(changesSaved || Boolean.valueOf("POST".equals(req.getMethod()))));
        tmpl.addObject("status", "success");
        tmpl.resolve();
        // Here the template is rendered before the commit, unlike doPost, which commits first.
        tr.commit();

      } catch (StartTransactionException ex) {
        // begin() failed, so there is no open transaction to abort.
        wreq.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed to start transaction: " + ex.getMessage());
        return;
      } catch (DatabaseException ex) {
        tr.abort();
        wreq.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Unknown error: " + ex.getMessage());
        return;
      } finally {
        // Runs on every exit from the try, including the early returns above, so the database is
        // always closed once obtained.
        db.close();
        db = null;
      }
    }

  }

  /**
   * Processes form for entering new account details.
   *
   * @param req  HTTP request.
   * @param res  HTTP response.
   *
   * @throws ServletException if a servlet exception occurs while processing the
   *                          request
   * @throws IOException      if an IO exception occurs while processing the
   *                          request
   */
  @Override
  public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {

    // ensure getParameter() will work
    if (!"2.2".equals(GlobalSettings.get("servletApi")) && req.getCharacterEncoding() == null) {
      // Same encoding guard as doGet; it has to precede the parameter reads just below.
      req.setCharacterEncoding("UTF-8");
    }

    WebRequest wreq = new WebRequest(req, res);

    // get form input
    String first_name = wreq.getParameter("firstName", "");
    String surname = wreq.getParameter("surname", "");
    String email = wreq.getParameter("email", "");
    String email_confirm = wreq.getParameter("emailConfirm", "");
    String dob = wreq.getParameter("dob", "");
    String dob_confirm = wreq.getParameter("dobConfirm", "");
    // Only the new username is trimmed; other fields are compared exactly as typed.
    String username = wreq.getParameter("new_username", "").trim();
    String current_password = wreq.getParameter("current_password", "");
    String password = wreq.getParameter("new_password", "");
    String password_confirm = wreq.getParameter("passwordConfirm", "");

    // check for missing details
    if (first_name.isEmpty() ||
        surname.isEmpty()) {
      sendError(req, res, "Some Details Missing", "missing-parameter", "Please click on Back and make sure all required details are filled in.");
      return;
    }

    // A member needs at least one way to log in, so an empty email requires a username.
    if (email.isEmpty() && username.isEmpty()) {
      sendError(req, res, "Email or Username Required", "missing-parameter", "If you do not enter an email address you must enter a username and password. Please click on Back and complete these details.");
      return;
    }

    // Typed usernames may not contain '@' or ','. A username equal to an email address is only set
    // by the code itself, further down, when no username is entered.
    if (username.indexOf('@') != -1 || username.indexOf(',') != -1) {
      sendError(req, res, "Invalid character in Username", INVALID_PARAMETER_STATUS, "Username cannot contain the character '@' or ','.");
      return;
    }

    // check email address confirmation
    if (!email.equals(email_confirm)) {
      sendError(req, res, "Email address confirmation is incorrect.", INVALID_PARAMETER_STATUS, "Please click on Back and make sure that Email Address and Confirm Email Address are exactly the same.");
      return;
    }

    // check date of birth confirmation
    if (!dob.equals(dob_confirm)) {
      sendError(req, res, "Significant Date confirmation is incorrect.", INVALID_PARAMETER_STATUS, "Please click on Back and make sure that Significant Date and Confirm Significant Date are exactly the same.");
      return;
    }

    // check password confirmation
    if (!password.equals(password_confirm)) {
      sendError(req, res, "Password confirmation is incorrect.", INVALID_PARAMETER_STATUS, "Please click on Back and make sure that password and Confirm password are exactly the same.");
      return;
    }

    // check email address
    if (!email.isEmpty() && !EmailUtilities.isAddress(email)) {
      sendError(req, res, "Email address invalid", INVALID_PARAMETER_STATUS, "Your email address is invalid. Please click on Back and correct it.");
      return;
    }

    // fill in placeholder when no email address is given
    if (email.isEmpty()) {
      // Reaching this point with an empty email means a username was given (checked above). This
      // placeholder is excluded from the email uniqueness and change checks further down.
      email = "No Email";
    }

    // open database
    Database db = wreq.getDatabase();
    // All input checks above run before the database is opened, so bad input never opens a
    // transaction.
    if (db == null) return;
    else {
      Transaction tr = new Transaction(db);
      try {
        tr.begin();

        Permissions perm;
        try {
          perm = CustomFactory.getPermissions();
        } catch (FactoryException ex) {
          wreq.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed to load permissions: " + ex.getMessage());
          tr.abort();
          return;
        }

        // ensure user is authenticated
        if (!PermissionManager.check(req, res, db, perm, new AuthenticatedInternalCheck())) {
          tr.abort();
          return;
        }

        // Set only on the session path. It decides below whether the current password must be
        // supplied, so admins editing another member by id or username skip that check.
        boolean changingLoggedInMember = false; // may need this knowledge later
        String existing_username = null;

        // fetch member or get username of member to fetch
        Long userid = wreq.getLongParameter("memberid", false, Long.valueOf(-1L));
        Member mem;
        if (userid.longValue() != -1L) {
          if (!PermissionManager.check(req, res, db, perm, new AdminSystemCheck())) {
            tr.abort();
            return;
          }
          mem = DatabaseQuery.getMemberById(db, userid);
          // existing_username is recorded here and on the username path below, but it is not read
          // again in doPost.
          existing_username = (mem != null) ? mem.getUsername() : null;
        } else {
          existing_username = wreq.getParameter("username"); // used by admins
          if (existing_username != null) {
            if (!PermissionManager.check(req, res, db, perm, new AdminSystemCheck())) {
              tr.abort();
              return;
            }
            mem = DatabaseQuery.getMemberByUsername(db, existing_username);
          } else {
            mem = DatabaseQuery.getMemberById(db, perm.getMemberId()); // use session
            changingLoggedInMember = true;
          }
        }
        // Unlike doGet, a missing member is rejected before any of its fields are read.
        if (mem == null) {
          sendError(req, res, "Member not found.", INVALID_PARAMETER_STATUS, "The member to change could not be found.");
          tr.abort();
          return;
        }
        final boolean isadmin = MemberRule.isAdministrator(db, mem);

        // check existing password (if changing it)
        try {
          // Members with a blank password may set one without giving a current password, and so
          // may admins editing someone else.
          if ((changingLoggedInMember) && (!password.isEmpty()) && (!SecurityUtils.checkBlankPassword(mem))) {
            if (current_password.isEmpty()) {
              sendError(req, res, "Current Password Needed", "missing-parameter", "As a security mesure, the current password is needed when updating it.");
              tr.abort();
              return;
            }
            // A wrong current password is reported through the sendError page.
            if (!SecurityUtils.checkPassword(current_password, mem.getPassword())) {
              sendError(req, res, "Invalid Password", INVALID_PARAMETER_STATUS, "The password supplied was not correct.");
              res.setStatus(HttpServletResponse.SC_BAD_REQUEST);
              tr.abort();
              return;
            }
          }
        } catch (FoundationException ex) {
          wreq.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed to check password validity: " + ex.getMessage());
          tr.abort();
          return;
        }

        // check password strength
        String minStrength = isadmin ? "STRONG" : "MEDIUM";
        if (!password.isEmpty() && !SecurityUtils.isPasswordAtLeast(password, minStrength)) {
          sendError(req, res, "Weak Password.", INVALID_PARAMETER_STATUS, "Make sure that your password is strong enough (minimum required is " + minStrength + ")");
          tr.abort();
          return;
        }

        // ensure new username/email is unique
        Member mem_found = null;
        // When a new username is typed and differs from the current one, it must not belong to
        // anyone else.
        if (!username.isEmpty() && !username.equals(mem.getUsername())) {
          mem_found = DatabaseQuery.getMemberByUsername(db, username);
          if (mem_found != null) {
            sendError(req, res, "Username already in use.", INVALID_PARAMETER_STATUS, "Please click on Back and choose a different username.");
            tr.abort();
            return;
          }
        } else if (username.isEmpty() && !email.equals(mem.getUsername())) {
          mem_found = DatabaseQuery.getMemberByUsername(db, email);
          if (mem_found != null) {
            sendError(req, res, "E-mail address already in use.", INVALID_PARAMETER_STATUS, "Please click on Back and enter a different email address.");
            tr.abort();
            return;
          }
        }

        // if email changed, check email is unique
        boolean confirmEmail = false;
        // Only a real, changed address is checked against other members' emails.
        if ((!"No Email".equals(email)) && (!email.equals(mem.getEmail()))) {
          mem_found = DatabaseQuery.getMemberByEmail(db, email);
          if (mem_found != null) {
            sendError(req, res, "E-mail address already in use.", INVALID_PARAMETER_STATUS, "Please click on Back and enter a different email address.");
            tr.abort();
            return;
          }

          // administrators don't need confirmation
          confirmEmail = !perm.getAdminSystem();
        }

        // update member details
        if (username.isEmpty() && (!confirmEmail)) {
          username = email;
        }

        Group contextGroup = null;

        mem.setFirstName(first_name);
        mem.setSurname(surname);
        if (!confirmEmail) {
          mem.setEmail(email);
        }
        if (!username.isEmpty()) {
          mem.setUsername(username);
        }

        try {
          // An empty new password leaves the stored one, the change date and the submit preference
          // untouched.
          if (!password.isEmpty()) {
            mem.setPassword(SecurityUtils.encodeAndSaltPassword(password));
            mem.setLastPasswordChange(new Date());
            mem.setSubmitPref(Flags.remove(mem.getSubmitPref(), 'p'));
            // The log names the member by email when one exists, otherwise by username.
            LOGGER.info("Password changed for {}", MemberRule.hasEmail(mem) ? mem.getEmail() : mem.getUsername());

            // send change email to keep users informed their password has changed
            contextGroup = GroupRule.getGroup(db, req.getParameter("group"));
            EmailUtilities.sendPasswordChangeEmail(mem, contextGroup);

          }
        } catch (FoundationException ex) {
          wreq.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed to create password: " + ex.getMessage());
          tr.abort();
          return;
        }

        // update database
        mem = db.getPersistenceManager().detachCopy(mem);
        tr.commit();

        // send confirmation email after the database is committed
        String message = null;
        // The confirmation is sent only after the commit, so a failed send cannot roll back the
        // saved name or password changes.
        if (confirmEmail) {
          try {
            if (contextGroup == null) {
              contextGroup = GroupRule.getGroup(db, req.getParameter("group"));
            }
            // The key must match what doGet recomputes from the same member and address.
            EmailUtilities.sendChangeEmail(db, contextGroup, mem, email, Members.emailConfirmKey(mem.getId(), email));
            message = "A confirmation of email change has been sent to your new email address (" +
                       email + "). You need to click the link in the email to complete this change.";
          } catch (EmailException ex) {
            LOGGER.error("Failed to send email change confirmation email", ex);
            // A send failure is logged and shown to the user as a message instead of an error
            // page.
            message = "Failed sending a confirmation for email change (" + ex.getMessage() + ").";
          }
        }

        XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res));
        tmpl.addObject("mem", mem);
        tmpl.addObject("memberemail", mem.getEmail());
        try {
          // The blank-password flag is checked again after the update, so it reflects any new
          // password.
          tmpl.addObject("blankPassword", Boolean.valueOf(SecurityUtils.checkBlankPassword(mem)));
        } catch (FoundationException ex) {
          tmpl.addObject("blankPassword", Boolean.valueOf(false));
        }
        tmpl.addObject("isadmin", Boolean.valueOf(isadmin));
        tmpl.addObject("islocked", Boolean.valueOf(
            AccountLockout.isLoginLocked(mem.getUsername()) ||
            AccountLockout.isLoginLocked(mem.getEmail())
            ));
        tmpl.addObject("changesSaved", "true");
        tmpl.addObject("message", message);
        // "success-message" tells the template there is a message to show; the message is set
        // either when a confirmation was sent or when the send failed.
        tmpl.addObject("status", (message != null) ? "success-message" : "success");
        tmpl.resolve();

      } catch (StartTransactionException ex) {
        // Errors here use the raw response, unlike the same handlers in doGet, which send through
        // WebRequest.
        res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed to start transaction: " + ex.getMessage());
        return;
      } catch (DatabaseException ex) {
        tr.abort();
        res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Unknown error: " + ex.getMessage());
        return;
      } finally {
        // The same cleanup as in doGet: it closes the database on every path after it was opened,
        // including validation failures.
        db.close();
        db = null;
      }
    }
  }

  /**
   * Renders the standard error template with a title, status code string and message. It does not
   * abort any transaction, so callers holding one abort it themselves.
   */
  private static void sendError(HttpServletRequest req, HttpServletResponse res, String title, String status, String msg) throws IOException {
    XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res));
    tmpl.addObject("title", title);
    tmpl.addObject("status", status);
    tmpl.addObject("message", msg);
    // The Back link returns the browser to the filled-in form rather than reloading a fresh one.
    tmpl.addObject("link", "javascript:history.back()");
    tmpl.addObject("linkLabel", "Back");
    tmpl.resolve();
  }

  /**
   * Returns the same description as the class comment.
   */
  public @Override String getServletInfo() {
    return "Handles changing of a member's details.";
  }
}
