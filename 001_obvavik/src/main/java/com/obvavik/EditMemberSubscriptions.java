package com.obvavik;

import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.base.customizable.Permissions;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.base.mail.EmailException;
import com.obvavik.base.permission.FindMemberCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.rule.CustomFactory;
import com.obvavik.base.rule.MemberForGroupRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.rule.SiteXTemplateLoader;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.WebRequest;
import com.obvavik.base.web.WebTransaction;
import com.obvavik.base.web.XTemplate;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Handles editing of a member's subscriptions.
 */
@PublicAPI(layout=PublicAPI.Support.DEPRECATED, ant=PublicAPI.Support.DEPRECATED)
public final class EditMemberSubscriptions extends HttpServlet {

  /**
   * Handles GET requests.
   * 
   * @param req the servlet request.
   * @param res the servlet response.
   * 
   * @throws ServletException if raised by the servlet container.
   * @throws IOException if raised by the servlet container.
   */
  @Override
  public void doGet(HttpServletRequest req, HttpServletResponse res)
         throws ServletException, IOException {

  // default to UTF-8 request encoding unless running on servlet API 2.2
  if (!"2.2".equals(GlobalSettings.get("servletApi"))) {
    if (req.getCharacterEncoding() == null)
      req.setCharacterEncoding("UTF-8");
  }

  // session transactions
    HttpSession session = req.getSession(true);
    WebTransaction mwtr = new WebTransaction(session, "SpecifyMember", false);
    WebTransaction wtr = new WebTransaction(session, "Subscription", false);
    WebTransaction gwtr = new WebTransaction(session, "GroupExplorer", false);

  // check if show archive is on
    boolean show_group_archive = "show".equals(gwtr.get("archive"));

  // get info for processing
    String action = req.getParameter("action");
    Long grp_id = req.getParameter("grp") != null ? new Long(req.getParameter("grp")) : null;
    String details = req.getParameter("details");
    String notify = req.getParameter("notify");
    Boolean listed = "Yes".equals(req.getParameter("listed"));

  // open DB connection
    Database db = WebRequest.getDatabase(res);
    if (db == null)
      return;

  // process form
    Transaction tr = new Transaction(db);
    try {
      tr.begin();

    // check user has permission
      Permissions perm = CustomFactory.getPermissions();
      if (!PermissionManager.check(req, res, db, perm, new FindMemberCheck())) {
        tr.abort();
        return;
      }

    // get member details
      UserDetails user_details = SecurityUtils.getUserDetails(db, req);
      WebRequest wreq = new WebRequest(req, res);
      Long memberid = wreq.getLongParameter("memberid", false, Long.valueOf(-1L));
      Member mem;
      if (memberid != -1)
        mem = DatabaseQuery.getMemberById(db, memberid);
      else {
        String username = req.getParameter("username");
        if (username == null)
          username = (String)mwtr.get("username");
        else
          mwtr.add("username", username);
        mem = DatabaseQuery.getMemberByUsername(db, username);
      }

    // initialise lists
      List<Group> cur_grps = new ArrayList<Group>(); // current, active groups
      List<Group> del_grps = new ArrayList<Group>(); // deleted and hidden archived groups
      List<Group> notify_grps = new ArrayList<Group>();  // user requested change notification
      List<Group> daily_grps = new ArrayList<Group>(); // user requested daily notification
      List<Group> list_grps = new ArrayList<Group>();  // groups the user has chosen to be listed
      Map<Group, MemberForGroup> all_grps = new Hashtable<Group, MemberForGroup>(); // all subscriptions of the member (including archive)

    // Groups member currently a member of
      Iterator<MemberForGroup> cur_gfmi = mem.getGroupsForMember();
      while (cur_gfmi.hasNext()) {
        MemberForGroup mfg = cur_gfmi.next();
        Group grp = mfg.getGroup();   // get group
        if (MemberForGroupRule.isDeletedMember(mfg) || // deleted group
            !show_group_archive &&
            (grp.getFlags() != null && grp.getFlags().indexOf('d') != -1)) {// archived group
          del_grps.add(grp);
        } else { // active group
          cur_grps.add(grp);
          // handle notification preference
          if ("Immediate".equals(mfg.getNotification())) {
            notify_grps.add(grp);
          }
          if ("Daily".equals(mfg.getNotification())) {
            daily_grps.add(grp);
          }
          if (mfg.getListed()) {
            list_grps.add(grp);
          }
        }
        //add group to group/subscription map
        all_grps.put(grp, mfg);
      }

    // all groups to choose from
      Collection<Group> grps = DatabaseQuery.getAllGroupsColAlpha(db);
      ArrayList<Group> cont_grps = new ArrayList<Group>();
      Iterator<Group> grpi = grps.iterator();
      while (grpi.hasNext()) {
        Group grp = grpi.next();
        if (MemberRule.isManagerForGroup(user_details, grp.getName()) || (perm.getAdminSystem() && all_grps.containsKey(grp)))
        {
          // check archive status if required
          if (show_group_archive || !(grp.getFlags() != null && grp.getFlags().indexOf('d') != -1)) {
            cont_grps.add(grp);
          }
        }
      }
      Group grp = DatabaseQuery.getGroupByName(db, "public");
      cont_grps.remove(grp);
      grp = DatabaseQuery.getGroupByName(db, "admin");
      cont_grps.remove(grp);

    // user is subscribing/unsubscribing to a particular group
      if (grp_id != null) {
        grp = DatabaseQuery.getGroupById(db, grp_id);
        if (!cont_grps.contains(grp)) { // user is not allowed to subscribe/unsubscribe
          tr.abort();
          return;
        }
        // subscribing without the details form is redirected to another servlet
        if (!"yes".equals(details) && !"partial".equals(details) && ("sub".equals(action) || "accept".equals(action) || "modify".equals(action))) {
          wtr.add("groupId", grp.getId());
          wtr.add("servlet", "com.obvavik.EditMemberSubscriptions");
          wtr.add("action", action);
          wtr.add("confirm", Boolean.valueOf(false));
          XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res));
          tmpl.addObject("status", "error");
          tmpl.addObject("title", "Use Other Servlet to Subscribe");
          tmpl.addObject("message", "Please use the MemberGroupDetailsForm servlet to subscribe to a group");
          tmpl.resolve(Settings.messagePage);
          tr.commit();
          return;
        }

      // handle details form if appropriate
        if (details != null) {
          // edit member for group details
          MemberForGroupRule.handleDetailsForm(db, tr, req, mem, grp);

          // check notification and listed flags
          if ("Immediate".equals(notify)) {
            notify_grps.add(grp);
          } else {
            notify_grps.remove(grp);
          }
          if ("Daily".equals(notify)) {
            daily_grps.add(grp);
          } else {
            daily_grps.remove(grp);
          }
          if (listed) {
            list_grps.add(grp);
          } else {
            list_grps.remove(grp);
          }
        }


      // subscribe member to group
        if ("sub".equals(action) || "accept".equals(action)) {
          cur_grps.add(grp);

      // unsubscribe member from group
        } else if ("unsub".equals(action)) {
          grp = DatabaseQuery.getGroupById(db, grp_id);
          if (!cont_grps.contains(grp) || !cur_grps.contains(grp)) {
            tr.abort();
            return;
          }

        MemberForGroup mfg = all_grps.get(grp);
        mfg.setEditorFlags("d");
        cur_grps.remove(grp);
        del_grps.add(grp);
        }
      }
    // mass notification change
      if ("notifyList".equals(action)) {
        Iterator<Group> cont_grpi = cont_grps.iterator();
        while (cont_grpi.hasNext()) {
          grp = cont_grpi.next();

        MemberForGroup mfg = all_grps.get(grp);
        if (mfg != null && (req.getParameter("grp" + grp.getId()) != null)) {
          if ("Immediate".equals(req.getParameter("notify" + grp.getId()))) {
            mfg.setNotification("Immediate");
            notify_grps.add(grp);
            daily_grps.remove(grp);
          } else if ("Daily".equals(req.getParameter("notify" + grp.getId()))) {
            mfg.setNotification("Daily");
            daily_grps.add(grp);
            notify_grps.remove(grp);
          } else if ("None".equals(req.getParameter("notify" + grp.getId()))) {
            mfg.setNotification("None");
            notify_grps.remove(grp);
            daily_grps.remove(grp);
          }
          if ("yes".equals(req.getParameter("list" + grp.getId()))) {
            mfg.setListed(true);
            list_grps.add(grp);
          } else if ("no".equals(req.getParameter("list" + grp.getId()))) {
            mfg.setListed(false);
            list_grps.remove(grp);
          }
        }
        }
      }

    // output member's subscriptions
      res.setContentType("text/html");
      PrintWriter out = res.getWriter();
      try {
        XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res));
        // check if in registration process
        if ("accept".equals(action)) {
          tmpl.addObject("title", "Registration Accepted");
          tmpl.addObject("message", "The member registration has been accepted.");
          tmpl.addObject("status", "success-message");
          wtr.remove("accepting");
        // standard subscription form preparation
        } else {
          tmpl.addObject("mem", mem);
          tmpl.addObject("memberemail", mem.getEmail());
          tmpl.addObject("admin", Boolean.valueOf(MemberRule.isAdministrator(user_details.flags())));
          tmpl.addObject("currentGroups", cur_grps.iterator());
          tmpl.addObject("deletedGroups", del_grps.iterator());
          tmpl.addObject("notifyGroups", notify_grps.iterator());
          tmpl.addObject("dailyGroups", daily_grps.iterator());
          tmpl.addObject("listGroups", list_grps.iterator());
          tmpl.addObject("otherGroups", cont_grps.iterator());
          tmpl.addObject("changesSaved", Boolean.valueOf(action != null));
          tmpl.addObject("status", "success-reload");
        }
        // return status message to calling page
        tmpl.resolve(Settings.messagePage);
      } finally {
        out.close();
      }
      tr.commit();

    } catch (StartTransactionException ex) {
      WebRequest.sendError(req, res, ex, getServletConfig());

    } catch (EmailException ex) {
      tr.abort();
      WebRequest.sendError(req, res, ex, getServletConfig());

    } catch (Exception ex) {
      tr.abort();
      WebRequest.sendError(req, res, ex, getServletConfig());

    } finally {
      db.close();
      db = null;
    }

  // update in memory user details
  SecurityUtils.updateUserDetails(req);
  }

  /**
   * Handles POST requests.
   * 
   * @param req the servlet request.
   * @param res the servlet response.
   * 
   * @throws ServletException if raised by the servlet container.
   * @throws IOException if raised by the servlet container.
   */
  @Override
  public void doPost(HttpServletRequest req, HttpServletResponse res)
         throws ServletException, IOException {

  // default to UTF-8 request encoding unless running on servlet API 2.2
  if (!"2.2".equals(GlobalSettings.get("servletApi"))) {
    if (req.getCharacterEncoding() == null)
      req.setCharacterEncoding("UTF-8");
  }
    doGet(req, res);

  }

  /**
   * Returns information on this servlet.
   * 
   * @return a <code>String</code> representing information on this servlet.
   */
  @Override
  public String getServletInfo() {
    return "Handles editing of a member's subscriptions.";
  }

  private static final long serialVersionUID = 141214933492761335L;
}
