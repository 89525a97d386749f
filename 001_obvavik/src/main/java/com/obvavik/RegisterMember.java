package com.obvavik;

import com.obvavik.base.FoundationException;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.TemplateConstants;
import com.obvavik.base.customizable.Permissions;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.MemberGroupDetails;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.base.mail.EmailException;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.RegisterForGroupCheck;
import com.obvavik.base.rule.CustomFactory;
import com.obvavik.base.rule.FactoryException;
import com.obvavik.base.rule.MemberForGroupRule;
import com.obvavik.base.rule.MemberGroupDetailsRule;
import com.obvavik.base.rule.SiteXTemplateLoader;
import com.obvavik.base.security.LockedAccountException;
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

/**
 * Registers a new or existing member to a group.
 */
@PublicAPI(layout = PublicAPI.Support.DEPRECATED, ant = PublicAPI.Support.DEPRECATED)
public final class RegisterMember extends HttpServlet {

  private static final long serialVersionUID = 7138577310620552453L;

  /**
   * Registers a new or existing member to a group.
   *
   * <p> Checks for existing member
   * <p> If new member - registers new member to system
   *
   * Takes the following parameters (not all mandatory):
   * <pre>
   *  - groupName      : group name (if none, the member is only registered to the system)
   *  - firstName      : first name (REQUIRED)
   *  - surname        : surname (REQUIRED)
   *  - email          : email address (REQUIRED)
   *  - mem_username   : username (if email not to be used)
   *  - mem_password   : password (if provided)
   *  - listed         : set to 'Yes' to make email address listed
   *  - details        : set to 'Yes' to store group details
   *  - role           : 'Moderator', 'Approver', 'Mod &amp; App', 'Contributor', 'Manager', 'Guest' or blank
   *  - notify         : notification flags
   *  - redirect       : redirection url as page name
   *  - confirmGroup   : 'No' to not send the membership confirmation
   *  - confirmMember  : 'No' to not send the member confirmation
   *  - login          : 'No' to not stay logged in
   * </pre>
   *
   * If member exists and nobody is logged in, check password
   *    - if incorrect, return message
   *    - if correct use member
   * if member not exists, create
   */
  @Override
  public void doGet(HttpServletRequest req, HttpServletResponse res)
                                      throws ServletException, IOException {

    // Only missing or blank firstName, surname and email stop the request; every other parameter
    // has a default below.
    String first_name  = req.getParameter("firstName");                  // Membership
    String surname     = req.getParameter("surname");                    // Membership
    String email       = req.getParameter("email");                      // Membership
    String password    = req.getParameter("mem_password");        // Optional
    // An empty password means "none supplied", so later checks can call isEmpty without a null
    // test.
    if (password == null) password = "";
    String username    = req.getParameter("mem_username");               // Optional
    String group_name  = req.getParameter("groupName");                  // Membership
    // Null for a missing redirect or for any scheme other than http or https, so later code treats
    // a refused link as no link.
    String redirect    = toLink(req.getParameter("redirect"));           // Optional
    String notify      = req.getParameter("notify");                     // Membership (optional)
    boolean listed     = "yes".equalsIgnoreCase(req.getParameter("listed"));   // Membership -optional
    boolean details    = "yes".equalsIgnoreCase(req.getParameter("details"));  // Membership (optional)
    // Confirmation is on unless the value is "No" in any case; an absent or other value keeps it
    // on.
    boolean confirm_member = !"No".equalsIgnoreCase(req.getParameter("confirmMember"));
    boolean confirm_member_sent = false;
    boolean login = !"No".equalsIgnoreCase(req.getParameter("login"));

    WebRequest wreq = new WebRequest(req, res);

    if (first_name == null || "".equals(first_name) || surname == null || "".equals(surname) ||
        email == null || "".equals(email)) {
      sendError(req, res, "Some Details Not Specified", "missing-parameter", "Please click on Back and make sure all details are filled in.");
      return;
    }

    // This runs before the username falls back to the email, so an email-derived username is not
    // subject to the '@' rule.
    if (username != null && (username.indexOf('@') != -1 || username.indexOf(',') != -1)) {
      sendError(req, res, "Invalid character in username", "invalid-parameter", "Username cannot contain the character '@' or ','.");
      return;
    }

    if (username == null || "".equals(username)) username = email;

    if (!EmailUtilities.isAddress(email)) {
      sendError(req, res, "Email address invalid", "invalid-parameter", "Your email address is invalid. Please click on Back and correct it.");
      return;
    }

    // A new member without a password gets a generated one, which is passed on in the confirmation
    // emails; with those emails off, the caller must supply it.
    if (!confirm_member && password.isEmpty()) {
      sendError(req, res, "Password missing", "missing-parameter", "The password must be specified if the subscription is not confirmed.");
      return;
    }

    // The admin group cannot be registered to here
    if ("admin".equals(group_name)) {
      sendError(req, res, "Admin group not allowed", "missing-parameter", "You can't register for the admin group here");
      return;
    }

    // An empty password skips the strength check because a generated one replaces it for new
    // members.
    if (!"".equals(password) && !SecurityUtils.isPasswordAtLeast(password, "MEDIUM")) {
      sendError(req, res, "Weak Password.", "invalid-parameter", "Make sure that your password is strong enough (minimum required is MEDIUM)");
      return;
    }

    Database db = wreq.getDatabase();
    // Returns before a transaction exists, so there is nothing to abort or close.
    if (db == null) return;

    Transaction tr = new Transaction(db);
    try {
      // From here every exit path either aborts or commits the transaction, and the finally block
      // closes the database.
      tr.begin();

      // A group name that matches no group also gives null and is handled as a system-only
      // registration, which needs admin rights.
      Group grp = group_name == null? null : DatabaseQuery.getGroupByName(db, group_name);

      // ---------------------------------------------- CHECK PERMISSION
      Permissions perm;
      try {
        perm = CustomFactory.getPermissions();
      } catch (FactoryException ex) {
        tr.abort();
        wreq.sendError(500, "Failed to load permissions: "+ex.getMessage());
        return;
      }

      if (grp == null) {
        // register to system - holding page so must be admin
        if (!PermissionManager.check(req, res, db, perm, new AdminSystemCheck())) {
          tr.abort();
          return;
        }
      } else if (TemplateConstants.get("publicEnable", "").indexOf("self-register") != -1) {
        // allow public access if enabled
      } else {
        // specific group without self-registration - must be admin
        if (!PermissionManager.check(req, res, db, perm, new AdminSystemCheck())) {
          tr.abort();
          return;
        }
      }

      // Groups whose name starts with "member-" are personal and refuse new members whatever the
      // caller's rights.
      if (grp != null && grp.getName().startsWith("member-")) {
        res.setStatus(HttpServletResponse.SC_FORBIDDEN);
        sendError(req, res, "Forbidden", "error", "Cannot add new members to personal groups.");
        tr.abort();
        return;
      }

      // Null when nobody is logged in; this decides both the password check for an existing member
      // and the temporary login at the end.
      String loggedin_username = SecurityUtils.getUsername(req);

      // if there is a username or an already existing user who may be logged in, try to reuse that instead
      Member mem = DatabaseQuery.getMemberByUsername(db, username);
      // A member is reused if either the username or the email matches, username first.
      if (mem == null) mem = DatabaseQuery.getMemberByEmail(db, email);

      // member must not have exceeded the maximum limit for the site
      if (mem == null) {
        // The limit applies only to new members; any value other than "unlimited" is read as a
        // number, so with a limit of 50 and 50 members the 51st is refused.
        String max_mem = GlobalSettings.get("members", "unlimited");
        if (!"unlimited".equals(max_mem)) {
          Collection<Member> memc = DatabaseQuery.getAllMembersCol(db);
          if (memc.size() >= new Integer(max_mem)) {
            sendError(req, res, "No more members allowed", "error", "Sorry, the maximum number of members for this server has been reached.");
            tr.abort();
            return;
          }
        }
      }

      // ---------------------------------------------- CREATE MEMBER
      if (mem == null) {
        if (password == null || "".equals(password)) password = RuleUtils.generatePassword();

        // create member
        mem = Member.create(db);
        Date now = new Date();
        // Created and activated share one timestamp, so the account is active at once.
        mem.setCreated(now);
        mem.setActivated(now);

        // set details
        mem.setFirstName(first_name);
        mem.setSurname(surname);
        mem.setEmail(email);
        mem.setUsername(username);
        try {
          // Only the encoded, salted form is stored; the plain password stays in the local
          // variable for the emails below.
          mem.setPassword(SecurityUtils.encodeAndSaltPassword(password));
        } catch (FoundationException ex) {
          tr.abort();
          wreq.sendError(500, "Failed to encode password: "+ex.getMessage());
          return;
        }

        // The object returned by insert replaces the draft and is the one used from here on.
        mem = mem.insert(db);

        // send email
        if (confirm_member && grp == null) {
          // Group registrations send the password with the membership email below.
          EmailUtilities.sendNewMember(db, mem, password, null, grp);
          confirm_member_sent = true;
        }

        // The new member is committed before the login and the group steps that follow.
        tr.commit(true);

        // Makes the new member the session user; if login is "No" this is undone at the end.
        if (loggedin_username == null) SecurityUtils.login(db, email, req);
      } else if (loggedin_username == null) {
        // User found, but not logged in

        // Check password
        try {
          // The check uses the submitted email, not the username; on failure the member is not
          // joined to the group.
          if (!SecurityUtils.checkPassword(db, new String[] {email, password}, req.getRemoteAddr())) {
            XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res));
            tmpl.addObject("title", "Existing member");
            tmpl.addObject("status", "success");
            tmpl.addObject("message", "There is already a member with this username. Please login using this member's password.");
            if (redirect != null) {
              tmpl.addObject("link", redirect);
              tmpl.addObject("linkLabel", "Continue");
            }
            tmpl.resolve(Settings.messagePage);
            tr.abort();
            return;
          }
          SecurityUtils.login(db, email, req);
        } catch (LockedAccountException ex) {
          XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res));
          tmpl.addObject("title", "Account locked");
          tmpl.addObject("status", "error");
          tmpl.addObject("message", "Account "+ex.getLockedUsername()+" is locked has been locked due to incorrect logins, please try again later.");
          // A locked account answers 401 with a message page instead of an error page.
          res.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
          tmpl.resolve(Settings.messagePage);
          tr.abort();
          return;
        }
      }
      // ---------------------------------------------- MEMBER CREATED!

      if (grp != null) {

        // Checked separately for this member and group, after any new member has been created.
        if (!PermissionManager.check(req, res, db, perm, new RegisterForGroupCheck(mem, grp))) {
          tr.abort();
          return;
        }

        // Null group flags are treated as no flags.
        String flags = grp.getFlags() != null? grp.getFlags() : "";

        // if no notification is specified, get default for group
        if (notify == null || "".equals(notify)) {
          // Default is Immediate; flag 'n' gives None and wins over 'i', which gives Daily. Flags
          // "in" therefore give None.
          notify = "Immediate";
          if (flags.indexOf('n') != -1) notify = "None";
          else if (flags.indexOf('i') != -1) notify = "Daily";
        }

        MemberGroupDetails mgd = null;
        MemberForGroup mfg = DatabaseQuery.getMemberForGroupByGroupIdMemberId(db, grp.getId(), mem.getId());

        // Callers who can edit groups are passed as forcing the registration.
        boolean force_register = perm.getEditGroup();

        // update the member's group details if requested
        if (details) mgd = MemberGroupDetailsRule.updateDetails(db, tr, req, mem, grp, mfg, force_register);

        // register
        mfg = MemberForGroupRule.register(db, tr, mem, grp, notify, listed, mgd, force_register);

        // A membership left in the deleted state gets the moderator or confirmation message
        // instead of the success page.
        if (!MemberForGroupRule.isDeletedMember(mfg)) {

          if (confirm_member) {
            EmailUtilities.sendNewMembershipMember(db, mfg, password);
            confirm_member_sent = true;
          }

          String role = req.getParameter("role");
          // Roles are applied only when the caller can edit groups; otherwise the parameter is
          // ignored.
          if (role != null && perm.getEditGroup()) {
            // set editor
            String editorFlags = null;
            // Contributor sets no flags and keeps the existing ones; an unrecognised role also
            // leaves them unchanged.
            if ("Guest".equals(role)) editorFlags = "g";
            else if ("Manager".equals(role)) editorFlags = "e";
            else if ("Approver".equals(role) || "Mod & App".equals(role)) editorFlags = "ae";
            else if ("Moderator".equals(role)) editorFlags = "e";

            if (editorFlags != null) mfg.setEditorFlags(editorFlags);

            Boolean editorBool;
            // Every listed role except Guest makes the member an editor; blank or unknown roles
            // clear it.
            editorBool = "Contributor".equals(role) || "Manager".equals(role) ||
                         "Approver".equals(role)    || "Moderator".equals(role) || "Mod & App".equals(role);
            mfg.setEditor(editorBool);
          }

          // send email only if set
          if (!"No".equalsIgnoreCase(req.getParameter("confirmGroup"))) EmailUtilities.sendMembershipComplete(db, mfg, null);

          XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res));
          tmpl.addObject("title", "Registration Successful");
          tmpl.addObject("status", "success");
          // The password sentence appears only if one of the confirmation emails was sent in this
          // request.
          tmpl.addObject("message", (confirm_member_sent? "You should receive an email containing your password. Please login using this.\n" : "")+
                                    "Member "+mem.getUsername()+" has been registered to group "+grp.getName());
          tmpl.addObject("member", mem);
          if (redirect != null) {
            tmpl.addObject("link", redirect);
            tmpl.addObject("linkLabel", "Continue");
          }
          tmpl.resolve(Settings.messagePage);
        } else {
          MemberForGroupRule.sendModeratorOrConfirmMessage(req, res, db, tr, mfg, redirect);
        }

      } else { // register just to system
        XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res));
        tmpl.addObject("title", "Registration Successful");
        tmpl.addObject("status", "success");
        tmpl.addObject("message", "Member "+mem.getUsername()+" successfully created");
        if (redirect != null) {
          tmpl.addObject("link", redirect);
          tmpl.addObject("linkLabel", "Continue");
        }
        tmpl.resolve(Settings.messagePage);
      }

      // A login made only by this request is undone when login is "No"; an existing session just
      // gets its details refreshed.
      if (loggedin_username == null && !login) {
        // Log out again (the logging in was temporary)
        SecurityUtils.logout(req.getSession(), res);
      } else {
        // Update details
        SecurityUtils.updateUserDetails(db, req);
      }

      tr.commit();
    } catch (StartTransactionException ex) {
      // No abort, because the transaction never began.
      wreq.sendError(500, "Failed to start transaction: "+ex.getMessage());
      return;
    } catch (XTemplateException ex) {
      tr.abort();
      wreq.sendError(500, "Failed to send response: "+ex.getMessage());
      return;
    } catch (EmailException ex) {
      tr.abort();
      wreq.sendError(500, "Failed to send email: "+ex.getMessage());
      return;
    } catch (DatabaseException ex) {
      tr.abort();
      wreq.sendError(500, "Unexpected error: "+ex.getMessage());
      return;
    } finally {
      db.close();
      db = null;
    }
  }

  private void sendError(HttpServletRequest req, HttpServletResponse res,
                         String title, String status, String message) throws IOException {

    // The writer is taken before the template runs and is closed in the finally block on every
    // path.
    PrintWriter out = res.getWriter();

    try {
      XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res));
      tmpl.addObject("title", title);
      tmpl.addObject("status", status);
      tmpl.addObject("message", message);
      // Only parameter errors change the status to 400; other statuses keep the response's current
      // code.
      if ("invalid-parameter".equals(status) || "missing-parameter".equals(status)) {
        res.setStatus(HttpServletResponse.SC_BAD_REQUEST);
      }
      tmpl.addObject("link", "javascript:history.back()");
      tmpl.addObject("linkLabel", "Back");
      tmpl.resolve(Settings.messagePage);
    } catch (XTemplateException ex) {
      // These request attributes give the container's error page the usual servlet error details.
      req.setAttribute("javax.servlet.error.request_uri", req.getRequestURI());
      req.setAttribute("javax.servlet.error.servlet_name", getServletName());
      req.setAttribute("javax.servlet.error.exception", ex);
      res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed to write response: "+ex.getMessage());
    } finally {
      out.close();
    }
  }

  /**
   * Returns the specified link if it is relative or uses the http or https scheme, <code>null</code> otherwise.
   */
  private static String toLink(String link) {
    if (link == null) return null;
    for (int i = 0; i < link.length(); i++) {
      char c = link.charAt(i);
      if (c == '/' || c == '?' || c == '#') return link;
      if (c == ':') {
        String scheme = link.substring(0, i);
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme) ? link : null;
      }
    }
    return link;
  }

  @Override public String getServletInfo() { return "Registers a new or existing member to a group."; }

}
