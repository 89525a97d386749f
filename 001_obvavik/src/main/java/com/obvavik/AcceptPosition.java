package com.obvavik;

import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.TemplateConstants;
import com.obvavik.base.customizable.Permissions;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Locator;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.base.permission.ModerateXLinksCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.rule.CustomFactory;
import com.obvavik.base.rule.LocatorRule;
import com.obvavik.base.rule.SiteXTemplateLoader;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.web.WebRequest;
import com.obvavik.base.web.WebTransaction;
import com.obvavik.base.web.XTemplate;

import java.io.IOException;
import java.util.Iterator;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Servlet that checks a comment XLink can be accepted, records the accept request in an
 * "AcceptXLink" web transaction, then forwards or redirects to the page showing it.
 */
@PublicAPI(layout=PublicAPI.Support.DEPRECATED, ant=PublicAPI.Support.DEPRECATED)
public final class AcceptPosition extends HttpServlet {

   private static final long serialVersionUID = -4629851706138892003L;

   // init method -------------------------------------------------------------------------

   @Override
   public void init (ServletConfig config) throws ServletException {
      super.init(config);
   }

   // doGet method ------------------------------------------------------------------------

   @Override
   public void doGet (HttpServletRequest req, HttpServletResponse res)
                                                            throws ServletException, IOException {

      // The encoding is only forced when the "servletApi" setting is not "2.2". It must be set
      // before any parameter is read, because the servlet API ignores setCharacterEncoding once
      // parameters have been parsed.
      if (!"2.2".equals(GlobalSettings.get("servletApi"))) {
         if (req.getCharacterEncoding() == null) {
            req.setCharacterEncoding("UTF-8"); // Step 1 of 3: Request
         }
      }

      // Get the server preferences
      String siteformat = GlobalSettings.get("siteFormat");

      // Initialise variables
      Long reply_to_id = null;
      String grp_name = null;
      boolean general_discussion = false;

      // Get request parameters and create web transaction
      Long xlink_id = null;

      HttpSession session = req.getSession(true);
      WebTransaction wtr = new WebTransaction(session, "AcceptXLink", true);

      // Step 1: create the database object and set the response type ------------
      res.setContentType("text/html");
      Database db = WebRequest.getDatabase(res);
      // If no database is available, nothing more is done.
      if (db == null) return;

      // Declare a transactional database object
      Transaction tr = new Transaction(db);

      try {
         // Step 2: Begin a transaction.
         tr.begin();

         xlink_id = Long.valueOf(req.getParameter("xl"));

         // ------ Database code goes here ---------------------------------------------
         XLink xl = DatabaseQuery.getXLinkById(db, xlink_id);
         if (xl == null) throw new DatabaseException("XLinkId not found: " + xlink_id);

         // Only the last reply-to is kept. reply_to_id stays null when there are none, which
         // selects a different redirect below.
         Iterator<XLink> repxl = xl.getReplyTos();
         while (repxl.hasNext()) {
            reply_to_id = repxl.next().getId();
         }

         Group grp = XLinkRule.getMainGroup(xl);
         if (grp == null)
            throw new DatabaseException("Main Group not found for XLinkId: " + xlink_id);

         grp_name = grp.getName();

         XLink thread_root = XLinkRule.getThreadRoot(xl);
         Locator loc = LocatorRule.getLocatorByXLink(db, xl);
         URI uri = URIRule.getURIByLocator(db, loc);

         // Step 1: create and check permissions ----------------------------------
         Permissions perm = CustomFactory.getPermissions();
         
         // A failed permission check returns before commit and before any forward or redirect. The
         // finally block still closes the database.
         if (!PermissionManager.check(req, res, db, perm, new ModerateXLinksCheck(uri, xl))) {
            //Abort Transaction
            tr.abort();
            return;
         }

         // A discussion is "general" when the URI path contains this folder name anywhere.
         if (uri.getPath().indexOf("/com.obvavik.general/") != -1) {
            general_discussion = true;
         }

         // An already accepted comment gets a message page, and nothing is added to the web
         // transaction.
         if (xl.getAccepted()) {
            XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res));
            tmpl.addObject("title", "Comment Already Accepted");
            tmpl.addObject("status", "error");
            tmpl.addObject("message", "This comment has already been accepted. Click on View to see it in context.");
            tmpl.addObject("link", TemplateConstants.get("servletPrefix") +
                                  "/com.obvavik.GoToPage?xl=" + xl.getId());
            tmpl.addObject("linkLabel", "View");
            tmpl.resolve(Settings.messagePage);
            tr.abort();
            return;
         }

         wtr.add("XLinkId", xlink_id);

         // This is a reference comparison, so the branch is taken only when getThreadRoot returned
         // a different object from xl. Replies record their thread root, and roots record their
         // group or locator.
         if (xl != thread_root) {
            wtr.add("replyToId", thread_root.getId());
         } else {
            if (general_discussion) {
               wtr.add("groupId", grp.getId());
            } else {
               wtr.add("locatorId", loc.getId());
            }
         }

         // Forwarding keeps request attributes, so GoToPage can read the thread root id from here.
         req.setAttribute("com.obvavik.xlinkid", thread_root.getId());
         // -- End of Database code ------------------------------------------------

         // Step 3: commit the transaction.
         tr.commit();

      } catch (StartTransactionException ex) {
         // Send exception details using standard error-handling ......................
         // Note about StartTransactionException:
         // There is no point trying to abort the transaction if it wasn't
         // started successfully.
         WebRequest.sendError(req, res, ex, getServletConfig());
         return;

      } catch (DatabaseException ex) {
         // Abort transaction and send exception details using standard error-handling ...
         tr.abort();
         WebRequest.sendError(req, res, ex, getServletConfig());
         return;

      } catch (Exception ex) {
         // Abort transaction and send exception details using standard error-handling ...
         tr.abort();
         WebRequest.sendError(req, res, ex, getServletConfig());
         return;

      } finally {
         // This runs on every path, including early returns inside the try.
         db.close(); // Finally: return this database object back into the pool
         db = null;
      }

      // Redirect to the page in question ---------------------------------------

      // Default redirect if the server is set to not use preset site formats
      if ("none".equals(siteformat) || "simple".equals(siteformat)) {
         // With these site formats the request is always forwarded, whatever the thread.
         req.getRequestDispatcher("/servlet/com.obvavik.GoToPage").forward(req, res);
         return;
      }

      // Replies with a known group go to the thread view, for example
      // "/fullpage/<group>/comment/thread?xlink.id=42".
      if (reply_to_id != null && grp_name != null) {
         res.sendRedirect(TemplateConstants.get("sitePrefix") +
               "/fullpage/" + grp_name + "/comment/thread?xlink.id=" + reply_to_id);

      // Special handling for discussions from /com.obvavik.general
      } else if (general_discussion && grp_name != null) {
         res.sendRedirect(TemplateConstants.get("sitePrefix") +
                          "/fullpage/" + grp_name + "/comment/list");

      // Default behaviour when a reply is to the main article XLink
      } else {
         req.getRequestDispatcher("/servlet/com.obvavik.GoToPage").forward(req, res);
      }

   }

   // --------------------------------------------------------------------------------

   @Override
   public String getServletInfo() {
      return "Starts web transaction and redirects to URI for accepting an XLink.";
   }

}
