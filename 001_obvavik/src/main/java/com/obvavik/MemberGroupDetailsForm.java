package com.obvavik;

import com.obvavik.base.customizable.Permissions;
import com.obvavik.base.permission.AuthenticatedInternalCheck;
import com.obvavik.base.permission.EditGroupCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.rule.CustomFactory;
import com.obvavik.base.rule.MemberDetailsConfig;
import com.obvavik.base.rule.MemberGroupDetailsRule;
import com.obvavik.base.rule.Notification;
import com.obvavik.base.rule.SiteXTemplateLoader;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.PublicAPI;
import com.obvavik.base.web.WebRequest;
import com.obvavik.base.web.XTemplate;
import com.obvavik.base.web.XTemplateNode;
import com.obvavik.base.xml.MemberForGroupPrinter;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.MemberGroupDetails;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Displays the form for entering a member's group details.
 * <p>The following parameters are used:
 * <ul>
 * <li><tt>mem</tt>      = ID of the member attempting to join.</li>
 * <li><tt>groupid</tt>  = ID of the group the member is trying to join.</li>
 * </ul>
 * If the <tt>mem</tt> is not defined, the currently logged in member is used.
 * 
 * <p>The following optional parameters can be defined:
 * <ul>
 * <li><tt>login-username</tt> = the username the current user must be logged in as;
 *                         if it does not match, an error is displayed.</li>
 * <li><tt>action</tt>   = passed on to the template.</li>
 * </ul>
 * 
 * <h4>Variables available to the template:</h4>
 * <ul>
 * <li><tt>$action</tt>   = The value of the <tt>action</tt> parameter.</li>
 * <li><tt>$group</tt>    = The group being joined.</li>
 * <li><tt>$member</tt>   = The member requesting to join the group.</li>
 * <li><tt>$notify</tt>   = The type of notification allowed.</li>
 * <li><tt>$listed</tt>   = <code>true</code> if the member is listed; <code>false</code> otherwise.</li>
 * <li><tt>$selfRegister</tt> = <code>true</code> if no member ID was specified.</li>
 * <li><tt>$details</tt>  = The member group details, if the group declares a details form.</li>
 * </ul>
 */
@PublicAPI(ant=PublicAPI.Support.UNSUPPORTED)
@HTTPReady
public final class MemberGroupDetailsForm extends HttpServlet {

  /**
   * Serial version UID.
   */
  private static final long serialVersionUID = 3050126908646511985L;

  /**
   * Handle HTTP get requests.
   * 
   * @param req The HTTP request.
   * @param res The HTTP response.
   * @throws ServletException If thrown by an included JSP.
   * @throws IOException      Should an I/O error occur.
   */
  @Override
  public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    // Only "2.2" as the configured servlet API skips this. Otherwise the encoding must be set
    // before any parameter is read, or it has no effect on the values decoded below.
    if (!"2.2".equals(GlobalSettings.get("servletApi")) && req.getCharacterEncoding() == null)
      req.setCharacterEncoding("UTF-8");

    // get the servlet parameters
    WebRequest wreq = new WebRequest(req, res);
    // Optional. When absent, the form is for the logged-in member (self registration).
    Long mem_id = wreq.getLongParameter("mem", false);
    String username = wreq.getParameter("login-username");
    Long grpid = wreq.getLongParameter("groupid", false);
    boolean self_reg = mem_id == null;

    Database db = wreq.getDatabase();
    // No transaction has been started yet, so there is nothing to abort or close here.
    if (db == null) return;
    Transaction tr = new Transaction(db);
    try {
      tr.begin();

      Group group = DatabaseQuery.getGroupById(db, grpid);
      if (group == null) {
        tr.abort();
        wreq.sendError(HttpServletResponse.SC_BAD_REQUEST, "Group not found with ID "+grpid);
        return;
      }
      // Make sure that the member can perform this action
      Permissions permissions = CustomFactory.getPermissions();

      // Self registration only needs an authenticated internal member. Showing another member's
      // details needs edit rights on the group itself.
      if (self_reg) {
        if (!PermissionManager.check(req, res, db, permissions, 
            new AuthenticatedInternalCheck())) {
          // The check has failed, so the transaction is aborted and nothing more is written here.
          tr.abort();
          return;
        }

      } else {
        if (!PermissionManager.check(req, res, db, permissions, 
            new EditGroupCheck(group))) {
          tr.abort();
          return;
        }
      }

      // get the username of the current member
      String current_username = null;
      // Null when nobody is logged in; current_username then stays null.
      Long current_memberid = SecurityUtils.getAuthenticatedMemberId(req);
      if (current_memberid != null) {
        Member mem = DatabaseQuery.getMemberById(db, current_memberid);
        current_username = mem.getUsername();
      }
      // A requested login-username also fails to match when nobody is logged in.
      if (username != null && !username.equals(current_username)) {
        tr.abort();
        res.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        printError(req, res, "Login does not match", "To accept this registration you need to logout and then login with username: "+username);
        return;
      }

      // a mem id takes precedence over a login
      Member member = null;
      // An explicit member ID is used even when someone is logged in under another username.
      if (mem_id != null) {
        member = DatabaseQuery.getMemberById(db, mem_id);
      } else {
        member = DatabaseQuery.getMemberByUsername(db, current_username);
      }
      if (member == null) {
        tr.abort();
        // Either value may print as "null", depending on which lookup was used.
        wreq.sendError(HttpServletResponse.SC_BAD_REQUEST, "Member not found with ID "+mem_id+" and username "+current_username);
        return;
      }

      XTemplateNode details_node = null;
      MemberForGroup mfg = DatabaseQuery.getMemberForGroupByGroupIdMemberId(db, group.getId(), member.getId());
      // Defaults come from the group flags. An existing membership overrides both the notification
      // and the listing.
      String notify = Notification.forFlags(group.getFlags()).type();
      // A self-registering member starts listed. A member shown by a manager without a membership
      // starts unlisted.
      boolean listed = self_reg;
      if (mfg != null) {
        notify = mfg.getNotification();
        listed = mfg.getListed();
      }

      // Only show the form is this was declared
      String form_name = group.getDetailsForm();
      // Without a declared form, details_node stays null, so the template sees no $details.
      if (form_name != null) {
        // get the member group details, if they exist
        MemberGroupDetails details = null;
        MemberDetailsConfig config = MemberGroupDetailsRule.getMemberDetailsConfig(group);
        // Shared details are keyed by member, group owner and form, so they can exist before any
        // membership. Unshared details hang off the membership and stay null without one.
        boolean shared = config.isShared();

        // use the member details depending on the form
        if (shared) {
          details = DatabaseQuery.getMemberGroupDetailsByMemberIdOwnerForm(db, member.getId(), group.getOwner(), group.getDetailsForm());

        } else if (mfg != null) {
          details = mfg.getMemberGroupDetails();
        }
        // convert the member details to XML or leave empty
        details_node = new XTemplateNode();
        // The member sees the member-facing fields; anyone acting for another member gets the
        // manager view.
        MemberDetailsConfig.Visibility visibility = self_reg? MemberDetailsConfig.Visibility.MEMBER : MemberDetailsConfig.Visibility.MANAGER;
        MemberForGroupPrinter.toXML(details_node, config, details, visibility);
      }
      XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res));
      tmpl.addObject("action", req.getParameter("action"));
      tmpl.addObject("group",  group);
      tmpl.addObject("member", member);
      tmpl.addObject("notify", notify);
      tmpl.addObject("listed", Boolean.valueOf(listed));
      tmpl.addObject("selfRegister", Boolean.valueOf(self_reg));
      tmpl.addObject("details", details_node);
      tmpl.resolve();

      // Committed only after the template resolves, so a template failure reaches the abort below.
      tr.commit();
    } catch (StartTransactionException ex) {
      // The transaction never began, so there is nothing to abort.
      WebRequest.sendError(req, res, ex, this.getServletConfig());
    } catch (Exception ex) {
      tr.abort();
      WebRequest.sendError(req, res, ex, this.getServletConfig());
    } finally {
      db.close(); db = null;
    }
  }

  /**
   * Prints an error
   * 
   * @param req     The HTTP request (for the template).
   * @param res     The HTTP response (for the template).
   * @param title   The title of the error.
   * @param message The error message.
   * @throws IOException  Propagates exception from the template.
   */
  private static void printError(HttpServletRequest req, HttpServletResponse res, String title, String message) throws IOException {
    // The writer is closed even if resolving the template throws.
    PrintWriter out = res.getWriter();
    try {
      XTemplate template = new XTemplate(new SiteXTemplateLoader(req, res));
      template.addObject("title", title);
      template.addObject("status", "error");
      template.addObject("message", message);
      template.resolve();
    } finally {
      out.close();
    }
  }

  /**
   * @see javax.servlet.Servlet#getServletInfo()
   */
  @Override
  public String getServletInfo() {
    return "Handles entering of a member's group details.";
  }


}
