/*
 * Handles one XLink named by the numeric "xl" parameter in one of two ways: it archives or
 * unarchives it when "archive" or "unarchive" is "yes", and otherwise renders an edit form with
 * the EditXLink stylesheet. Each request takes a database handle, opens a Transaction, loads the
 * XLink and its containing URI, and checks access through PermissionManager using the Permissions
 * from CustomFactory. Archive changes are committed, reindexed through IndexMaster, then recorded
 * in an XLinkChanges object that is processed after the commit and rolled back if it does not
 * report success. Results go to the shared message page or the form. doPost only sets the encoding
 * and delegates to doGet, and the handle is closed in finally.
 */
package com.obvavik;

import com.obvavik.flint.IndexMaster;
import com.obvavik.flint.PSRequester;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.base.customizable.Permissions;
import com.obvavik.base.customizable.XLinkChanges;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.base.permission.ArchiveXLinkCheck;
import com.obvavik.base.permission.EditXLinkCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.rule.CustomFactory;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.rule.SiteXTemplateLoader;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.web.WebRequest;
import com.obvavik.base.web.WebTransaction;
import com.obvavik.base.web.XTemplate;
import com.obvavik.base.web.XTemplateDoc;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@PublicAPI(layout=PublicAPI.Support.DEPRECATED, ant=PublicAPI.Support.DEPRECATED)
public final class EditXLinkForm extends HttpServlet {
	
	// constants ---------------------------------------------------------------------------------

	private static final long serialVersionUID = -1422003213026166765L;
	
	/**
   * slf4j logger
   */
	private static final Logger LOGGER = LoggerFactory.getLogger(EditXLinkForm.class);

	// class attributes --------------------------------------------------------------------------

	private static XTemplateDoc tdoc = new XTemplateDoc("EditXLink/EditXLinkForm.xsl");

	// methods -----------------------------------------------------------------------------------
	
	public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {

		// set the character encoding
		if (!"2.2".equals(GlobalSettings.get("servletApi")) && req.getCharacterEncoding() == null) req.setCharacterEncoding("UTF-8");
		
		// Long.valueOf throws NumberFormatException when "xl" is missing or not numeric; this runs
		// before the try, so the catch blocks below never see it.
		Long xlink_id = Long.valueOf(req.getParameter("xl"));
		// If both flags are "yes", the archive branch wins because it is tested first below.
		boolean archive = "yes".equalsIgnoreCase(req.getParameter("archive"));
		boolean unarchive = "yes".equalsIgnoreCase(req.getParameter("unarchive")); 
		
		HttpSession session = req.getSession(true);
		// The XLink id is stored in the "EditXLink" session transaction; this method does not read
		// it back.
		WebTransaction wtr = new WebTransaction(session, "EditXLink", false);
		wtr.add("XLinkId", xlink_id);
		
    XTemplateDoc mes_tdoc = Settings.messagePage;
		
		// get a handle to the database
		Database db = WebRequest.getDatabase(res);
		// With no database handle the request ends here without any page from this method.
		if (db == null) return;

		// start the transaction
		Transaction tr = new Transaction(db);
		
		try {
			
			// begin the transaction
			tr.begin();

			// get the XLink
			XLink xl = DatabaseQuery.getXLinkById(db, xlink_id);
			// A missing XLink is reported as already deleted, and the transaction is aborted
			// before returning.
			if (xl == null) {
				
				XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res, "text/html"));
				tmpl.addObject("title", "Comment already deleted");
				tmpl.addObject("status", "not-found");
				tmpl.addObject("message", "This comment has already been deleted please reload or refresh the original page.");
				tmpl.addObject("link", "javascript:window.close()");
				tmpl.addObject("linkLabel", "Close");
				tmpl.addObject("time", Long.valueOf(new Date().getTime()));
				tmpl.resolve(mes_tdoc);
				
				tr.abort();
				return;
			}

			// The containing URI is found from the XLink id alone; it feeds the permission checks,
			// the XLinkChanges object, document index removal and the form's template loader.
			URI uri = URIRule.getContainingURI(db, null, null, xlink_id);
			// get permissions from customizable
			Permissions perm = CustomFactory.getPermissions();
			
			if (archive || unarchive) { // archiving or unarchiving
				
				// Whatever causes the check to fail, this page always shows the contributor
				// message.
				if (!PermissionManager.check(req, res, db, perm, new ArchiveXLinkCheck(uri, xl))) {
					
					XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res, "text/html"));
					tmpl.addObject("title", "Access Denied");
					tmpl.addObject("status", "access-denied");
					tmpl.addObject("message", "Contributors can only archive comments that they have submitted.");
					tmpl.addObject("link", "javascript:window.close()");
					tmpl.addObject("linkLabel", "Close");
					tmpl.addObject("time", Long.valueOf(new Date().getTime()));
					tmpl.resolve(mes_tdoc);
					
					tr.abort();
					return;
				}
				// Changes are collected here and only processed after the transaction has
				// committed.
				XLinkChanges xl_change = CustomFactory.getXLinkChanges(uri, req);
				Member ed = null;
	      String username = perm.getUsername();
	      // An anonymous user leaves the editor null, so modifiedBy is left unchanged when
	      // archiving.
	      if (username != null) ed = DatabaseQuery.getMemberByUsername(db, username);
	      
				if (archive) {
					// The thread root is read before archiveXLink runs, so it reflects the XLink's
					// state before archiving; non-task XLinks get null.
					XLink taskRoot = XLinkRule.isTask(xl)? XLinkRule.getThreadRoot(xl) : null; // get the task's root early
					XLinkRule.archiveXLink(xl);
					if (ed != null) xl.setModifiedBy(ed);
		    	xl.setModifiedDate(new Date());
          // The archived state is committed and a new transaction is started, so the index calls
          // and the later commit(true) still run inside a transaction.
          tr.commitAndStart();

          PSRequester psreq = new PSRequester("Archiving comment " + xl.getId());
          Collection<Group> groups = XLinkRule.getGroups(xl);
          // index the task root if it's different from the XLink, otherwise remove the XLink from the index
          if (taskRoot != null && taskRoot != xl) {
            // A task whose root is another XLink causes the root to be reindexed; in every other
            // case the archived XLink itself is removed from the index.
            IndexMaster.getInstance().indexUrgent(db, taskRoot, XLinkRule.getGroups(taskRoot).iterator(), psreq);
          } else {
            IndexMaster.getInstance().deleteUrgent(db, xl, groups.iterator(), psreq);
          }
				
					// did the xlink have a document content role?
					if ("archive-Documentation-Release".equals(xl.getContentRole())
					|| "archive-Documentation-Version".equals(xl.getContentRole())) {
						
						// The roles are tested after archiving, so they carry the "archive-"
						// prefix here, while the unarchive branch tests the same roles without it.
						IndexMaster.getInstance().delete(db, uri, xl.getId(), groups.iterator(), psreq);
					}
					
					xl_change.addXLinkChange(xl, "archived");
				} else if (unarchive) {
					
          // When unarchiveXLink returns false nothing is reindexed or recorded, but the code still
          // commits and shows the success page.
          if (XLinkRule.unarchiveXLink(xl)) {
            
            xl.setModifiedDate(new Date());
            tr.commitAndStart();

            Collection<Group> groups = XLinkRule.getGroups(xl);
            PSRequester psreq = new PSRequester("Unarchiving comment " + xl.getId());
            IndexMaster.getInstance().indexUrgent(db, xl, groups.iterator(), psreq);
            // does the xlink have a document content role?
            if ("Documentation-Release".equals(xl.getContentRole()) || "Documentation-Version".equals(xl.getContentRole())) {
              IndexMaster.getInstance().indexUrgent(db, uri, xl.getId(), groups.iterator(), psreq);
            }
      
            xl_change.addXLinkChange(xl, "unarchived");
          }
				}
				
				tr.commit(true);
				
				// Processing runs after commit(true). A non-success status renders an error page,
				// calls xl_change.rollback on the database, commits again, and returns before the
				// success page.
				xl_change.process(db);
				
				if (xl_change.getStatus() != XLinkChanges.ChangeStatus.SUCCESS) {
					LOGGER.warn("XLinkChanges Status: {} Message: {}", xl_change.getStatus(), xl_change.getStatusMessage());
					
					XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res, "text/html"));
					tmpl.addObject("title", "An error occurred");
					tmpl.addObject("status", "error");
					tmpl.addObject("message", xl_change.getStatusMessage());
					tmpl.resolve(mes_tdoc);
					
					xl_change.rollback(db);
					tr.commit();
					return;
				}
				
				// The "success-reload" status is used for both archive and unarchive; only the
				// title differs.
				XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res, "text/html"));
				if (unarchive) tmpl.addObject("title", "Comment Unarchived");
				else           tmpl.addObject("title", "Comment Archived");
				tmpl.addObject("status", "success-reload");
				tmpl.addObject("link", "javascript:window.close()");
				tmpl.addObject("linkLabel", "Close");
				tmpl.addObject("time", Long.valueOf(new Date().getTime()));
				tmpl.resolve(mes_tdoc);
				
			} else { // editing
			  
			  // A null role passes. A role starting with "Documentation" passes only if it is
			  // Release, Version or Note; any other such role throws, and the generic catch turns
			  // that into a 500.
			  if (xl.getContentRole() != null && xl.getContentRole().startsWith("Documentation")
			     && !xl.getContentRole().equals("Documentation-Release")
			     && !xl.getContentRole().equals("Documentation-Version")
			     && !xl.getContentRole().equals("Documentation-Note")) {
          
			    throw new DatabaseException("Document changes can't be edited");
          
        } else if (!PermissionManager.check(req, res, db, perm, new EditXLinkCheck(uri, xl))) { // check permissions
          // On denial the transaction is aborted. This method writes no page itself; the response
          // is handed to the check.
          tr.abort();
          return;
        }
	
				// The groups named by the permissions' add groups supply both the group choices
				// and the assignable contributors.
				Collection<Group> grpc = GroupRule.getGroupsByNames(db, perm.getAddGroups());
				
				// the XLink holds the thread status unless a later reply in the thread has a status
				boolean isThreadStatus = true;
        // isThreadStatus is false when the last status holder in the thread has a higher id than
        // this XLink, or when this XLink has no status. The last holder is the final reply with a
        // status, or the root if no reply has one. Example: the root has id 10 and a status, and
        // reply 15 has a status. Editing 10 gives false because 15 > 10; editing 15 gives true.
        XLink thread_root = XLinkRule.getThreadRoot(xl);
        Collection<XLink> replies = DatabaseQuery.getRepliesByStatusNotNull(db, thread_root);
        XLink lastone = thread_root.getStatus() != null ? thread_root : null;
        for (XLink reply : replies) {
          lastone = reply;
        }
        if (lastone != null && (lastone.getId() > xl.getId() || xl.getStatus() == null)) {
          isThreadStatus = false;
        }
				XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res, db, uri));
				tmpl.addObject("XLink", xl, "Member | AssignedTo | Contents | GroupsForXLink/Group", false);
				// This variant of the check takes no response, and its result only controls the
				// edit flag and whether email addresses are exposed.
				boolean canEdit = PermissionManager.check(req, db, perm, new EditXLinkCheck(uri, xl));
				if (canEdit && xl.getMember() != null) tmpl.addObject("memberemail", xl.getMember().getEmail());
				if (canEdit && xl.getAuthorEmail() != null) tmpl.addObject("authoremail", xl.getAuthorEmail());
				tmpl.addObject("addGroups", grpc.iterator());
				tmpl.addObject("permissions", perm);
				tmpl.addObject("assignMembers", MemberRule.getContributorsForGroups(db, grpc).iterator());

        tmpl.addObject("editXLink", Boolean.valueOf(canEdit));
				// An XLink counts as a reply when it has at least one reply-to entry.
				tmpl.addObject("isreply", Boolean.valueOf(xl.getReplyTos().hasNext()));
				tmpl.addObject("isthreadstatus", Boolean.valueOf(isThreadStatus));
				tmpl.addObject("threadRole", XLinkRule.getThreadRoot(xl).getContentRole());
				tmpl.addObject("external", Boolean.valueOf(URIRule.isExternal(uri)));
				
				tmpl.resolve(tdoc);
				
			} // end if-else archive

      // commit changes
      tr.commit();
		
    } catch (StartTransactionException ex) {
      
      // No abort is issued here; the request attributes are set the same way as in the generic
      // catch.
      req.setAttribute("javax.servlet.error.request_uri", req.getRequestURI());
      req.setAttribute("javax.servlet.error.servlet_name", getServletConfig().getServletName());
      req.setAttribute("javax.servlet.error.exception", ex);
      res.sendError(javax.servlet.http.HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed to start transaction: " + ex.getMessage());

    } catch (Exception ex) {

      // roll back the changes
    	tr.abort();
      req.setAttribute("javax.servlet.error.request_uri", req.getRequestURI());
      req.setAttribute("javax.servlet.error.servlet_name", getServletConfig().getServletName());
      req.setAttribute("javax.servlet.error.exception", ex);
      res.sendError(javax.servlet.http.HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Unknown error: " + ex.getMessage());

    } finally {

      // close the database
      db.close();
      // db cannot be null here, because a null handle returned before the try.
      db = null;
    }

	}

	public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		
		// set the character encoding
		if (!"2.2".equals(GlobalSettings.get("servletApi")) && req.getCharacterEncoding() == null) req.setCharacterEncoding("UTF-8");

		// The encoding is already set, so the same check in doGet does nothing.
		doGet(req, res);
		
	}

	public String getServletInfo() {
		
		return "Displays a form for editing an XLink.";
	}

}
