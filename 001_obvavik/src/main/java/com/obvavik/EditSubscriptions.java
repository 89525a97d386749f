/*
 * Servlet that lists and edits the members of one group. doGet finds the group by the "grp" id or
 * else by name, checks edit permission, and rejects personal groups (names starting "member-"). It
 * then loads three paged member lists, builds an "emails" node from them and renders the page.
 * doPost applies the submitted per-member form or passes a details form to MemberForGroupRule, and
 * on success calls doGet to render the page again. Both methods share session state through the
 * "SpecifyGroup" and "SpecifyMember" WebTransactions, so the moderatorError flag set by doPost is
 * shown and then cleared by the next doGet.
 */
package com.obvavik;

import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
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
import com.obvavik.base.permission.EditGroupCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.rule.CustomFactory;
import com.obvavik.base.rule.MemberForGroupRule;
import com.obvavik.base.rule.SiteXTemplateLoader;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.web.WebRequest;
import com.obvavik.base.web.WebTransaction;
import com.obvavik.base.web.XTemplate;
import com.obvavik.base.web.XTemplateNode;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the GET and POST requests necessary to update the subscription
 * information for a group.
 *
 * <p>Request parameters that may be passed:
 * <pre>
 *   grp: the group id (otherwise the group name is used)
 * </pre>
*/
@PublicAPI(layout=PublicAPI.Support.DEPRECATED, ant=PublicAPI.Support.DEPRECATED)
public final class EditSubscriptions extends HttpServlet {

  /** Generated serial ID. */
  private static final long serialVersionUID = -5074710079528141091L;

  /**
   * Used only to warn when a checked member row carries a role that none of the known role
   * branches in doPost match.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(EditSubscriptions.class);

  /**
   * Page size used for all three member queries when the request has no "pagesize" parameter.
   */
  private static final int DEFAULT_MAX_NB = 1000;

  /**
   * Renders the subscription page. Both a direct GET and doPost reach this method, so "POST" as
   * the request method is what marks the changes as saved.
   */
  public void doGet(final HttpServletRequest req, final HttpServletResponse res)
  throws ServletException, IOException {
    // The request encoding is set only when the configured servlet API is not "2.2", and only if
    // the client sent none. It must be set before the first parameter is read.
    if (!"2.2".equals(GlobalSettings.get("servletApi"))) {
      if (req.getCharacterEncoding() == null) req.setCharacterEncoding("UTF-8");
    }

    WebRequest wreq = new WebRequest(req, res);
    // "page" defaults to 1 and "pagesize" to DEFAULT_MAX_NB. The same pair is passed to every
    // paged query below.
    int page = wreq.getIntParameter("page", false, 1);
    int pagesize = wreq.getIntParameter("pagesize", false, DEFAULT_MAX_NB);
    // Stops here when WebRequest recorded a problem with these parameters, before any session or
    // database work.
    if (wreq.hasError()) return;
    HttpSession session = req.getSession(true);
    WebTransaction gwtr = new WebTransaction(session, "SpecifyGroup", false);
    WebTransaction mwtr = new WebTransaction(session, "SpecifyMember", false);

    // Values left in the session by earlier requests. "moderatorError" is written by doPost and
    // removed once this page has rendered.
    Boolean moderator_error = (Boolean)gwtr.get("moderatorError");
    String group_name = (String)gwtr.get("group");
    String mem_type = (String)gwtr.get("type");
    String behavior = (String)gwtr.get("behavior");

    // "grp" must be a decimal long if present. When given, it takes priority over any group name.
    Long grp_id = (req.getParameter("grp") != null ?
                   Long.valueOf(Long.parseLong(req.getParameter("grp"))) :
                   null);

    // A request value replaces the session value and is saved back, so later requests without the
    // parameter keep it.
    if (req.getParameter("behavior") != null) {
      behavior = req.getParameter("behavior");
      gwtr.add("behavior", behavior);
    }

    // The name is not saved here. The canonical name from the loaded group is stored further down
    // instead.
    if (req.getParameter("groupName") != null) {
      group_name = req.getParameter("groupName");
    }

    if (req.getParameter("type") != null) {
      mem_type = req.getParameter("type");
      gwtr.add("type", mem_type);
    }
    // Falls back to "reg" when neither the request nor the session supplied a member type.
    if (mem_type == null) {
      mem_type = "reg";
    }

    Database db = wreq.getDatabase();
    if (db == null) return;

    // Every path through the try either aborts or commits this transaction, and the finally block
    // always closes db.
    Transaction tr = new Transaction(db);
    try {
      tr.begin();

      Group grp = null;
      if (grp_id != null) {
        grp = DatabaseQuery.getGroupById(db, grp_id);
      } else {
        grp = DatabaseQuery.getGroupByName(db, group_name);
      }

      // With no match for either the id or the name, the thrown DatabaseException is caught by the
      // generic handler below and becomes a 500 "Unknown error" response.
      if (grp == null) {
        tr.abort();
        throw new DatabaseException("Group not found for id: " + grp_id +
                                    " or name: " + group_name);
      }

      Permissions perm = CustomFactory.getPermissions();
      if (!PermissionManager.check(req, res, db, perm, new EditGroupCheck(grp))) {
        tr.abort();
        return;
      }

      // Members of personal groups cannot be modified
      if (grp.getName().startsWith("member-")) {
        // Renders the message page with status 403. The finally block aborts the transaction even
        // if resolving the template throws.
        try {
          XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res));
          tmpl.addObject("title", "Forbidden");
          tmpl.addObject("status", "error");
          tmpl.addObject("message", "Cannot modify members in personal groups.");
          res.setStatus(HttpServletResponse.SC_FORBIDDEN);
          tmpl.resolve(Settings.messagePage);
        } finally {
          tr.abort();
        }

        return;
      }

      // Update user details
      SecurityUtils.updateUserDetails(db, req);

      // The session keeps the stored group name instead of what was typed, so doPost, which looks
      // groups up only by name, finds the same group.
      group_name = grp.getName();
      gwtr.add("group", group_name);

      // Starts a "Subscription" WebTransaction that records the group id, this servlet's class
      // name and the "modify" action, with confirm set to false.
      WebTransaction swtr = new WebTransaction(session, "Subscription", true);
      swtr.add("groupId", grp.getId());
      swtr.add("servlet", "com.obvavik.EditSubscriptions");
      swtr.add("action", "modify");
      swtr.add("confirm", false);

      // Three queries with the same page and page size: current members, deleted members marked
      // new to the project, and deleted members not marked so.
      Collection<MemberForGroup> grp_mem = DatabaseQuery.getMembersForGroupByGroupIdAlphaCol(db, page, pagesize, grp.getId());
      Collection<MemberForGroup> grp_mem_del_new_to_project = DatabaseQuery.getMembersForGroupByGroupIdDeletedNewToProjectAlphaCol(db, page, pagesize, grp.getId());
      Collection<MemberForGroup> grp_mem_del_no_new_to_project = DatabaseQuery.getMembersForGroupByGroupIdDeletedNoNewToProjectAlphaCol(db, page, pagesize, grp.getId());

      // Resolve the page
      XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res));
      tmpl.addObject("group", grp);
      tmpl.addObject("groupMembers", grp_mem.iterator(), "Member | Moderator | MemberGroupDetails");
      // The two deleted lists go under separate template names. The list of those new to the
      // project is exposed only with the "Moderator" part.
      tmpl.addObject("groupMembersDeleted", grp_mem_del_no_new_to_project.iterator(), "Member | Moderator | MemberGroupDetails");
      tmpl.addObject("groupMembersDeletedNewToProject", grp_mem_del_new_to_project.iterator(), "Moderator");

      /* Emails are XTemplate-ified so that they can be
       * displayed in template as follows:
       * ${loop:emails|memberemail:<a id="<mfgid/>" email="<email/>"
       *   onMouseOver="if (document.getElementById) document.getElementById('emaildetails').childNodes[0].nodeValue='<email/>';"
       *   onMouseOut="if (document.getElementById) document.getElementById('emaildetails').childNodes[0].nodeValue=' ';"/>..}
       */
      XTemplateNode emailsnode = new XTemplateNode();
      // Gets one child per member across all three lists, in list order. Current members are named
      // "memberemail" and both deleted lists "delmemberemail".
      emailsnode.setName("emails");
      for (MemberForGroup mem : grp_mem) {
        XTemplateNode node = new XTemplateNode();
        node.setName("memberemail");
        // Safe-making is off so the inline mfgid and email tags stay markup. The address itself
        // passes through escapeText, so an email containing '<' or '&' cannot break that
        // structure.
        node.setMakeSafe(false);
        node.setObject("<mfgid>" + mem.getId() + "</mfgid><email>" +
                       escapeText(mem.getMember().getEmail()) + "</email>");

        emailsnode.addChild(node);
      }

      for (MemberForGroup mem : grp_mem_del_no_new_to_project) {
        XTemplateNode node = new XTemplateNode();
        node.setName("delmemberemail");
        node.setMakeSafe(false);
        node.setObject("<mfgid>" + mem.getId() + "</mfgid><email>" +
                       escapeText(mem.getMember().getEmail()) + "</email>");

        emailsnode.addChild(node);
      }

      for (MemberForGroup mem : grp_mem_del_new_to_project) {
        XTemplateNode node = new XTemplateNode();
        node.setName("delmemberemail");
        node.setMakeSafe(false);
        node.setObject("<mfgid>" + mem.getId() + "</mfgid><email>" +
                       escapeText(mem.getMember().getEmail()) + "</email>");

        emailsnode.addChild(node);
      }

      tmpl.addObject("emails", emailsnode);

      tmpl.addObject("memberType", mem_type);
      tmpl.addObject("behavior", behavior);
      // True when this call came from doPost, where the method is still POST, or when the
      // "SpecifyMember" transaction holds a changesSaved entry.
      tmpl.addObject("changesSaved", Boolean.valueOf("POST".equals(req.getMethod()) ||
                                                     mwtr.get("changesSaved") != null));
      tmpl.addObject("moderatorError", moderator_error);
      tmpl.addObject("status", "success-reload");

      tmpl.resolve();

      // Both one-shot flags are cleared only after a successful render, so an error page leaves
      // them in place for the next view.
      gwtr.remove("moderatorError");
      mwtr.remove("changesSaved");

      tr.commit();                      // Do nothing with transaction

      return;
    } catch (StartTransactionException ex) {
      req.setAttribute("javax.servlet.error.request_uri", req.getRequestURI());
      req.setAttribute("javax.servlet.error.servlet_name", getServletName());
      req.setAttribute("javax.servlet.error.exception", ex);
      res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    "Failed to start transaction: " + ex.getMessage());

      return;
    } catch (Exception ex) {
      tr.abort();
      req.setAttribute("javax.servlet.error.request_uri", req.getRequestURI());
      req.setAttribute("javax.servlet.error.servlet_name", getServletName());
      req.setAttribute("javax.servlet.error.exception", ex);
      res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    "Unknown error: " + ex.getMessage());

      return;
    } finally {
      // Runs on every exit from the try, including the early returns after a failed permission
      // check or the personal-group page.
      db.close();
      db = null;
    }
  }

  /**
   * Applies the submitted subscription form, then re-renders through doGet only when no exception
   * was caught.
   */
  public void doPost(final HttpServletRequest req, final HttpServletResponse res)
  throws ServletException, IOException {
    if (!"2.2".equals(GlobalSettings.get("servletApi"))) {
      if (req.getCharacterEncoding() == null) req.setCharacterEncoding("UTF-8");
    }

    HttpSession session = req.getSession(true);
    WebTransaction gwtr = new WebTransaction(session, "SpecifyGroup", false);
    WebTransaction mwtr = new WebTransaction(session, "SpecifyMember", false);

    String group_name = (String)gwtr.get("group");
    if (req.getParameter("groupName") != null) {
      group_name = req.getParameter("groupName");
    }

    String details = req.getParameter("details");

    // Uses the static lookup that takes only the response, since this method builds no WebRequest.
    Database db = WebRequest.getDatabase(res);
    if (db == null) return;

    Transaction tr = new Transaction(db);
    try {
      tr.begin();
      // Unlike doGet, the group is resolved only by name: the "groupName" parameter, or else the
      // name the session stored during the last doGet.
      Group grp = DatabaseQuery.getGroupByName(db, group_name);

      // Check permissions
      Permissions perm = CustomFactory.getPermissions();
      if (!PermissionManager.check(req, res, db, perm, new EditGroupCheck(grp))) {
        tr.abort();
        return;
      }

      // Members of personal groups cannot be modified
      if (grp.getName().startsWith("member-")) {
        // Unlike doGet, this sends a plain 403 error instead of rendering the message page.
        tr.abort();
        res.sendError(HttpServletResponse.SC_FORBIDDEN,
                      "Cannot modify members in personal groups.");
        return;
      }

      // With no "details" parameter the request is the member grid. Otherwise it is the details
      // form for the member whose username the "SpecifyMember" transaction holds.
      if (details == null) {
        // First work out the number of moderators selected in the form

        int num_moderators = 0;

        // The first pass only counts checked rows whose role is "Moderator" or "Mod & App". For
        // example, three checked rows with Moderator, Mod & App and Reviewer give 2. That sets
        // moderatorError and stops any new moderator record from being created in the second pass.
        Iterator<MemberForGroup> mfgi = grp.getMembersForGroup();
        while (mfgi.hasNext()) {
          MemberForGroup mfg = mfgi.next();

          if (req.getParameter("mfg" + mfg.getId()) != null) {
            if ("Moderator".equals(req.getParameter("role" + mfg.getId())) ||
                "Mod & App".equals(req.getParameter("role" + mfg.getId()))) {
              num_moderators++;
            }
          }
        }

        if (num_moderators > 1) {
          gwtr.add("moderatorError", Boolean.valueOf(true));
        }

        // Then process all members for the group.
        mfgi = grp.getMembersForGroup();
        while (mfgi.hasNext()) {
          MemberForGroup mfg = mfgi.next();

          // only if the checkbox is checked...
          if (req.getParameter("mfg" + mfg.getId()) != null) {
            // Delete wins over every other field on the row, and it is committed at once.
            if ("yes".equals(req.getParameter("delete" + mfg.getId()))) {
              // delete it
              MemberForGroupRule.deleteMemberForGroup(db, mfg);
              tr.commit(true);
            } else {
              // list
              if (req.getParameter("list" + mfg.getId()) != null) {
                // Only a present parameter changes the listing. "yes" lists the member and any
                // other value unlists it.
                mfg.setListed("yes".equals(req.getParameter("list" + mfg.getId())));
              }

              // notify
              if (req.getParameter("notify" + mfg.getId()) != null) {
                mfg.setNotification(req.getParameter("notify" + mfg.getId()));
              }

              // get role
              String role = req.getParameter("role" + mfg.getId());

              // register
              if ("yes".equals(req.getParameter("register" + mfg.getId()))) {
                // Register is tested before deregister, so a row with both set to "yes" only
                // clears the 'd' flag. Role changes are ignored on both the register and
                // deregister paths.
                String flags = mfg.getEditorFlags();
                mfg.setEditorFlags(RuleUtils.removeFlag(flags, 'd'));

              // deregister (if it is selected no further processing
              // is done here, process the next member for this group)
              } else if ("yes".equals(req.getParameter("deregister" + mfg.getId()))) {
                // delete moderator if necessary
                if (mfg.getModerator() != null) {
                  // The moderator is detached from the member before it is deleted, and the delete
                  // is committed at once.
                  Moderator mod = mfg.getModerator();
                  mfg.setModerator(null);
                  mod.delete(db);
                  tr.commit(true);
                }
                // Deregistering replaces the whole flag string with "d", which drops any 'e', 'a'
                // or 'g' flag the member had.
                mfg.setEditor(Boolean.FALSE);
                mfg.setEditorFlags("d");

              } else {
                // modify
                // moderation only occurs for non-deregistered members
                if (role != null) {
                  // delete moderator
                  if (!"Moderator".equals(role) && !"Mod & App".equals(role)) {
                    // Any non-null role other than Moderator or Mod & App removes an existing
                    // moderator record, even a role that matches no branch below.
                    if (mfg.getModerator() != null) {
                      Moderator mod = mfg.getModerator();
                      mfg.setModerator(null);
                      mod.delete(db);
                    }
                  } else if (mfg.getModerator() == null &&
                             num_moderators < 2) {
                    // create moderator if necessary
                    Moderator mod = Moderator.create(db);
                    // A new moderator starts with both quotas at zero. insert returns the stored
                    // instance, and that instance is what gets attached.
                    mod.setQuota(0);
                    mod.setQuotaReceived(0);
                    mod = mod.insert(db);
                    tr.commit(true);
                    mfg.setModerator(mod);
                  }

                  tr.commit(true);
                  String flags = mfg.getEditorFlags();
                  // Role to flags: Manager or Moderator set editor with 'e' only. Approver or Mod
                  // & App set editor with 'e' and 'a'. Contributor sets editor with none of the
                  // three. Reviewer clears editor with none. Guest clears editor with 'g' only.
                  // Any 'd' flag is left as it was.
                  if ("Manager".equals(role) ||
                      "Moderator".equals(role)) {
                    mfg.setEditor(Boolean.TRUE);

                    flags = RuleUtils.addFlag(flags, 'e');
                    flags = RuleUtils.removeFlag(flags, 'a');
                    flags = RuleUtils.removeFlag(flags, 'g');
                  } else if ("Approver".equals(role) ||
                             "Mod & App".equals(role)) {
                    mfg.setEditor(Boolean.TRUE);

                    flags = RuleUtils.addFlag(flags, 'e');

                    flags = RuleUtils.addFlag(flags, 'a');

                    flags = RuleUtils.removeFlag(flags, 'g');
                  } else if ("Contributor".equals(role)) {
                    mfg.setEditor(Boolean.TRUE);

                    flags = RuleUtils.removeFlag(flags, 'e');
                    flags = RuleUtils.removeFlag(flags, 'a');
                    flags = RuleUtils.removeFlag(flags, 'g');
                  } else if ("Reviewer".equals(role)) {
                    mfg.setEditor(Boolean.FALSE);

                    flags = RuleUtils.removeFlag(flags, 'e');
                    flags = RuleUtils.removeFlag(flags, 'a');
                    flags = RuleUtils.removeFlag(flags, 'g');
                  } else if ("Guest".equals(role)) {
                    // Guest role
                    mfg.setEditor(Boolean.FALSE);

                    flags = RuleUtils.addFlag(flags, 'g');
                    flags = RuleUtils.removeFlag(flags, 'e');
                    flags = RuleUtils.removeFlag(flags, 'a');
                  } else {
                    // An unrecognised role leaves the editor setting and flags unchanged, though
                    // the moderator removal above has already happened.
                    LOGGER.warn("EditSubscriptions: Role not selected for {}", group_name);
                  }

                  mfg.setEditorFlags(flags);
                }
              }
            }
          }
        }
        tr.commit(true);
      } else {
        // Details update request
        Member mem = DatabaseQuery.getMemberByUsername(
                                       db, (String)mwtr.get("username"));
        // The member comes from the username stored in the "SpecifyMember" session transaction,
        // not from this request.
        MemberForGroupRule.handleDetailsForm(db, tr, req, mem, grp);
      }

      tr.commit();
    } catch (StartTransactionException ex) {
      req.setAttribute("javax.servlet.error.request_uri", req.getRequestURI());
      req.setAttribute("javax.servlet.error.servlet_name", getServletName());
      req.setAttribute("javax.servlet.error.exception", ex);
      res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    "Failed to start transaction: " + ex.getMessage());
      return;
    } catch (EmailException ex) {
      tr.abort();
      req.setAttribute("javax.servlet.error.request_uri", req.getRequestURI());
      req.setAttribute("javax.servlet.error.servlet_name", getServletName());
      req.setAttribute("javax.servlet.error.exception", ex);
      res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    "Failed to send notification: " + ex.getMessage());
      return;
    } catch (Exception ex) {
      tr.abort();
      req.setAttribute("javax.servlet.error.request_uri", req.getRequestURI());
      req.setAttribute("javax.servlet.error.servlet_name", getServletName());
      req.setAttribute("javax.servlet.error.exception", ex);
      res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    "Unknown error: " + ex.getMessage());
      return;
    } finally {
      // Closing here means the doGet call that follows opens its own database connection.
      db.close();
      db = null;
    }

    // This runs after success only. The page is re-rendered with the
    // POST method, so changesSaved is true.
    doGet(req, res);
  }

  /**
   * Encodes the XML special characters of the given text.
   */
  private static String escapeText(final String text) {
    // A null text gives null and not an empty string, so the email fragment built in doGet then
    // contains the text "null".
    if (text == null) return null;
    // The capacity is only a starting size. For example, "a&b<c" (5 chars) becomes "a&amp;b&lt;c"
    // (12 chars).
    StringBuilder out = new StringBuilder(text.length());
    // Only these five characters are replaced. All others, including non-ASCII ones, are copied
    // unchanged.
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        case '&': out.append("&amp;"); break;
        case '<': out.append("&lt;"); break;
        case '>': out.append("&gt;"); break;
        case '"': out.append("&quot;"); break;
        case '\'': out.append("&#39;"); break;
        default: out.append(c);
      }
    }
    return out.toString();
  }

  /**
   * @see javax.servlet.Servlet#getServletInfo()
   */
  public String getServletInfo() {
    // Plain description returned to the servlet container.
    return "Handles editing of Subscriptions.";
  }

}
