package com.obvavik;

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
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.base.permission.AddXLinksCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.rule.CustomFactory;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.rule.SiteXTemplateLoader;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.web.WebRequest;
import com.obvavik.base.web.WebTransaction;
import com.obvavik.base.web.XTemplate;
import com.obvavik.base.web.XTemplateDoc;
import com.obvavik.base.web.XTemplateNode;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Displays a form for inserting an XLink.
 *
 * <h3>Request parameters:</h3>
 * <p>
 * There are several different scenarios that can be combined in different ways:
 * <ul>
 * <li><b>uri</b> (int [Long]): If a URI is specified that implies an XLink to be posted under that URI.
 * <li><b>loc</b> (optional, string): A fragment to go with the URI
 * <li><b>reply</b> (int [Long]): Specifies the XLink ID that this XLink is a reply to
 * <li><b>grp</b> (optional, int [Long]): specifies the Group Id that this XLink will be posted under.
 *                    If neither <code>uri</code> nor <code>reply</code> is specified, the general
 *                    discussion page of the group is used.
 * </ul>
 *
 * <h3>Display and behaviour:</h3>
 * <p>
 * Before the form can be built, the method checks to see if a user can post an XLink in the
 * associated context.
 * If that check passes, then this verb:
 * <ul>
 * <li>Sets the thread status, priority, assigned member and due date using the last XLink
 *       with a status in the thread (or the thread root).
 * <li>Puts the URIId, locator and replyToId parameters into the transaction object for use in another
 *       servlet.
 * <li>Lists the groups that the user can post to, and the groups of the URI in question
 *       (public groups removed).
 * <li>Lists the contributors of the groups the user can post to for the assigned-to selection.
 * </ul>
 * The actual form is built by XSLT.
 * <p>
 * If no content is specified, this servlet checks for cached data to fill the form in the
 * session transaction.
 */
@PublicAPI(layout=PublicAPI.Support.DEPRECATED,ant=PublicAPI.Support.DEPRECATED)
public final class InsertXLinkForm extends HttpServlet {

  /** As per requirement of this class. */
  private static final long serialVersionUID = 5660767710617820585L;

  /** Internal reference to the template */
  private static XTemplateDoc tdoc = new XTemplateDoc("InsertXLink/InsertXLinkForm.xsl");

  @Override
  public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
	  
	  if  (! "2.2".equals(GlobalSettings.get("servletApi"))	&& req.getCharacterEncoding() == null) {
	      req.setCharacterEncoding("UTF-8");
	    } 
	  
    String loc_frag = req.getParameter("loc");
    Long uri_id = req.getParameter("uri") != null ? Long.valueOf(req.getParameter("uri")) : null;
    Long reply_to_id = req.getParameter("reply") != null ? Long.valueOf(req.getParameter("reply")) : null;
    Long grp_id = req.getParameter("grp") != null ? Long.valueOf(req.getParameter("grp")) : null;

    String role = req.getParameter("role");
    String title = req.getParameter("title");
    String content = req.getParameter("content");
    String broadcast = req.getParameter("broadcast");
    String behavior = req.getParameter("behavior");
    String timestamp = req.getParameter("timestamp");
    String content_type = req.getParameter("contentType");
    String properties = req.getParameter("properties");
    String status = req.getParameter("status");
    String priority = req.getParameter("priority");
    Long assign_to_id = req.getParameter("assignTo") != null &&  !"".equals(req.getParameter("assignTo"))? new Long(req.getParameter("assignTo")) :null;
    String duedate = req.getParameter("duedate");

    if ("".equals(loc_frag)) loc_frag = null;

    // external parameters
    HttpSession session = req.getSession(true);
    // transaction
    WebTransaction wtr = null;
    // output data
    String thread_role = null;
    String thread_status = null;
    String thread_priority = null;
    long thread_assignedto = -1;
    Date thread_duedate = null;

    if (content == null) {
      // try to retrieve content from previous resource
      wtr = new WebTransaction(session, "InsertXLink", false);
      content = (String) wtr.get("content");
      timestamp = (String) wtr.get("loadContentTimestamp");
    }
    // internal parameters
    // try to retrieve info from the session transaction resource because verbs may have been concatenated
    if (loc_frag != null || uri_id != null || reply_to_id != null || grp_id != null) {
      wtr = new WebTransaction(session, "InsertXLink", true);
    } else {
      if (wtr == null) {
        //create the web transaction
        wtr = new WebTransaction(session, "InsertXLink", false);
      }
      loc_frag = (String) wtr.get("locatorFragment");
      reply_to_id = (Long) wtr.get("replyToId");
      uri_id = (Long) wtr.get("URIId");
    }

    Database db = WebRequest.getDatabase(res);
    if (db == null) return;
    Transaction tr = new Transaction(db);
    try {
      tr.begin();
      Group grp = null;

      if (grp_id != null) {
        grp = DatabaseQuery.getGroupById(db, grp_id);
        if (grp == null) throw new DatabaseException("Group not found: " + grp_id);
      }

      // handle XLinks in groups but not associated with a document
      if (grp_id != null && uri_id == null   && reply_to_id == null) {
        // look for a 'general discussion' page for the group
        URI uri = URIRule.getURIForGeneralDiscussion(db, tr, grp);
        if (uri == null) {
          try {
            XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res));
            tmpl.addObject("title", "No General Discussion Page");
            tmpl.addObject("status", "not-found");
            tmpl.addObject("message", "Sorry, you cannot send a comment to this group as it has no general discussion page.");
            tmpl.addObject("link", "javascript:psClose()");
            tmpl.addObject("linkLabel", "Close");
            tmpl.resolve(Settings.messagePage);
          } finally {
            tr.abort();
          }
          return;
        } else {
          uri_id = uri.getId();
          loc_frag = "default";
        }
      }

      // find the uri to associate this post with:
      URI uri = URIRule.getContainingURI(db, uri_id, reply_to_id, null);

      Member mem; // the Member, can be null
      XLink reply_to = null;
      if (uri_id != null) {
        // store the URI info in the web-transaction
        wtr.add("locatorFragment", loc_frag);
        wtr.add("URIId", uri_id);
      }
      if (reply_to_id != null) {
        // store the XLink to reply to
        wtr.add("replyToId", reply_to_id);
        // get the XLink being replied to.
        reply_to = DatabaseQuery.getXLinkById(db, reply_to_id);
        // the comment being replied to has been deleted
        if (reply_to == null){
          try {
            XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res));
            tmpl.addObject("title", "Comment deleted");
            tmpl.addObject("status", "error");
            tmpl.addObject("message", "Sorry, you can't reply to this comment because it has been deleted.");
            tmpl.addObject("link", "javascript:psClose()");
            tmpl.addObject("linkLabel", "Close");
            tmpl.resolve(Settings.messagePage);
          } finally {
            tr.abort();
          }
          return;
        }
        // find the thread root:
        XLink threadroot = XLinkRule.getThreadRoot(reply_to);
        // retrieve the role from thread root
        thread_role = threadroot.getContentRole();
        boolean updateProperties = properties == null || "".equals(properties);
        // retrieve the attribute of the thread from the thread root and the latest xlink with a status
        Collection<XLink> reps = DatabaseQuery.getRepliesByGroupsArchivedAccepted(db, threadroot, null, false, true);
        XLink lastonewithstatus = threadroot;
        if (updateProperties) properties = threadroot.getProperties();
        for (XLink rep : reps) {
          if (rep.getStatus() != null) lastonewithstatus = rep;
          if (updateProperties) properties = rep.getProperties();
        }
        if (lastonewithstatus != null) {
          // we found it
          thread_status = lastonewithstatus.getStatus();
          if (lastonewithstatus.getAssignedTo() != null) thread_assignedto = lastonewithstatus.getAssignedTo().getId();
          thread_priority = lastonewithstatus.getPriority();
          if (lastonewithstatus.getDueDate() != null) thread_duedate = lastonewithstatus.getDueDate();
        }
      }
      // Do we have the required permissions?
      Permissions perm = CustomFactory.getPermissions();
      AddXLinksCheck apcheck = new AddXLinksCheck(grp, uri);
      if (!PermissionManager.check(req, res, db, perm, apcheck)) {
        tr.abort();
        return;
      }
      String username = perm.getUsername();
      mem = null;
      if (username != null) mem = DatabaseQuery.getMemberByUsername(db, username);

      // generate groups
      Collection<Group> grpc = GroupRule.getGroupsByNames(db, perm.getAddGroups());
      Collection<Group> uri_grpc = DatabaseQuery.getGroupsByURIIdCol(db, uri.getId());
      // public groups are not listed
      uri_grpc = GroupRule.removePublicGroup(uri_grpc);

      // Build the template
      XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res, db, uri));
      if (title != null)
        tmpl.addObject("title", title);
      else if (reply_to != null) tmpl.addObject("title", reply_to.getContentTitle());
      tmpl.addObject("role", role);
      if ("text/xml".equals(content_type)) {
        if (content != null) {
          content = content.replaceAll("&amp;amp;", "&amp;").replaceAll("&amp;lt;", "&lt;");
        }
        XTemplateNode cont_node = new XTemplateNode();
        cont_node.setObject(content);
        // the content is XML and must not be escaped
        cont_node.setMakeSafe(false);
        tmpl.addObject("content", cont_node);
      } else {
        tmpl.addObject("content", content);
      }
      // add any parameter starting with an XSL marker
      Enumeration<String> parame = req.getParameterNames();
      while (parame.hasMoreElements()) {
        String pname = parame.nextElement();
        if (pname.startsWith("xsl-")) {
          String pvalue = req.getParameter(pname);
          tmpl.addParameter(pname, pvalue);
        }
      }
      tmpl.addObject("broadcast", broadcast);
      tmpl.addObject("behavior", behavior);
      tmpl.addObject("querystring", req.getQueryString());
      tmpl.addObject("isReply", reply_to != null);
      tmpl.addObject("locFrag", loc_frag);
      tmpl.addObject("replyToId", reply_to_id);
      tmpl.addObject("mem", mem);
      if (mem != null) {
        tmpl.addObject("memberemail", mem.getEmail());
      }
      tmpl.addObject("timestamp", timestamp);
      tmpl.addObject("uri", uri, "XLink/AssignedTo");
      tmpl.addObject("permissions", perm);
      tmpl.addObject("addGroups", grpc.iterator());
      tmpl.addObject("internalUser", SecurityUtils.getUsername(req) != null);
      tmpl.addObject("uriType", URIRule.getContentType(uri));
      tmpl.addObject("uriGroups", uri_grpc.iterator());
      tmpl.addObject("defaultGroup", URIRule.getDefaultGroupForURI(db, uri.getId()));
      tmpl.addObject("contentType", content_type);
      tmpl.addObject("uriString", URIRule.getURIString(uri));
      tmpl.addObject("styleOwner", URIRule.getStyleOwner(db, uri));
      tmpl.addObject("threadStatus", thread_status);
      tmpl.addObject("threadPriority", thread_priority);
      if (thread_assignedto != -1) {
        tmpl.addObject("threadAssignedToID", thread_assignedto);
      }
      tmpl.addObject("threadDueDate", thread_duedate);
      tmpl.addObject("properties", properties);
      tmpl.addObject("assignMembers", MemberRule.getContributorsForGroups(db, grpc).iterator());
      tmpl.addObject("threadRole", thread_role);
      tmpl.addObject("defaultstatus", status);
      tmpl.addObject("defaultpriority", priority);
      tmpl.addObject("defaultassignedtoid", assign_to_id);
      tmpl.addObject("defaultduedate", duedate);
      tmpl.addObject("sourcetitle", req.getParameter("sourcetitle"));

      tmpl.addTransaction(wtr);
      tmpl.resolve(tdoc);

      tr.commit();
    } catch(StartTransactionException ex) {
      req.setAttribute("javax.servlet.error.request_uri", req.getRequestURI());
      req.setAttribute("javax.servlet.error.servlet_name", this.getServletConfig().getServletName());
      req.setAttribute("javax.servlet.error.exception", ex);
      res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed to start transaction: " + ex.getMessage());
    } catch (Exception ex) {
      tr.abort();
      req.setAttribute("javax.servlet.error.request_uri", req.getRequestURI());
      req.setAttribute("javax.servlet.error.servlet_name", this.getServletConfig().getServletName());
      req.setAttribute("javax.servlet.error.exception", ex);
      res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Unknown error: " + ex.getMessage());
    } finally {
      if (db != null) {
        db.close();
        db = null;
      }
    }
  }

  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    doGet(req, resp);
  }

  @Override
  public String getServletInfo() {
    return "Displays a form for inserting an XLink.";
  }
}
