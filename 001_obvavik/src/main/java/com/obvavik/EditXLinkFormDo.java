/*
 * Handles the submitted edit-comment form, and the whole edit runs in one database transaction.
 * doGet reads and normalises the request parameters and rejects a bad author email. It then loads
 * the XLink, refuses most documentation roles, moves the XLink if asked (moveXLink) and checks
 * edit permission on the target. Next it archives a pre-edit copy, adds an optional reply and
 * applies the assignment, properties, priority, status, due date and the permitted field edits.
 * The changes are handed to XLinkChanges and then either rolled back or committed and reindexed,
 * and a result template is rendered.
 */
package com.obvavik;

import com.obvavik.base.customizable.Permissions;
import com.obvavik.base.customizable.XLinkChanges;
import com.obvavik.base.mail.EmailException;
import com.obvavik.base.permission.EditXLinkCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.rule.ContentRule;
import com.obvavik.base.rule.CustomFactory;
import com.obvavik.base.rule.FactoryException;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.LocatorRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.rule.SiteXTemplateLoader;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.util.Cookies;
import com.obvavik.base.util.EmailUtilities;
import com.obvavik.PublicAPI;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.web.WebRequest;
import com.obvavik.base.web.WebTransaction;
import com.obvavik.base.web.XTemplate;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Content;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.Groups;
import com.obvavik.db.util.Labels;
import com.obvavik.db.util.ObjectProperties;
import com.obvavik.db.util.URIs;
import com.obvavik.db.util.XLinks;
import com.obvavik.flint.IndexMaster;
import com.obvavik.flint.PSRequester;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Processes the edit comment form.
 */
@Deprecated
@PublicAPI(layout=PublicAPI.Support.DEPRECATED, ant=PublicAPI.Support.DEPRECATED)
public final class EditXLinkFormDo extends HttpServlet {
  
  /**
   * As specified by Serializable.
   */
  private static final long serialVersionUID = 4093410293418657591L;

  /**
  * Private logger for class.
  */
 private static final Logger LOGGER = LoggerFactory.getLogger(EditXLinkFormDo.class);
  
  /**
   * Initialises the servlet.
   * 
   * @param config The servlet configuration.
   * 
   * @throws ServletException If thrown by the superclass initialiser.
   */
  public void init(ServletConfig config) throws ServletException {
    // The superclass must keep the config so that getServletConfig() works in the error handlers
    // of doGet.
    super.init(config);
  }
  
  /**
  * @see HttpServlet#doGet(HttpServletRequest, HttpServletResponse)
  */
 public void doGet(HttpServletRequest req, HttpServletResponse res)
                throws ServletException, IOException{
    // The session is created if absent; the WebTransaction named "EditXLink" supplies the fallback
    // XLink id below and is closed only after a successful run.
    HttpSession session = req.getSession(true);
    WebTransaction wtr = new WebTransaction(session, "EditXLink", false);
    res.setContentType("text/html");
    // Servlet containers decode parameters on first access, so the encoding must be set before any
    // getParameter call below or it has no effect.
    if (!"2.2".equals(GlobalSettings.get("servletApi")) && req.getCharacterEncoding() == null) {
      req.setCharacterEncoding("UTF-8");
    }
    // An absent or empty "xl" gives null, so the id stored in the web transaction is used instead;
    // a non-numeric value makes Long.valueOf throw NumberFormatException, which propagates out of
    // doGet.
    Long xlink_id = req.getParameter("xl") != null && !"".equals(req.getParameter("xl")) ? 
      Long.valueOf(req.getParameter("xl")) : null;
    String role = req.getParameter("role");
    String author_email = req.getParameter("authorEmail");
    // A null email (field not sent) stays null, while the "No Email" marker skips the address
    // check below and counts as "no email" in the author logic later.
    if ("".equals(author_email)) {
      // special flag telling us to remove the author email
      author_email = "No Email";
    }
    String author_name = "".equals(req.getParameter("authorName")) ? 
                         null : req.getParameter("authorName");
    // Since an empty title becomes "_", title is null only when the parameter was not sent at all,
    // which is the only case where a reply takes the XLink's own title.
    String title = "".equals(req.getParameter("title")) ? "_" : req.getParameter("title");
    boolean broadcast = "Yes".equalsIgnoreCase(req.getParameter("broadcast"));
    boolean broadcast_all = "Yes".equalsIgnoreCase(req.getParameter("broadcastAll"));
    boolean broadcast_app = "Yes".equalsIgnoreCase(req.getParameter("broadcastApprovers"));
    String[] grps = req.getParameterValues("groups");
    // A single value is split on commas, so "a,b" becomes ["a","b"]; several values are used as
    // sent. The same rule applies to labels.
    if (grps != null && grps.length == 1) {
      grps = Strings.split(grps[0], ',');
    }
    String[] labels = req.getParameterValues("labels");
    if (labels != null && labels.length == 1) {
      labels = Strings.split(labels[0], ',');
    }
    String properties = req.getParameter("properties");
    String status = req.getParameter("status");
    String assign_to = req.getParameter("assignTo");
    String duedate = "".equals(req.getParameter("duedate")) ? null : req.getParameter("duedate");
    // A non-numeric assignTo makes new Long throw NumberFormatException; an empty one gives null,
    // which later clears an existing assignee.
    Long assign_to_id = assign_to != null && !"".equals(assign_to) ? new Long(assign_to) : null;
    String priority = req.getParameter("priority");
    String reply_cont = req.getParameter("replyContent");

    // Validation happens before the database is opened, so an invalid address only renders the
    // error page and returns.
    if (author_email != null && !"No Email".equals(author_email) && !EmailUtilities.isAddress(author_email)) {
      XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res));
      tmpl.addObject("title",   "Email address invalid");
      tmpl.addObject("status",  "invalid-parameter");
      tmpl.addObject("message","The email address is invalid. Please click on Back and correct it.");
      tmpl.addObject("link",    "javascript:history.back()");
      tmpl.addObject("linkLabel", "Back");
      tmpl.resolve();
      return;
    }
    
    Database db = WebRequest.getDatabase(res);
    // With no database, nothing below runs and no transaction is started.
    if (db == null) return;
    Transaction tr = new Transaction(db);
    XLink xl;
    XLink reply = null;
    URI uri;
    try {
      tr.begin();
      // If "xl" was not sent, the id comes from the web transaction; a null result there reaches
      // getXLinkById unchanged.
      if (xlink_id == null) {
        xlink_id = (Long)wtr.get("XLinkId");
      }
      xl = DatabaseQuery.getXLinkById(db, xlink_id);
      if (xl == null) {
        // Thrown inside the try, so it ends in the DatabaseException handler as a 500 response.
        throw new DatabaseException("XLinkId not found: " + xlink_id);
      } else if (xl.getContentRole() != null && xl.getContentRole().startsWith("Documentation") &&
                 (!"true".equals(req.getParameter("editDocumentation")) &&
                  !"Documentation-Note".equals(xl.getContentRole()))) {
        // Reached for a role starting with "Documentation" unless the request sends
        // editDocumentation=true or the role is exactly "Documentation-Note"; the abort in finally
        // ends the transaction even if rendering throws.
        try {
          XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res));
          tmpl.addObject("title",   "Document changes or version releases can't be edited");
          tmpl.addObject("status",  "access-denied");
          tmpl.addObject("message",
            "Sorry, you cannot edit document changes or version releases. " +
            "Version releases can only be created or deleted.");
          tmpl.addObject("link",    "javascript:psClose()");
          tmpl.addObject("linkLabel", "Close");
          tmpl.resolve();
        } finally {
          tr.abort();
        }
        return;
      }
      // The locator gives the current URI and fragment that moveXLink compares with the requested
      // target.
      Locator loc = LocatorRule.getLocatorByXLink(db, xl);
      URI old_uri = URIRule.getURIByLocator(db, loc);

      Permissions perm;
      try {
        perm = CustomFactory.getPermissions();
      } catch (FactoryException e) {
        // A factory failure ends the request with a 500; the database is still closed by the outer
        // finally.
        res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed to load permissions: " + e.getMessage());
        return;
      }
      // The move happens before the permission check, and the check uses the returned target URI,
      // so edit rights are judged where the XLink ends up. On failure the transaction, move
      // included, is aborted.
      uri = moveXLink(xl, old_uri, loc.getFragment(), perm, db, tr, req);
      if (!PermissionManager.check(req, res, db, perm, new EditXLinkCheck(uri, xl))) {
        tr.abort();
        return;
      }

      // Taken before any group change; it is replaced by the result of modifyGroups when groups
      // are submitted and decides the success message at the end.
      boolean is_public = XLinkRule.isPublic(xl);
      XLink thread_root = XLinks.getThreadRoot(xl);
      Member mem = xl.getMember();
      Member ed = null;
      // ed is the editing member, or null when the permissions carry no member id; it is recorded
      // as modifier and as the author of any reply.
      Long memberid = perm.getMemberId();
      if (memberid != null) {
        ed = DatabaseQuery.getMemberById(db, memberid);
      }
      
      // create an archived copy of the XLink before it is modified
      XLink archive_xl = XLinkRule.copyXLink(db, xl);
      XLinkRule.archiveXLink(archive_xl);
      archive_xl.setModifiedBy(ed);
      archive_xl.setModifiedDate(new Date());
      // insert returns the stored instance, and that instance is attached to the thread root, so
      // the archive becomes a reply holding the pre-edit values.
      archive_xl = archive_xl.insert(db);  // insert it
      thread_root.addReplies(archive_xl);  // add it as reply to the thread root
      
      // if can't change thread groups, just leave as is else copy new groups into grpc.
      Collection<Group> add_grpc = GroupRule.getGroupsByNames(db, perm.getAddGroups());
      // Starting from the permission's add groups, an external URI keeps only the requested groups
      // that the user's flags allow, and any other URI keeps only those add groups that were also
      // requested. When no groups were sent, add_grpc is not used.
      if (grps != null) {
        if (URIs.isExternal(uri)) {
          add_grpc = MemberRule.removeNonMemberGroups(
              GroupRule.getGroupsByNames(db, Arrays.asList(grps)), perm.getUserDetails().flags());
        } else {
          add_grpc = MemberRule.removeOtherGroups(
              add_grpc, Arrays.asList(grps));
        }          
      }
      // if a reply has been submitted, add it as a comment to the thread
      if (reply_cont != null && !"".equals(reply_cont)) {
        // The reply is an accepted, non-moderator comment by the editor. It copies the XLink's
        // properties and takes either the filtered groups or the XLink's current groups; it is
        // inserted and attached to the thread root beside the archive copy.
        reply = XLink.create(db);
        reply.setContentRole("Comment");
        reply.setAccepted(true);
        reply.setModeratorOnly(false);
        reply.setContentTitle(title != null ? title 
                                            : xl.getContentTitle());
        reply.setMember(ed);
        reply.setDate(new Date());
        reply.setProperties(xl.getProperties());  // copy properties 

        // Set Groups
        if (grps != null) {
          XLinkRule.addGroups(db, reply, add_grpc);
        } else {
          XLinkRule.addGroups(db, reply, XLinkRule.getGroups(xl));
        }
        
        Content cont = Content.create(db);
        cont.setType("text/plain");
        cont.setData(ContentRule.formatText(reply_cont));
        reply.addContents(cont);
        reply = reply.insert(db);
        thread_root.addReplies(reply);
      }
      Member assign_mem = null;
      if (assign_to_id != null) {
        assign_mem = DatabaseQuery.getMemberById(db, assign_to_id);
        // An unknown assignee id aborts the edit through the DatabaseException handler with a 500.
        if  (assign_mem == null) {
          throw new DatabaseException("Assign To member Id: " + assign_to_id + " not found.");
        }
      }
      // Determine if this is the last one with a status
      boolean lastOneWithStatus = true;
      // lastone ends as the last reply with a non-null status in iteration order, or the thread
      // root when there is none. If its id exceeds this XLink's id, for example 12 against 10,
      // later status history exists, so change_type stays "modified".
      Collection<XLink> replies = DatabaseQuery.getRepliesByStatusNotNull(db, thread_root);
      XLink lastone = thread_root;
      for (XLink rep : replies) {
        lastone = rep;
      }
      if (lastone != null && lastone.getId() > xl.getId()) {
        lastOneWithStatus = false;
      }
      
      String change_type = "modified";
      // A change happens only when assignTo was sent and differs from the current assignee. For
      // example, an empty assignTo with someone assigned clears the assignment, an empty one with
      // nobody assigned changes nothing, and the same member is skipped.
      if (assign_to != null && (assign_mem==null || !assign_mem.equals(xl.getAssignedTo())) 
          && (assign_mem != null || xl.getAssignedTo() != null)) {
        xl.setAssignedTo(assign_mem);
        xl.setAssignedDate(new Date());
        xl.setModifiedDate(new Date());
        xl.setModifiedBy(ed);
        if (lastOneWithStatus) {
          change_type = "status";
        }
      }
      // An empty string does not replace a null current value, so "" against null counts as
      // unchanged; priority and status follow the same rule.
      if (properties != null && !properties.equals(xl.getProperties()) 
          && (!"".equals(properties) || xl.getProperties() != null)) {
        xl.setProperties(properties);
        xl.setModifiedDate(new Date());
        xl.setModifiedBy(ed);
      }
      if (priority != null && !priority.equals(xl.getPriority()) 
          && (!"".equals(priority) || xl.getPriority() != null)) {
        xl.setPriority(priority);
        xl.setModifiedDate(new Date());
        xl.setModifiedBy(ed);
        if (lastOneWithStatus) {
          change_type = "status";
        }
      }
      if (status != null && !status.equals(xl.getStatus()) 
          && (!"".equals(status) || xl.getStatus() != null)) {
        // Status changes stamp the status-changed date and editor rather than the modified fields.
        xl.setStatus(status);
        xl.setStatusChangedDate(new Date());
        xl.setStatusChangedBy(ed);
        if (lastOneWithStatus) {
          change_type = "status";
        }
      }
      // An empty due date parameter skips this block. A value that fails to parse gives null,
      // which clears an existing due date, and the user's timezone offset comes from cookies.
      if (duedate != null) {
        Date dDate = computeDueDate(duedate, Cookies.getTimezone(req.getCookies()));
        if ((dDate != null && !dDate.equals(xl.getDueDate())) || (dDate == null && xl.getDueDate() != null)) {
          xl.setDueDate(dDate);
          xl.setStatusChangedDate(new Date());
          xl.setStatusChangedBy(ed);
          if (lastOneWithStatus) {
            change_type = "status";
          }
        }
      }
      // save initials
      Collection<String> oldGroupNames = Groups.getGroupNames(XLinkRule.getGroups(xl));
      // Captured before any edit, so the task's first parent can be reindexed later even if the
      // XLink's links change.
      XLink oldParentTask =XLinkRule.isTask(xl) && xl.getReplyTos().hasNext() ? xl.getReplyTos().next() : null;

      // This check uses the response-free overload, so a refusal renders nothing here. The
      // assignment, properties, priority, status and due date changes above are already applied to
      // the XLink whatever it returns.
      if (PermissionManager.check(req, db, perm, new EditXLinkCheck(uri, xl))) {
        // Modify Comment
        if (role != null) {
          xl.setContentRole(role);
        }
        if (title != null) {
          xl.setContentTitle(title);
        }
        if (labels != null) {
          if (labels.length > 0 && labels[0].length() == 0) {
            // remove the first empty label sometimes added above
            String[] new_labels = new String[labels.length-1];
            System.arraycopy(labels, 1, new_labels, 0, labels.length-1);
            labels = new_labels;
          }
          // Only the "label" key of the properties map is replaced, so other keys are kept,
          // including properties set from the request above.
          if (Labels.labelsAreDifferent(Labels.getLabels(xl), labels)) {
            Map<String, List<String>> props = ObjectProperties.toMap(xl.getProperties());
            props.put("label", Arrays.asList(labels));
            xl.setProperties(ObjectProperties.toString(props));
          }
        }
        // Only users allowed to edit all XLinks may change the author. A new email not matching
        // the current member looks that member up, which gives null when none matches. No email
        // plus a name differing from the member's full name drops the member.
        if (perm.getEditAllXLinks()) {
          if (author_email != null && !"No Email".equals(author_email) && 
             (mem == null || !author_email.equals(mem.getEmail()))) {
            // get and set new member based on email
            mem = DatabaseQuery.getMemberByEmail(db, author_email);
          } else if ((author_email == null || "No Email".equals(author_email)) && author_name != null && 
                     (mem == null || !author_name.equals(mem.getFirstName() + " " + mem.getSurname()))) {
            // remove member by the same name, because the email address is blank.
            mem = null;
          }
          // A member clears the free-text author fields. Otherwise, a name with a null member
          // stores the name and any email, including the "No Email" marker. With neither a member
          // nor a name, the author fields stay unchanged.
          if (mem != null) {
            xl.setMember(mem);
            xl.setAuthorName(null);
            xl.setAuthorEmail(null);
          } else if (author_name != null) {
            xl.setMember(null);
            xl.setAuthorName(author_name);
            if (author_email != null) {
              xl.setAuthorEmail(author_email);
            }
          }
        }
        xl.setModifiedDate(new Date());
        xl.setModifiedBy(ed);
        // Set Groups
        if (grps != null) {
          // modifyGroups returns the new public state, which replaces the value used for the
          // success message.
          is_public = XLinkRule.modifyGroups(db, xl, add_grpc);
        }
        // Get any contents for any editors and update them
        boolean updated = false;
        // Each existing content is updated from a parameter named after its id, so content 42
        // reads "content42".
        Iterator<Content> conti = xl.getContents();
        while (conti.hasNext()) {
          Content cont = conti.next();
          String new_content = req.getParameter("content"+cont.getId());
          if (new_content != null) {
            cont.setData(ContentRule.formatText(new_content));
            updated = true;
          }
        }
        // If not updated then just get the content value out of the parameters
        if (!updated && xl.getContentsCol().size() == 1) {
          String content = req.getParameter("content");
          if (content != null) {
            Content cont = xl.getContents().next();
            cont.setData(ContentRule.formatText(content));
          }
        }
      }
      
      // Broadcast
      String error_title = null;
      String error_message = null;
      XLinkChanges xl_change;
      try {
        // A factory failure here returns a 500 without rendering the result page.
        xl_change = CustomFactory.getXLinkChanges(uri, req);
      } catch (FactoryException e) {
        res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed to load xlink change object: " + e.getMessage());
        return;
      }
      
      // For example, change_type "status" with broadcast and approvers set gives
      // "status-broadcast-approve" for the XLink and "status-added-broadcast-approve" for the
      // reply.
      String reply_change_type = ("status".equals(change_type)?"status-added":"added");      
      String approve = broadcast_app ? "-approve" : "";
      // broadcastAll only takes effect with the set-groups permission; otherwise the plain
      // broadcast flag decides, and silent is the default.
      if (broadcast_all && perm.getSetGroups()) {
        
        xl_change.addXLinkChange(xl, change_type+"-broadcast-all"+approve);
        if (reply != null) {
          xl_change.addXLinkChange(reply, reply_change_type+"-broadcast-all"+approve);
        }
        
      } else if (broadcast) {
        
        xl_change.addXLinkChange(xl, change_type+"-broadcast"+approve);
       if (reply != null) {
          xl_change.addXLinkChange(reply, reply_change_type+"-broadcast"+approve);
        }
        
      } else {
        
        xl_change.addXLinkChange(xl, change_type+"-silent"+approve);
        if (reply != null) {
          xl_change.addXLinkChange(reply, reply_change_type+"-silent"+approve);
        }
        
      }
      try {
        xl_change.process(db);
        // A non-success status and both exception types each set error_title, which selects the
        // rollback path below.
        if (xl_change.getStatus() != XLinkChanges.ChangeStatus.SUCCESS) {
          LOGGER.warn("Comment could not be modified, XLinkChanges Status: {} Message: {}",
            xl_change.getStatus(), xl_change.getStatusMessage());
          error_title = "Comment could not be modified";
          error_message = RuleUtils.defaultValue(xl_change.getStatusMessage(), "An error occured");
        }
      } catch (DatabaseException ex) {
        LOGGER.error("Comment could not be modified", ex);
        error_title = "Comment could not be modified";
        error_message = RuleUtils.defaultValue(ex.getMessage(), "An error occured");
      } catch (EmailException ex) {
        LOGGER.error("Comment could not be emailed", ex);
        error_title = "Comment could not be emailed";
        error_message =
          "The comment has been modified, however it could not be emailed to other group members. " +
          "Please copy the contents of this page and send it to the system administrator of this web site. " +
          "<br /><br />Error: " + ex.getMessage();
      }

      if (error_title != null) {
        // Aborting and beginning again gives xl_change.rollback a fresh transaction, which the
        // finally commit at the end closes.
        tr.abort();
        tr.begin();
        xl_change.rollback(db);
      } else if ("Documentation-Note".equals(xl.getContentRole())) {
        // Documentation notes reindex their URI, with its last-modified date updated, instead of
        // the XLink itself.
        uri.setLastModified(new Date());  // update the modification date
        tr.commitAndStart();
        IndexMaster.getInstance().indexUrgent(db, uri, XLinkRule.getGroups(xl).iterator(),
          new PSRequester("New edit note " + xl.getId()));
      } else {
        // commitAndStart makes the edit durable before indexing while leaving a transaction open
        // for the final commit. The XLink is indexed first with its old groups and then with its
        // new ones, so entries under removed groups are refreshed, and the old parent task is
        // reindexed too.
        tr.commitAndStart();
        IndexMaster master = IndexMaster.getInstance();
        PSRequester psreq = new PSRequester("Edit comment "+xl.getId());
        //index with all groups before change of groups
        master.indexUrgent(db, xl, GroupRule.getGroupsByNames(db,oldGroupNames).iterator(), psreq);
        if (oldParentTask != null) {
          master.indexUrgent(db, oldParentTask, XLinkRule.getGroups(oldParentTask).iterator(), psreq);
        }
        //index with the new groups
        Collection<Group> newGroup = XLinkRule.getGroups(xl);
        master.indexUrgent(db, xl, newGroup.iterator(), psreq);
       }
      // Reload the parent window and close this one
      try {
        XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res));
        if (error_title != null) {
          tmpl.addObject("title",   error_title);
          tmpl.addObject("status",  "error");
          tmpl.addObject("message", error_message);
        } else {
          tmpl.addObject("title",   "Comment Modified");
          String msg = null;
          // "success-message" with the broadcast note is used only when broadcasting a public
          // XLink; every other success uses "success-reload".
          if (broadcast && is_public) {
            msg = "NOTE: This comment was also emailed to all contributors to this thread including non group members.";
             tmpl.addObject("status", "success-message");
          } else {
             tmpl.addObject("status", "success-reload");
          }
          if (msg!=null) {
            tmpl.addObject("message", msg);
          }
        }
        tmpl.addObject("link",    "javascript:window.close()");
        tmpl.addObject("linkLabel", "Close");
        tmpl.addObject("xlinkid",  xl.getId());
        tmpl.resolve();
      } finally {
        // Commits the transaction left open by begin or commitAndStart, even when template
        // rendering throws.
        tr.commit();
      }
      // Reached only when the page was rendered, so early returns and exceptions leave the web
      // transaction open.
      wtr.close();
    } catch (StartTransactionException ex) {
      // The standard servlet error attributes are set before sendError so an error page can report
      // the request, servlet and exception.
      req.setAttribute("javax.servlet.error.request_uri", req.getRequestURI());
      req.setAttribute("javax.servlet.error.servlet_name", getServletConfig().getServletName());
      req.setAttribute("javax.servlet.error.exception", ex);
      res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed to start transaction: " + ex.getMessage());
      return;
    } catch (DatabaseException ex) {
      req.setAttribute("javax.servlet.error.request_uri", req.getRequestURI());
      req.setAttribute("javax.servlet.error.servlet_name",getServletConfig().getServletName());
      req.setAttribute("javax.servlet.error.exception", ex);
      res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Database error: " + ex.getMessage());
      return;
    } finally {
      // Runs on every exit from the try, including the early returns, so the database is always
      // closed.
      db.close();
      db = null;
    }
  }
  
  /**
   * A "uri" id takes priority, with fragment "default". Otherwise a "url" resolves to a URI, with
   * the fragment taken from its reference or the current one kept. Neither means the current
   * location. Bad input throws IllegalArgumentException, and the target is returned even when no
   * move happens.
   */
  private URI moveXLink(XLink xl, URI currentURI, String currentFrag, Permissions perm, Database db, Transaction tr, HttpServletRequest req) throws DatabaseException {
    String uriid = req.getParameter("uri");
    String url = req.getParameter("url");
    URI targetURI = currentURI;
    String fragment = currentFrag;
    if (uriid != null) {
      try {
        targetURI = DatabaseQuery.getURIById(db, Long.parseLong(uriid));
        fragment = "default";
      } catch (NumberFormatException e) {
        throw new IllegalArgumentException("Invalid target URI ID " + uriid);
      }
    } else if (url != null) {
      try {
        URL urlObject = new URL(url);
        targetURI = URIRule.createURIForURLDocidBehaviorDescUserTitleType(db, tr, urlObject, null, null, null, null, null);
        if (targetURI == null) {
          throw new IllegalArgumentException("URL does not match a GroupURI " + url);
        }
        if (urlObject.getRef() != null) {
          fragment = urlObject.getRef();
        }
      } catch (MalformedURLException e) {
        throw new IllegalArgumentException("Invalid target URL " + url);
      }
    }
    // No move is needed when both URI and fragment match; currentFrag must be non-null for this
    // comparison.
    if (currentURI.equals(targetURI) && currentFrag.equals(fragment)) {
      // Not moved anywhere
    } else if (PermissionManager.check(req, db, perm, new EditXLinkCheck(targetURI, xl))) {
      // The XLink is detached from its old location before being attached at the target, and only
      // after the permission check for the target has passed.
      XLinkRule.removeXLink(db, xl, false);
      LocatorRule.addXLinkToLocator(db, xl, targetURI, fragment);
    }
    return targetURI;
  }
  
  /**
   * Parses the due date.
   *
   * @param duedate the due date as submitted
   * @param offset  the timezone offset of the user
   * @return A utc date created from the string, if the string is unparseable then the duedate is
   *         removed.
   */
  private static Date computeDueDate(String duedate, int offset) {
    // A ParseException becomes null, which doGet treats as clearing the due date.
    try {
      return XLinkRule.parseDueDate(duedate, offset);
    } catch (ParseException ex) {
      return null;
    }
  }

  /**
  * @see HttpServlet#doPost(HttpServletRequest, HttpServletResponse)
  */
 protected void doPost(HttpServletRequest req, HttpServletResponse resp)
               throws ServletException, IOException {
    // Delegation lets the form be submitted with either GET or POST.
    doGet(req, resp);
  }

  /**
    * Returns information about this servlet.
    *
    * @return a short description of the servlet.
    */
  public String getServletInfo() {
    return "Processes edit comment form.";
  }
}
