/*
 * Shows and saves a member's mail options on a template page that requires system admin rights.
 * The member is found by the "memid" parameter, else by the "username" parameter, else by a
 * username kept in the session. On a save action it updates two submit-preference flags before the
 * member data is added to the template.
 */
package com.obvavik;

import com.obvavik.base.customizable.Permissions;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.PublicAPI;
import com.obvavik.base.web.WebRequest;
import com.obvavik.base.web.WebTransaction;
import com.obvavik.base.web.XTemplate;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Member;
import com.obvavik.db.util.Flags;
import com.obvavik.utils.TemplateServlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Handles updating member options.
 *
 * @see     GlobalSettings
 */
@PublicAPI
public final class EditMemberOptions extends TemplateServlet {

  private static final long serialVersionUID = 6640434868991539265L;

  @Override
  public void updateXTemplate(HttpServletRequest req, HttpServletResponse res, Database db, Transaction tr, Permissions perm, XTemplate tmpl) throws Exception {

    String action = req.getParameter("action");

    boolean on_vacation = "true".equals(req.getParameter("onVacation"));
    boolean include_attachments = "true".equals(req.getParameter("emailInclude"));

    // Retrieve username
    HttpSession session = req.getSession(true);
    // Reads only a username stored under this session name; the false argument is passed through
    // unchanged.
    WebTransaction wtr = new WebTransaction(session , "SpecifyMember", false);
    WebRequest wr = new WebRequest(req, res);
    Member mem = null;
    Long id = wr.getLongParameter("memid", false);
    // An id takes precedence; otherwise the username parameter, then the session value, is used. A
    // member that cannot be found is passed on as null.
    if (id == null) {
      String username = req.getParameter("username");
      if (username == null) username = (String)wtr.get("username");
      mem = DatabaseQuery.getMemberByUsername(db, username);
    } else {
      mem = DatabaseQuery.getMemberById(db, id);
    }

    // Nothing is saved unless the action is "save" and a member was found; a failed lookup still
    // renders the page.
    if ("save".equals(action) && mem != null) {
      if (on_vacation) mem.setSubmitPref(Flags.add(mem.getSubmitPref(), 'v'));
      else {
        mem.setSubmitPref(Flags.remove(mem.getSubmitPref(), 'v'));
        // Turning vacation off also resets the member's bounce count to zero.
        mem.setBounceReceived(0);
      }

      // Checkboxes that are not "true", including missing ones, clear their flag, so an unchecked
      // box on save always removes it.
      if (include_attachments) mem.setSubmitPref(Flags.add(mem.getSubmitPref(), 't'));
      else mem.setSubmitPref(Flags.remove(mem.getSubmitPref(), 't'));

      tmpl.addObject("changessaved", "true");
    }

    // Add member details
    tmpl.addObject("maxAttachmentSize", GlobalSettings.get("maxAttachmentSize", "10000000")); //10MB default
    tmpl.addObject("mem", mem);
    if (mem != null) tmpl.addObject("memberemail", mem.getEmail());
  }

  @Override
  public String getXslPath() {
    return "";
  }

  @Override
  public PermissionCheck getPermissionCheck(HttpServletRequest req, Database db) {
    // Every request, including a plain view, needs system admin rights.
    return new AdminSystemCheck();
  }

}
