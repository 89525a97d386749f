package com.obvavik;

import com.obvavik.flint.IndexMaster;
import com.obvavik.flint.PSRequester;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.base.customizable.Permissions;
import com.obvavik.base.customizable.XLinkChanges;
import com.obvavik.db.model.Content;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.Member;
import com.obvavik.db.Predicates;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.base.util.LabelUtils;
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
import com.obvavik.base.util.RuleUtils;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.WebRequest;
import com.obvavik.base.web.XTemplate;
import com.obvavik.base.web.XTemplateException;

import java.io.IOException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Does the acceptXLink action.
 */
@PublicAPI(ant=PublicAPI.Support.UNSUPPORTED, layout=PublicAPI.Support.SUPPORTED)
public final class AcceptFormDo extends HttpServlet {

// // Class attributes -------------------------------------------------------------------------------------------------

  /** Serial version UID. */
  private static final long serialVersionUID = 6006766092298462168L;

  /** Logger for this class. */
  private static final Logger LOGGER = LoggerFactory.getLogger(AcceptFormDo.class);

// // Servlet method ---------------------------------------------------------------------------------------------------

  @Override
  public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {

    // only set to UTF-8 if servlet API version is not 2.2
    if (!"2.2".equals(GlobalSettings.get("servletApi")) &&
         req.getCharacterEncoding() == null) req.setCharacterEncoding("UTF-8");

    // All request parameters are read through this wrapper before the wr.hasError() check further
    // down, so any error state those reads leave is seen there before the database is touched.
    WebRequest wr = new WebRequest(req, res);

    String accept_email = wr.getParameter("acceptEmail", "");
    // An empty or absent acceptEmail becomes the marker "No Email", which later skips address
    // validation and the lookup of a member by email alone.
    if (accept_email.length() == 0) accept_email = "No Email";
    // The comparison ignores case, so "yes" also moves the thread, while broadcast and
    // broadcastAll below use case-sensitive equals and accept only "Yes".
    boolean move_thread = "Yes".equalsIgnoreCase(req.getParameter("moveThread"));
    // Only an empty value is mapped to null here; an absent parameter is already null because
    // getParameter returns null for it.
    String accept_name = "".equals(req.getParameter("acceptName"))? null : req.getParameter("acceptName");
    String accept_role = req.getParameter("acceptRole");
    // These defaults replace only an empty string; if the parameter is missing altogether the
    // value stays null.
    String accept_title = "".equals(req.getParameter("acceptTitle"))? "No Title" : req.getParameter("acceptTitle");
    String reply_role = "".equals(req.getParameter("replyRole"))? "Comment" : req.getParameter("replyRole");
    String reply_title = "".equals(req.getParameter("replyTitle"))? "No Title" : req.getParameter("replyTitle");
    String reply_cont = req.getParameter("replyContent");
    // A null array means no groups value was sent at all, which the missing-parameter check below
    // rejects.
    String grps[] = req.getParameterValues("groups");
    String labels[] = req.getParameterValues("labels");
    boolean broadcast = "Yes".equals(req.getParameter("broadcast"));
    boolean broadcast_all = "Yes".equals(req.getParameter("broadcastAll"));
    String status = req.getParameter("status");
    if ("".equals(status)) status = null;
    // A null id is meaningful: handleTaskDetails then clears any existing assignee of the comment.
    Long assign_to_id = wr.getLongParameter("assignTo", false);
    String priority = wr.getParameter("priority");
    if ("".equals(priority)) priority = null;
    // The empty default means no due date; only a non-empty value is parsed below.
    String duedatep = wr.getParameter("duedate", "");

    // The address is validated only when one was given; the "No Email" marker passes straight
    // through.
    if (!"No Email".equals(accept_email) && !EmailUtilities.isAddress(accept_email)) {
      sendError(req, res, "Email address invalid", "invalid-parameter",
                          "The email address is invalid. Please click on Back and correct it.");
      return;
    }

    // A parse failure ends the request with 400 and the parser's message before any database work
    // starts.
    Date duedate = null;
    if (duedatep.length() > 0) {
      try {
        duedate = XLinkRule.parseDueDate(duedatep, Cookies.getTimezone(req.getCookies()));
      } catch (ParseException ex) {
        wr.sendError(HttpServletResponse.SC_BAD_REQUEST, ex.getMessage());
        return;
      }
    }

    // xl identifies the comment being accepted; loc, reply and uri describe an optional new place
    // for it.
    Long xlink_id = wr.getLongParameter("xl", false);
    String new_loc_frag = req.getParameter("loc");
    if ("".equals(new_loc_frag)) new_loc_frag = null;
    Long new_reply_to_id = wr.getLongParameter("reply", false);
    Long new_uri_id = wr.getLongParameter("uri", false);
    // An absent move parameter counts as false, and parseBoolean yields true only for "true" in
    // any case, so every other value also means false.
    boolean moving = req.getParameter("move") == null ? false : Boolean.parseBoolean(req.getParameter("move"));

    // check parameters
    if (wr.hasError()) return;

    // check new location
    if ((new_uri_id !=  null && new_loc_frag == null) || "".equals(accept_role) || grps == null) {
      // The request is refused when a new uri comes without a location fragment, when the role is
      // an empty string or when no groups were sent; a missing acceptRole does not trigger this.
      sendError(req, res, "Some Details Not Specified", "missing-parameter",
                          "Please click on Back and make sure all details are filled in.");
      return;
    }

    // Nothing is written here when no database is available; the transaction is only created once
    // one exists.
    Database db = wr.getDatabase();
    if (db == null) return;
    Transaction tr = new Transaction(db);

    try {
      // The move, reply, task changes and acceptance all run in this transaction up to
      // commitAndStart, and the DatabaseException and XTemplateException handlers below abort it.
      tr.begin();

      // The URI is worked out from the new uri id, the new reply id and the comment id together;
      // it is then used for the permission check, the move and the change notifications.
      URI uri = URIRule.getContainingURI(db, new_uri_id, new_reply_to_id, xlink_id);
      XLink xl = DatabaseQuery.getXLinkById(db, xlink_id);
      // A missing comment is raised as DatabaseException, so the handler below aborts the
      // transaction and answers 500.
      if (xl == null) throw new DatabaseException("XLinkId not found: " + xlink_id);

      Permissions perm;
      try {
        // perm supplies the username, the user details and the setGroups flag used further on in
        // this request.
        perm = CustomFactory.getPermissions();
      } catch (FactoryException ex) {
        res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed to load permissions: " + ex.getMessage());
        return;
      }

      // The check is handed the response itself, and this method writes nothing more when it
      // returns false.
      if (!PermissionManager.check(req, res, db, perm, new EditXLinkCheck(uri, xl))) {
        tr.abort();
        return;
      }

      // check that xlink is not already accepted
      if (xl.getAccepted() && !moving) {
        // A comment that is already accepted may still be moved; only a repeated accept without
        // moving is refused.
        sendError(req, res, "Comment Already Accepted", "error", "This comment has already been accepted.");
        tr.abort();
        return;
      }

      // get editor
      Member ed = null;
      String username = perm.getUsername();
      if (username != null) ed = DatabaseQuery.getMemberByUsername(db, username);
      // A missing editor, including the case of no username, is raised as DatabaseException and
      // aborts everything.
      if (ed == null) throw new DatabaseException("Editor not found: " + username);

      // The old group names, the old parent task and the first reply are captured before the move
      // changes them; after the commit they drive removal of the old index entry and reindexing of
      // items the move affects.
      Collection<String> oldGroupNames = GroupRule.getGroupNames(XLinkRule.getGroups(xl));
      // For a task, the first reply-to is the parent whose index entry must be refreshed once this
      // comment leaves it.
      XLink oldParentTask = XLinkRule.isTask(xl) && xl.getReplyTos().hasNext()
                            ? xl.getReplyTos().next() : null;
      // When the whole thread moves its replies go along, so the first reply needs separate
      // reindexing only when it stays behind.
      XLink firstReply = xl.getReplies().hasNext() && !move_thread
                       ? xl.getReplies().next() : null;

      // move
      moveXLink(db, xl, uri, new_loc_frag, new_reply_to_id, move_thread, grps, perm.getUserDetails());

      // create reply
      XLink reply = createReply(db, reply_cont, reply_role, reply_title, ed, grps);

      // The reply is attached to xl's thread root unless the move chose another anchor, as decided
      // below.
      XLink thread_root = XLinkRule.getThreadRoot(xl);

      if (reply != null) {
        if (new_reply_to_id != null) {
          XLink new_reply_to = DatabaseQuery.getXLinkById(db, new_reply_to_id);
          // Moved under another comment, the reply joins that comment's thread root; moved to a
          // document location, xl itself becomes the root.
          thread_root = XLinkRule.getThreadRoot(new_reply_to);
        }
        else if (new_loc_frag != null) {
          thread_root = xl;
        }
        thread_root.addReplies(reply);
      }

      Member assign_mem = null;
      if (assign_to_id != null) {
        // An unknown assignee id aborts the whole transaction rather than silently leaving the
        // comment unassigned.
        assign_mem = DatabaseQuery.getMemberById(db, assign_to_id);
        if (assign_mem == null) {
          throw new DatabaseException("Assign To member Id: " + assign_to_id + " not found.");
        }
      }

      // check whether the XLink is the last one in the thread with a status
      boolean last_one_with_status = true; // true if XLink is last in thread with a status
      // When xl is its own thread root it is trivially the last one with a status, so the walk is
      // skipped.
      if (thread_root != xl) {
        // The walk keeps the final reply that passes the predicate: for root R with replies A, xl
        // and B all passing it, lastone ends as B and the flag turns false.
        Iterator<XLink> replies = thread_root.getReplies(Predicates.predicateXLinksByStatusNotNull(db));
        XLink lastone = thread_root;
        while (replies.hasNext()) lastone = replies.next();
        // The flag picks the change type: moving gives "modified"; otherwise a non-empty status on
        // a comment that is not the last gives "status-added", else "added"; a task change made
        // while moving a comment that is not last turns it into "status".
        if (lastone != null && lastone.getId() != xl.getId()) {
          last_one_with_status = false;
        }
      }

      // type of change for the email
      String change_type = moving ? "modified" :
                           status != null && !"".equals(status) && !last_one_with_status ? "status-added" : "added";

      // update task details
      boolean status_change = handleTaskDetails(xl, status, priority, duedate, assign_mem, ed);

      // task details changed while moving
      if (status_change && moving && !last_one_with_status) change_type = "status";

      // accept comment
      xl.setContentRole(accept_role);
      // Marking the comment accepted here is what makes a later request without move fail the
      // already-accepted check.
      xl.setContentTitle(accept_title);
      xl.setAccepted(true);

      // A member found by name and email, or else by email alone when one was given, replaces the
      // free-text author fields; otherwise the name and email, possibly the "No Email" marker, are
      // stored on the comment.
      Member mem = DatabaseQuery.getMemberByFullNameEmail(db, accept_name, accept_email);
      if (mem == null && !"No Email".equals(accept_email)) {
    	  mem = DatabaseQuery.getMemberByEmail(db, accept_email);
      }
      if (mem != null) {
        xl.setMember(mem);
        xl.setAuthorName(null);
        xl.setAuthorEmail(null);
      }
      else {
        xl.setMember(null);
        xl.setAuthorName(accept_name);
        xl.setAuthorEmail(accept_email);
      }

      // set modification details, labels and groups
      xl.setModifiedBy(ed);
      // This timestamp overwrites any modified date that handleTaskDetails set, so the stored
      // value is always this one.
      xl.setModifiedDate(new Date());
      LabelUtils.setLabels(db, xl, labels);
      // The returned flag decides whether the success page adds the note about emailing non-group
      // members.
      boolean is_public = XLinkRule.modifyGroups(db, xl, grps);

      // get contents data
      Iterator<Content> conti = xl.getContents();
      while (conti.hasNext()) {
        Content cont = conti.next();
        // Each content can be replaced by a parameter named acceptContent plus its id, for example
        // acceptContent42 for content 42; contents with no such parameter are left unchanged.
        String new_content = req.getParameter("acceptContent" + cont.getId());
        if (new_content != null) {
          cont.setData(ContentRule.formatText(new_content));
        }
      }

      // Only the id is kept, because both objects are reloaded from the database after the commit.
      Long reply_id = reply != null ? reply.getId() : null;

      // commit changes
      tr.commitAndStart();

      // get the newly saved xlink objects
      xl = DatabaseQuery.getXLinkById(db, xlink_id);
      // Reloading after commitAndStart gives the indexer and the notifier the saved state rather
      // than the in-memory objects.
      if (reply_id != null) {
        reply = DatabaseQuery.getXLinkById(db, reply_id);
      }

      IndexMaster master = IndexMaster.getInstance();
      PSRequester psreq = new PSRequester("Accept message " + xl.getId());

      // The old index entry is deleted under the groups it had before the change, since the
      // comment's groups may now differ.
      master.deleteUrgent(db, xl, GroupRule.getGroupsByNames(db, oldGroupNames).iterator(), psreq);
      if (oldParentTask != null) {
        master.indexUrgent(db, oldParentTask, XLinkRule.getGroups(oldParentTask).iterator(), psreq);
      }
      if (firstReply != null) {
        master.indexUrgent(db, firstReply, XLinkRule.getGroups(firstReply).iterator(), psreq);
      }
      // The new groups are exactly the submitted names that modifyGroups applied above.
      Collection<String> newGroupNames = Arrays.asList(grps);
      master.indexUrgent(db, xl, GroupRule.getGroupsByNames(db, newGroupNames).iterator(), psreq);

      // email comment
      String[] error = sendXLinkChange(xl, uri, req, reply, change_type, broadcast, broadcast_all, perm.getSetGroups(), db);
      // The helper returns a two-item array whose title is null on success.
      String error_title = error[0];
      String error_message = error[1];

      // The acceptance itself was already committed by commitAndStart before notifications ran;
      // this commit covers what followed.
      tr.commit();

      // resolve template page
      String statusElement = "status";
      XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res));
      if (error_title != null) {
        tmpl.addObject("title", error_title);
        tmpl.addObject(statusElement, "error");
        tmpl.addObject("message", error_message);
      }
      else {
        tmpl.addObject("title", "Comment Inserted");
        String message = "Please Reload or Refresh the original page to see the new comment.";
        // The plain reload status is used when xl is the thread root, or when broadcast is off
        // while setGroups is true; for example broadcast false with setGroups true gives !(false
        // || false), which is true, so no extra note is added.
        if (xl == thread_root || !(broadcast || !perm.getSetGroups())) {
        	tmpl.addObject(statusElement, "success-reload");
        }
        else {
          // Only a public comment gets the note that the comment was also emailed to every
          // contributor of the thread.
          if (is_public) {
            message += "\n\nNOTE: This comment ";
            message += "was also emailed to all contributors to this thread ";
            message += "including non group members.";
        	tmpl.addObject(statusElement, "success-message");
          } else {
            tmpl.addObject(statusElement, "success-reload");
          }
        }
        tmpl.addObject("message", message);
      }
      tmpl.addObject("link", "javascript:psClose()");
      tmpl.addObject("linkLabel", "Close");
      tmpl.resolve(Settings.messagePage);

    } catch (StartTransactionException ex) {
      res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed to start transaction: " + ex.getMessage());
      return;
    } catch (DatabaseException ex) {
      // Aborting rolls back only what is still uncommitted; after commitAndStart the accept itself
      // stays saved.
      tr.abort();
      res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Database error: " + ex.getMessage());
      return;
    } catch (XTemplateException ex) {
      tr.abort();
      res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Template error: " + ex.getMessage());
      return;
    } finally {
      // The finally block closes the database on every exit from the try, including the early
      // returns inside it.
      db.close();
      db = null;
    }
  }

// // Logic methods ----------------------------------------------------------------------------------------------------

  private XLink createReply(Database db, String reply_content, String reply_role,
         String reply_title, Member ed, String grps[]) throws DatabaseException {
    // Returns null when the reply text is null or empty, which makes the caller skip attaching the
    // reply and sending its change.
    XLink reply = null;
    if (reply_content != null && !"".equals(reply_content)) {
      reply = XLink.create(db);
      reply.setContentRole(reply_role);
      reply.setAccepted(true);
      // The new reply is accepted, not limited to moderators, authored by the editor, dated now
      // and placed in the same groups as the accepted comment.
      reply.setModeratorOnly(false);
      reply.setContentTitle(reply_title);
      reply.setMember(ed);
      reply.setDate(new Date());
      XLinkRule.addGroups(db, reply, grps);

      Content cont = Content.create(db);
      cont.setType("text/plain");
      // The reply is stored as text/plain after formatText, the same formatting applied to edited
      // content.
      cont.setData(ContentRule.formatText(reply_content));
      reply.addContents(cont);

      // The object returned by insert is the one whose id the caller keeps across the commit.
      reply = reply.insert(db);
    }
    return reply;
  }

  /**
   * Nothing moves unless both a uri and a location fragment are given, or a reply target is given.
   */
  private void moveXLink(Database db, XLink xl, URI uri, String new_loc_frag,
         Long new_reply_to_id, boolean move_thread, String grps[],
         UserDetails userdetails) throws DatabaseException {

    // check if new location specified
    if ((uri != null && new_loc_frag != null) || new_reply_to_id != null) {
      // The old locator is read before removal because moveReplies needs it once xl has left that
      // place.
      Locator loc = LocatorRule.getLocatorByXLink(db, xl);

      // add xlink to reply to or location in document
      XLinkRule.removeXLink(db, xl, false);
      XLinkRule.addXLink(db, xl, uri, new_loc_frag, new_reply_to_id);

      if (move_thread) {
        // With move_thread set, replies stay under xl unless xl moves under another comment; then
        // each one is detached and attached to that comment's thread root.
        XLink thread_root = new_reply_to_id != null
                          ? XLinkRule.getThreadRoot(DatabaseQuery.getXLinkById(db, new_reply_to_id))
                          : null;

        Iterator<XLink> i = xl.getReplies();
        while (i.hasNext()) {
          XLink reply_comment = i.next();
          Collection<Group> reply_groups = XLinkRule.getGroups(reply_comment);
          for (Group group : reply_groups) {
            // A reply takes the new groups if the user manages any of its current groups; the
            // break stops after the first match so the groups are changed once.
            if (MemberRule.isManagerForGroup(userdetails, group.getName())) {
              XLinkRule.modifyGroups(db, reply_comment, grps);
              break;
            }
          }

          if (thread_root != null) {
            xl.removeReplies(reply_comment);
            thread_root.addReplies(reply_comment);
          }
        }
      }

      // move replies
      else {
    	// Without move_thread the replies are handed to the old locator, so they stay where xl
    	// used to be.
    	XLinkRule.moveReplies(db, xl, loc);
      }
    }
  }

  /**
   * Returns true when priority, status or due date changed or a member was newly assigned;
   * clearing an assignee updates the record but returns false.
   */
  private boolean handleTaskDetails(XLink xl, String status, String priority,
         Date duedate, Member assignMem, Member ed) {
    boolean toreturn = false;

    // assign date
    if ((assignMem != null && !assignMem.equals(xl.getAssignedTo())) ||
        (assignMem == null && xl.getAssignedTo() != null)) {
      xl.setAssignedTo(assignMem);
      xl.setAssignedDate(new Date());
      toreturn = assignMem != null;
    }

    // priority
    if ((priority != null && !priority.equals(xl.getPriority())) ||
         priority == null && xl.getPriority() != null) {
      xl.setPriority(priority);
      xl.setModifiedDate(new Date());
      xl.setModifiedBy(ed);
      toreturn = true;
    }

    // status
    if ((status != null && !status.equals(xl.getStatus())) ||
         status == null && xl.getStatus() != null) {
      xl.setStatus(status);
      xl.setStatusChangedDate(new Date());
      xl.setStatusChangedBy(ed);
      toreturn = true;
    }

    // due date
    if ((duedate != null && !duedate.equals(xl.getDueDate())) ||
         duedate == null && xl.getDueDate() != null) {
      xl.setDueDate(duedate);
      // A due date change updates the status-changed stamps rather than the modified ones, unlike
      // the priority branch.
      xl.setStatusChangedDate(new Date());
      xl.setStatusChangedBy(ed);
      toreturn = true;
    }
    return toreturn;
  }

  /**
   * Returns {title, message}, both null on success; the caller shows them instead of the success
   * page.
   */
  private String[] sendXLinkChange(XLink xl, URI uri, HttpServletRequest req,
         XLink reply, String change_type, boolean broadcast, boolean broadcast_all,
         boolean setgroups, Database db) {
    XLinkChanges xl_change;
    try {
      xl_change = CustomFactory.getXLinkChanges(uri, req);
    } catch (FactoryException ex) {
      LOGGER.error("Failed to compute XLink Changes object", ex);
      return new String[] {"XLink Change error", "Failed to compute XLink Changes object: " + ex.getMessage()};
    }
    // Silent mode needs broadcast off and setgroups on, broadcast-all needs both flags on, and
    // every other case broadcasts; for example "added" in silent mode becomes "added-silent".
    if (!broadcast && setgroups) {
      xl_change.addXLinkChange(xl, change_type + "-silent");
      if (reply != null) {
        xl_change.addXLinkChange(reply, "added-silent");
      }
    } else if (broadcast_all && setgroups) {
      xl_change.addXLinkChange(xl, change_type + "-broadcast-all");
      if (reply != null) {
        xl_change.addXLinkChange(reply, "added-broadcast-all");
      }
    } else {
      xl_change.addXLinkChange(xl, change_type + "-broadcast");
      if (reply != null) {
        xl_change.addXLinkChange(reply, "added-broadcast");
      }
    }

    // process xlink changes
    String error_title = null;
    String error_message = null;
    try {
      xl_change.process(db);
      // A non-success status rolls back the recorded changes and reports the status message, or
      // "An error occured" when it is empty.
      if (xl_change.getStatus() != XLinkChanges.ChangeStatus.SUCCESS) {
        LOGGER.warn("XLinkChanges Status: {} Message: {}", xl_change.getStatus(), xl_change.getStatusMessage());
        error_title = "Comment could not be submitted";
        error_message = RuleUtils.defaultValue(xl_change.getStatusMessage(), "An error occured");
        xl_change.rollback(db);
      }
    } catch (EmailException ex) {
      // An email failure does not roll back, and the message tells the user the comment was
      // inserted anyway.
      LOGGER.error("Comment could not be emailed", ex);
      error_title = "Comment could not be emailed";
      error_message = "Your comment has been inserted, however it could not be emailed to other ";
      error_message += "group members. Please copy the contents of this page and send it to the system ";
      error_message += "administrator of this web site.\n\nError: " + ex.getMessage();
    } catch (DatabaseException ex) {
      LOGGER.error("Comment could not be submitted", ex);
      error_title = "Comment could not be submitted";
      error_message = RuleUtils.defaultValue(ex.getMessage(), "An error occured");
      xl_change.rollback(db);
    }
    return new String[] {error_title, error_message};
  }

// // Utility ----------------------------------------------------------------------------------------------------------
  private void sendError(HttpServletRequest req, HttpServletResponse res,
      String title, String status, String msg) throws IOException {
    try {
      XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res));
      tmpl.addObject("title", title);
      tmpl.addObject("status", status);
      tmpl.addObject("message", msg);
      // Status "error" pages offer a Close link, while every other status offers Back so the user
      // can correct the form.
      if ("error".equals(status)) {
        tmpl.addObject("link", "javascript:psClose()");
        tmpl.addObject("linkLabel", "Close");
      }
      else {
        tmpl.addObject("link", "javascript:history.back()");
        tmpl.addObject("linkLabel", "Back");
      }
      tmpl.resolve(Settings.messagePage);
    } catch (XTemplateException e) {
      // If the template cannot be resolved, the user gets a plain 500 with the template error
      // instead.
      res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed to resolve template: " + e.getMessage());
    }
  }

// // Servlet configuration base methods -------------------------------------------------------------------------------

  @Override
  public String getServletInfo() { return "Processes accept comment form."; }
}
