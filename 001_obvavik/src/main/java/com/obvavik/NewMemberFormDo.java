/*
 * Handles a POST of the new-member form: validates the submitted fields, then, inside one database
 * transaction, checks that the visitor may add the member and finds or creates the member record.
 * The check passes through group edit permission, self-registration with an optional reCaptcha, or
 * system admin rights. When a group is named, it either records a pending membership and sends a
 * confirmation email through addPendingMember, or adds or updates the membership directly. doPost
 * hands its open Transaction to addPendingMember, which writes the response and ends the
 * transaction itself, so doPost returns straight after calling it. Most failures render a message
 * page through sendError and abort the transaction, and the connection is closed in doPost's
 * finally block on every path once it has been obtained.
 */
package com.obvavik;

import com.obvavik.utils.ReCaptchaUtils;
import com.obvavik.base.FoundationException;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.base.GroupProperties;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.TemplateConstants;
import com.obvavik.base.customizable.Permissions;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.Moderator;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.base.mail.EmailException;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.EditGroupCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.rule.CustomFactory;
import com.obvavik.base.rule.FactoryException;
import com.obvavik.base.rule.MemberForGroupRule;
import com.obvavik.base.rule.Role;
import com.obvavik.base.rule.SiteXTemplateLoader;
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
 * Adds a new member to the system.
 */
@PublicAPI(ant=PublicAPI.Support.DEPRECATED, layout=PublicAPI.Support.DEPRECATED)
public final class NewMemberFormDo extends HttpServlet {

  private static final long serialVersionUID = -6237795178428797518L;

  //--------------------------------------------------------------------------

  /**
   * Processes the new member form.
   */
  public void doPost(HttpServletRequest req, HttpServletResponse res)
      throws ServletException, IOException {

    // UTF-8 is forced only when the configured servlet API is not 2.2 and the client sent no
    // encoding; it has to happen before any parameter is read, because the servlet API ignores a
    // request encoding set after parameters have been parsed.
    final String servletVersion = GlobalSettings.get("servletApi");
    if (!"2.2".equals(servletVersion) && req.getCharacterEncoding() == null) {
      req.setCharacterEncoding("UTF-8");
    }
    // The wrapper is used for defaulted and boolean parameters, for getting the database
    // connection and for the 500 responses in the catch blocks below.
    WebRequest wreq = new WebRequest(req, res);
    String first_name = wreq.getParameter("firstName");
    String surname = wreq.getParameter("surname");
    String email = wreq.getParameter("email");
    // The confirmation defaults to the email itself, so a form without a confirm field always
    // passes the equality check further down.
    String email_confirm = wreq.getParameter("emailConfirm", email);
    // Both date fields default to an empty string, so their comparison below never sees null and
    // passes when both are absent.
    String dob = wreq.getParameter("dob", "");
    String dob_confirm = wreq.getParameter("dobConfirm", "");
    // Only the username is trimmed; the password and email are compared and stored exactly as
    // submitted.
    String username = wreq.getParameter("newUsername");
    if (username != null) {
      username = username.trim();
    }
    String password = wreq.getParameter("newPassword");
    String password_confirm = wreq.getParameter("newPasswordConfirm");
    // True only for the exact, case-sensitive value "Yes"; any other value or a missing parameter
    // gives false.
    Boolean confirm = "Yes".equals(wreq.getParameter("confirm"));
    String group_name = req.getParameter("group");

    // Each check returns on its first failure, so the user only ever sees one error at a time, in
    // this order.
    if (first_name == null || "".equals(first_name) ||
        surname == null || "".equals(surname)) {
      sendError(req, res, "Some Details Not Specified", "missing-parameter",
          "Please click on Back and make sure all required details are filled in.");
      return;
    }
    // A member needs an email or a username. When the username is empty, the email is therefore a
    // real address, which the username fallback further down relies on.
    if ((email == null || "".equals(email)) &&
        (username == null || "".equals(username))) {
      sendError(req, res, "Email or Username Required", "missing-parameter",
          "If you do not enter an email address you must enter a username and password. "+
          "Please click on Back and complete these details.");
      return;
    }
    // Usernames may not contain '@' or ','. This check applies only to a username typed in; the
    // fallback below may later copy the email, '@' included, into the username.
    if (username != null &&
        (username.indexOf('@') != -1 || username.indexOf(',') != -1)) {
      sendError(req, res, "Invalid character in Username", "invalid-parameter",
          "Username cannot contain the character '@' or ','.");
      return;
    }
    // A null email skips the confirmation comparison entirely.
    if (email != null && !email.equals(email_confirm)) {
      sendError(req, res, "Email address confirmation is incorrect.", "invalid-parameter",
          "Please click on Back and make sure that Email Address and Confirm Email Address are exactly the same.");
      return;
    }
    if (!dob.equals(dob_confirm)) {
      sendError(req, res, "Sigificant Date address confirmation is incorrect.", "invalid-parameter",
          "Please click on Back and make sure that Sigificant Date and Confirm Sigificant Date are exactly the same.");
      return;
    }
    // An empty email skips the format check; it is replaced by the "No Email" marker below.
    if (!"".equals(email) && !EmailUtilities.isAddress(email)) {
      sendError(req, res, "Email address invalid", "invalid-parameter",
          "Your email address is invalid. Please click on Back and correct it.");
      return;
    }
    if (password != null && !password.equals(password_confirm)) {
      sendError(req, res, "Password confirmation is incorrect.", "invalid-parameter",
          "Please click on Back and make sure that Password and Confirm Password are exactly the same.");
      return;
    }
    // this is allowed if the enrol is sent by email so that the user can pick a new password
    if ((password == null || password.isEmpty())
        && !(confirm && email != null && !"".equals(email) && !"No Email".equals(email))) {
      sendError(req, res, "Password must be specified.", "missing-parameter",
          "Password must be specified if the subscription does not require confirmation or the member has no email.");
      return;
    }
    // The admin group is refused by name before any database access. The "missing-parameter"
    // status makes sendError answer with 400.
    if ("admin".equals(group_name)) {
      sendError(req, res, "Admin group not allowed", "missing-parameter",
          "You can't register for the admin group here");
      return;
    }
    // Strength is only enforced for a password that was actually typed; generated passwords do not
    // go through this check.
    if (password != null && !password.isEmpty()) {
      // if there is a password, it must be secure
      if (!SecurityUtils.isPasswordAtLeast(password, "MEDIUM")) {
        sendError(req, res, "Weak Password", "invalid-parameter",
            "Make sure that your password is strong enough (minimum required is MEDIUM)");
        return;
      }
    }
    // Group names starting with "member-" are refused. Status "error" leaves the HTTP status
    // unchanged in sendError, unlike the 400 given to parameter errors.
    if (group_name != null && group_name.startsWith("member-")) {
      sendError(req, res, "Forbidden", "error",
          "Cannot members to a personal group.");
      return;
    }
    // From here on an absent address is the literal "No Email", and the later checks compare
    // against that marker rather than against an empty string.
    if ("".equals(email)) {
      email = "No Email";
    }

    // Get a connection, may give an error page and return.
    Database db = wreq.getDatabase();
    // A null connection means the wrapper has already produced the error page, so there is nothing
    // to close or abort.
    if (db == null) {
      return;
    }
    Transaction tr = new Transaction(db);
    try {

      // If begin fails, the StartTransactionException handler at the bottom reports a 500 without
      // calling abort.
      tr.begin();

      Group grp = null;
      // When no group name is given, or the lookup finds nothing, grp stays null and the
      // self-registration or admin branches below decide access instead.
      if (group_name != null) {
        grp = DatabaseQuery.getGroupByName(db, group_name);
      }

      Permissions perm;
      try {
        perm = CustomFactory.getPermissions();
      } catch (FactoryException ex) {
        wreq.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
           "Failed to load permissions: "+ex.getMessage());
        tr.abort();
        return;
      }

      // check permission
      if (grp != null) {
        // Nothing is written here on denial. By contrast, the check without the response argument
        // further down is followed by its own sendError call.
        if (!PermissionManager.check(req, res, db, perm, new EditGroupCheck(grp))) {
          tr.abort();
          return;
        }
      } // enrol to a group

      else if (TemplateConstants.get("publicEnable", "").indexOf("self-register") != -1) {

        // self registration is allowed but must pass the reCaptcha test
        if (ReCaptchaUtils.getPrivateKey() != null) {
          // The reCaptcha is only enforced when a private key is configured; otherwise
          // self-registration passes without it.
          boolean isHuman = ReCaptchaUtils.passChallenge(req);
          if (!isHuman) {
            sendError(req, res, "Failed the reCaptcha challenge.", "invalid-parameter",
                "I'm sorry, but you typed the recaptcha incorrectly! Are you really human?");
            tr.abort();
            return;
          }
        }

        // and the user must provide an email
        if ("No Email".equals(email)) {
          // Self-registration without an email is allowed only when the visitor also passes the
          // system admin check.
          if (!PermissionManager.check(req, db, perm, new AdminSystemCheck())) {
            sendError(req, res, "Email required", "missing-parameter",
                "Email must be specified for self registration.");
            tr.abort();
            return;
          }
        }

      } else {

        // finally we can check that the visitor has complete permissions
        if (!PermissionManager.check(req, res, db, perm, new AdminSystemCheck())) {
          tr.abort();
          return;
        }
      }

      // The role is looked up from its title, and every later use guards against a null role.
      String therole = req.getParameter("role");
      Role role = Role.forTitle(therole);

      // check for existing moderator for that group
      if (grp != null && role != null && role.isModerator()) {
        // Only one moderator may exist per group, so asking for a moderator role fails when the
        // group already has one. This path ends the transaction with commit rather than abort.
        MemberForGroup mod = DatabaseQuery.getModeratorByGroupId(db, grp.getId(), true);
        if (mod != null) {
          sendError(req, res, "Moderator already exists", "error",
              "Only one moderator is allowed per group, please click on Back.");
          tr.commit();
          return;
        }
      }

      Member mem = null;

      // First try and get a member by email address and group - it's possible they have the
      // new member enrolment form open in the browser for too long, so we try and resume
      // it if the user hits the back button or clicks Submit again.
      // Note it may change the properties of the new existing member for the group
      if (mem == null) {
        // An existing member with the same address is reused, so resubmitting the form resumes the
        // earlier enrolment instead of creating a duplicate.
        if (!"No Email".equals(email) && !"".equals(email)) {
          mem = DatabaseQuery.getMemberByEmail(db, email);
          // Without a group there is nothing to resume, so a known address is simply a duplicate.
          if (mem != null && grp == null) {
            sendError(req, res, "Email address already in use", "invalid-parameter",
                "Please click on Back and type a different email address.");
            tr.abort();
            return;
          }
          // if the member joins a new group
          else if (mem != null) {
            // Under this else branch, grp is non-null, because the null-group case returned just
            // above.
            MemberForGroup mfg = DatabaseQuery.getMemberForGroupByGroupIdMemberId(db, grp.getId(), mem.getId());
            // a pending membership carries the 'd' flag and may be resumed
            if (mfg != null && (mfg.getEditorFlags() == null || mfg.getEditorFlags().indexOf('d') == -1)) {
              sendError(req, res, "Already a Member", "already-member",
                  mem.getFirstName()+" "+mem.getSurname()+" is already a member of the group.");
              tr.abort();
              return;
            } else {
              // unless the group lets members join without accepting, send an invitation email instead
              if (!"false".equals(GroupProperties.get(db, grp).get("acceptInvitationRequired"))) {
                addPendingMember(grp, mem, null, db, tr, req, res);
                return;
              }
            }
          }
        }
      }

      // Only brand-new members get here; mem is still null.
      if (mem == null) {
        if (username == null || "".equals(username)) {
          username = email;

          // if we don't have a username we use the email address
          mem = DatabaseQuery.getMemberByUsername(db, username);
          if (mem != null) {
            sendError(req, res, "Email address already in use as a username.",
                "invalid-parameter", "Please specify a username.");
            tr.abort();
            return;
          }
        } else {

          // otherwise we check if the username is already in use
          mem = DatabaseQuery.getMemberByUsername(db, username);
          if (mem != null) {
            sendError(req, res, "Username already in use.", "invalid-parameter",
                "Please click on Back and choose a different username.");
            tr.abort();
            return;
          }
        }
        // The cap comes from the global "members" setting. Any value other than "unlimited" must
        // parse as an integer, and with a cap of 100 and 100 existing members the request is
        // refused, because the comparison is >=.
        String max_mem = GlobalSettings.get("members", "unlimited");
        if (!"unlimited".equals(max_mem)) {
          Collection<Member> memc = DatabaseQuery.getAllMembersCol(db);
          if (memc.size() >= Integer.parseInt(max_mem)) {
            sendError(req, res, "No more members allowed", "error",
                "Sorry, the maximum number of members for this server has been reached.");
            tr.abort();
            return;
          }
        }

        if (password == null || password.isEmpty()) {
          // The generated password is kept in this variable so that the emails sent below can
          // carry it in plain form.
          password = RuleUtils.generatePassword();
        }
      }

      // This is captured before the create step, because mem is non-null afterwards and the
      // branches below need to know whether the member existed.
      boolean newMember = mem == null;
       // create a member if we have one passed
      if (mem == null) {
        mem = Member.create(db);
        mem.setCreated(new Date());
        mem.setFirstName(first_name);
        mem.setSurname(surname);
        mem.setEmail(email);

        if (username == null) {
          mem.setUsername(null);
        } else {
          mem.setUsername(username);
        }

        // store password as a secured hash (a generated one if no password was given)
        mem.setPassword(SecurityUtils.encodeAndSaltPassword(password));

        mem.setSubmitPref("u");

        // The object returned by insert replaces mem and is what the membership and email steps
        // below use.
        mem = mem.insert(db);
      }

      boolean activationEmailSent = false;
      // For a new member joining a group, addPendingMember receives the plain password, which
      // selects the login-details email over the invitation. That method also writes the page and
      // commits or aborts, so doPost must return at once.
      if (grp != null && newMember) {

        // for new users we need to send the email which contains the
        // activation link / password
        addPendingMember(grp, mem, password, db, tr, req, res);
        return;

      } else if (grp != null) {
        // This branch covers existing members joining directly. Explicit moderator and editor
        // parameters override the defaults taken from the role.
        Boolean modBool = wreq.getBooleanParameter("moderator", role != null && role.isModerator());
        // The membership is listed unless the parameter is exactly "No"; a missing parameter
        // counts as listed.
        Boolean listed = "true".equals(req.getParameter("listed")) ||
                         !"No".equals(req.getParameter("listed"));
        String editorFlags = req.getParameter("editorFlags");
        // Explicit editorFlags win over the role's flags. Unlike in addPendingMember, they may
        // stay null here, and no "nd" suffix is added, so the membership is active at once.
        if (editorFlags == null && role != null) {
          editorFlags = role.getFlags();
        }
        Boolean editorBool = wreq.getBooleanParameter("editor", role != null && role.isEditor());

        // Update the Moderator table
        MemberForGroup mfg = DatabaseQuery.getMemberForGroupByGroupIdMemberId(db, grp.getId(), mem.getId());
        Moderator mod = null;
        if (mfg != null) {
          // An existing moderator record is reused, so repeated requests do not create new ones.
          mod = mfg.getModerator();
        }
        if (modBool && mod == null) {
          // A new moderator record starts with both quotas at zero.
          mod = Moderator.create(db);
          mod.setQuota(Integer.valueOf(0));
          mod.setQuotaReceived(Integer.valueOf(0));
          mod = mod.insert(db);
        }
        else if (!modBool ) {
          // Without the moderator flag, the moderator reference is cleared and then detached from
          // the membership below.
          mod = null;
        }

        // Now create a new member for group
        if (mfg == null) {
          mfg = MemberForGroup.create(db);
          mfg.setListed(listed);
          mfg.setNotification(req.getParameter("notification"));
          mfg.setEditorFlags(editorFlags);
          mfg.setEditor(editorBool);
          mfg.setMember(mem);
          mfg.setModerator(mod);
          // The membership is linked to the group before it is inserted, and it references the
          // member inserted above.
          grp.addMembersForGroup(mfg);
          mfg.insert(db);

        } else {
          // updating member
          mfg.setListed(listed);
          mfg.setNotification(req.getParameter("notification"));
          mfg.setEditorFlags(editorFlags);
          mfg.setEditor(editorBool);
          mfg.setModerator(mod);
        }

        // send the email, if necessary, or "update" permissions in session
        if (confirm && !MemberForGroupRule.isDeletedMember(mfg)) {
          // send email to confirm membership add (note, mem might have have no email set)
          EmailUtilities.sendMembershipComplete(db, mfg, (Member)null);
        }
        SecurityUtils.updateUserDetails(db, req);

      } else if (confirm && newMember && mem.getEmail() != null && mem.getEmail().length() > 0
                 && !"No Email".equals(mem.getEmail())) {
        // send email
        EmailUtilities.sendNewMember(db, mem, password, null, grp);
        // This is set only when there is no group, the member is new, confirm is "Yes" and the
        // address is real; it selects the activation wording of the page below.
        activationEmailSent = true;
      }

      // The commit happens before any output, so a template failure afterwards no longer rolls
      // back the new member.
      tr.commit();

      // done, send confirmation page
      PrintWriter out = res.getWriter();
      try {
        XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res));
        if (activationEmailSent) {
          tmpl.addObject("title",   "Activation Email Sent");
          tmpl.addObject("status",  "activation-required");
          // A null username from perm selects the wording addressed to the registrant; otherwise
          // the text speaks of "the new member" in the third person.
          tmpl.addObject("message", perm.getUsername() == null?
            "You have been sent a new member details email. You need to click on the link in this email "+
            "to activate your account before you can access ObvaVik."
           : "Login details have been emailed to the new member. They need to click on the link in this email " +
             "to activate their account before they can access ObvaVik.");
        } else {
          tmpl.addObject("title",  "Member added successfully");
          tmpl.addObject("status", "success-reload");
        }
        tmpl.addObject("link", "javascript:psClose()");
        tmpl.addObject("linkLabel",  "Close");
        tmpl.resolve(Settings.messagePage);

      } catch (XTemplateException ex) {
        wreq.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
            "Failed to write output: "+ex.getMessage());

      } finally {
        out.close();
      }

    } catch (StartTransactionException ex) {
        // The transaction never started, so there is nothing to abort here.
        wreq.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
            "Failed to start transaction: "+ex.getMessage());
    } catch (EmailException ex) {
      tr.abort();
      wreq.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
          "Failed to send notification: "+ex.getMessage());
    } catch (DatabaseException ex) {
      tr.abort();
      wreq.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
          "Unknown DB error: "+ex.getMessage());
     } catch (FoundationException ex) {
      tr.abort();
      wreq.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
          "Foundation error: "+ex.getMessage());
    } finally {
      // This runs on every path after the connection was obtained, including the returns straight
      // after addPendingMember, which leaves the connection open for that method to use.
      db.close();
      db = null;
    }
  }

  //--------------------------------------------------------------------------

  /**
   * Adds a pending membership to the group and sends the email the member must confirm.
   */
  private void addPendingMember(Group grp, Member mem, String password, Database db, Transaction tr,
      HttpServletRequest req, HttpServletResponse res) throws IOException {

    // create a pending member only if there is an email
    if (mem.getEmail() == null || "No Email".equals(mem.getEmail())) {
      // A pending membership needs an address to confirm with. The caller's transaction is aborted
      // here, so nothing created earlier in the request is kept.
      sendError(req, res, "No email address.", "invalid-parameter",
          "New members must have an email address to confirm the registration.");
      tr.abort();
      return;
    }

    // A fresh wrapper over the same request and response, used only for the boolean parameters.
    WebRequest wreq = new WebRequest(req, res);

    // Role, flags, moderator, listed and editor are resolved the same way as in doPost's
    // direct-add branch, so both paths interpret the form alike.
    Role role = Role.forTitle(req.getParameter("role"));
    String editorFlags = req.getParameter("editorFlags");
    if (editorFlags == null && role != null) {
      editorFlags = role.getFlags();
    }
    if (editorFlags == null) {
      // An empty string keeps the concatenation below from producing "nullnd".
      editorFlags = "";
    }

    boolean modBool = wreq.getBooleanParameter("moderator", role != null && role.isModerator());
    boolean listed = !"No".equals(req.getParameter("listed"));
    boolean editorBool =  wreq.getBooleanParameter("editor", role != null && role.isEditor());

    try {
      // create the membership record using flag to invalidate
      MemberForGroup mfg = DatabaseQuery.getMemberForGroupByGroupIdMemberId(db, grp.getId(), mem.getId());
      Moderator mod = null;
      if (mfg != null) {
        mod = mfg.getModerator();
      }
      if (modBool && mod == null) {
        mod = Moderator.create(db);
        mod.setQuota(Integer.valueOf(0));
        mod.setQuotaReceived(Integer.valueOf(0));
        mod = mod.insert(db);
      }
      else if (!modBool ) {
        mod = null;
      }

      // Now create a new member for group
      if (mfg == null) {
        mfg = MemberForGroup.create(db);
        mfg.setListed(listed);
        mfg.setNotification(req.getParameter("notification"));
        // Appending "nd" marks the membership as pending. The 'd' flag is what doPost checks
        // before letting a resubmission resume. For example, role flags "e" become "end".
        mfg.setEditorFlags(editorFlags+"nd");
        mfg.setEditor(editorBool);
        mfg.setMember(mem);
        mfg.setModerator(mod);
        grp.addMembersForGroup(mfg);
        mfg.insert(db);

      } else {
        // updating member
        mfg.setListed(listed);
        mfg.setNotification(req.getParameter("notification"));
        // The flags are rebuilt from the request or role, not from the stored value, so resuming
        // does not keep appending "nd".
        mfg.setEditorFlags(editorFlags+"nd");
        mfg.setEditor(editorBool);
        mfg.setModerator(mod);
      }

      // send an email with login details for new members
      if (password != null) {
        EmailUtilities.sendNewMembershipMember(db, mfg, password);

      } else {
        // otherwise send invitation to join group
        String from_username = SecurityUtils.getUsername(req);
        Member log_mem = null;
        if (from_username != null) {
          log_mem = DatabaseQuery.getMemberByUsername(db, from_username);
        }
        EmailUtilities.sendMembershipConfirm(db, mfg, log_mem);
      }

      // The page is rendered before the commit, so a failing commit is still reported through the
      // DatabaseException handler.
      XTemplate mtmpl = new XTemplate(new SiteXTemplateLoader(req, res));
      mtmpl.addObject("title",   "Confirmation Email sent");
      mtmpl.addObject("message", "Member "+mem.getEmail()+" has been sent an email which "+
        "they must confirm to join the group.");
      mtmpl.addObject("status",  "success-message");
      mtmpl.addObject("link", "javascript:psClose()");
      mtmpl.addObject("linkLabel",  "Close");
      mtmpl.resolve(Settings.messagePage);
      tr.commit();

    } catch (DatabaseException ex) {
      tr.abort();
      // The standard servlet error attributes are filled in before sendError, so a container error
      // page can show the URI, the servlet and the exception.
      req.setAttribute("javax.servlet.error.request_uri", req.getRequestURI());
      req.setAttribute("javax.servlet.error.servlet_name", getServletName());
      req.setAttribute("javax.servlet.error.exception", ex);
      res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
          "Database error: "+ex.getMessage());

    } catch (EmailException ex) {
      tr.abort();
      req.setAttribute("javax.servlet.error.request_uri", req.getRequestURI());
      req.setAttribute("javax.servlet.error.servlet_name", getServletName());
      req.setAttribute("javax.servlet.error.exception", ex);
      res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
          "Failed to send notification: "+ex.getMessage());

    } catch (XTemplateException ex) {
      tr.abort();
      req.setAttribute("javax.servlet.error.request_uri", req.getRequestURI());
      req.setAttribute("javax.servlet.error.servlet_name", getServletName());
      req.setAttribute("javax.servlet.error.exception", ex);
      res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
          "Unknown error: "+ex.getMessage());
    }
  }

  //--------------------------------------------------------------------------

  /**
   * Sends a error page given the parameters.
   */
  private void sendError(HttpServletRequest req, HttpServletResponse res,
      String title, String status, String message) throws IOException {
    // The writer is always closed in the finally block, so callers must write nothing further once
    // this returns; each of them returns straight away.
    PrintWriter out = res.getWriter();
    try {
      XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res));
      tmpl.addObject("title", title);
      tmpl.addObject("status", status);
      tmpl.addObject("message", message);
      // Only parameter errors get a 400; other statuses such as "error" keep the response's
      // default status.
      if ("invalid-parameter".equals(status) || "missing-parameter".equals(status)) {
        res.setStatus(HttpServletResponse.SC_BAD_REQUEST);
      }

      // The Back link returns the user to the filled-in form so they can correct the one reported
      // problem.
      tmpl.addObject("link", "javascript:history.back()");
      tmpl.addObject("linkLabel",  "Back");

      tmpl.resolve(Settings.messagePage);

    } catch (XTemplateException ex) {
        req.setAttribute("javax.servlet.error.request_uri", req.getRequestURI());
        req.setAttribute("javax.servlet.error.servlet_name", getServletName());
        req.setAttribute("javax.servlet.error.exception", ex);
        // If the message page itself cannot be rendered, the same error attributes as in
        // addPendingMember are set and a plain 500 is sent instead.
        res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
            "Failed to write response: "+ex.getMessage());
    } finally {
      out.close();
    }
  }

  //--------------------------------------------------------------------------

  public String getServletInfo() {
    return "Processes new member form.";
  }
}
