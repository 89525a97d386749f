/*
 * Handles a GET that shows an administrator the details of one member. The member is looked up by
 * memberid or, failing that, by a username taken from the request or from the session's web
 * transaction. The permission check and the lookup run inside one transaction. The page is
 * rendered from the default template and the writer closed, and only then is the transaction
 * committed; errors abort it and send a 500.
 */
package com.obvavik;

import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.TemplateConstants;
import com.obvavik.base.customizable.Permissions;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Member;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.rule.CustomFactory;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.rule.SiteXTemplateLoader;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.web.WebRequest;
import com.obvavik.base.web.WebTransaction;
import com.obvavik.base.web.XTemplate;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

@PublicAPI(layout=PublicAPI.Support.DEPRECATED, ant=PublicAPI.Support.DEPRECATED)
public final class EditMemberDetails extends HttpServlet {

   private static final long serialVersionUID = 7132986081307544676L;

   // doGet method ------------------------------------------------------------------------

   @Override
   public void doGet (HttpServletRequest req, HttpServletResponse res)
                                                            throws ServletException, IOException {

      if (!"2.2".equals(GlobalSettings.get("servletApi"))) {
         if (req.getCharacterEncoding() == null) {
            req.setCharacterEncoding("UTF-8"); // Step 1 of 3: Request
         }
      }

      HttpSession session = req.getSession(true);
      // A WebTransaction named SpecifyMember is opened on the session for every request, even ones
      // later refused, and its redirect entry points back at this servlet.
      WebTransaction wtr = new WebTransaction(session, "SpecifyMember", false);
      wtr.add("redirect", TemplateConstants.get("servletPrefix") +
                          "/com.obvavik.EditMemberDetails");

      // Step 1: create WebRequest and check to see if there is a database available
      WebRequest wreq = new WebRequest(req, res);
      Database db = wreq.getDatabase();
      if (db == null) return;

      Transaction tr = new Transaction(db);
      try {
         // Step 2: Begin a transaction.
         tr.begin();

         Permissions perm = CustomFactory.getPermissions();
         
         // Only callers passing AdminSystemCheck go further; otherwise the transaction is aborted
         // and nothing more is written here.
         if (!PermissionManager.check(req, res, db, perm, new AdminSystemCheck())) {
            //Abort Transaction
            tr.abort();
            return;
         }

         // -1 marks an absent member id and selects the username path below. A given id is used
         // directly, even if no member has it.
         Long userid = wreq.getLongParameter("memberid", false, -1L);

         Member mem;

         if (userid != -1) {
            mem = DatabaseQuery.getMemberById(db, userid);
         } else {
            String username = req.getParameter("username");
            // A username in the request takes precedence over one kept in the web transaction.
            if (username == null) username = (String) wtr.get("username");
            mem = DatabaseQuery.getMemberByUsername (db, username);
         }

         /* ------ setContentType ---------------------------------------------------- */
         res.setContentType("text/html");
         PrintWriter out = res.getWriter();

         try {
            XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res));
            tmpl.addObject("mem", mem);

            // When no member matches, the template gets a null mem and none of the email, password
            // or admin entries, but status is still success.
            if (mem != null) {
               tmpl.addObject("memberemail", mem.getEmail());
               tmpl.addObject("blankPassword", SecurityUtils.checkBlankPassword(mem));

               tmpl.addObject("isadmin", MemberRule.isAdministrator(db, mem));
            }

            tmpl.addObject("status", "success");

            tmpl.resolve();

         } finally {
            // The writer is closed even if resolving fails; the exception then reaches the outer
            // catch, which aborts the transaction.
            out.close();
         }

         /* ------ End of Database code ---------------------------------------------- */

         // Step 3: commit the transaction.
         tr.commit();

      } catch (StartTransactionException ex) {
         // Note about StartTransactionException:
         // There is no point trying to abort the transaction if it wasn't
         // started successfully.
         wreq.sendError(500, "Failed to start transaction: " + ex.getMessage());
         return;

      } catch (Exception ex) {
         // Abort transaction and send exception details using standard error-handling ...
         tr.abort();
         wreq.sendError(500, "Unknown error: " + ex.getMessage());
         return;

      } finally {
         db.close(); // Finally: return this database object back into the pool
         db = null;
      }

   }

   // --------------------------------------------------------------------------------

   @Override
   public String getServletInfo() {
      return "Handles changing of a member's details.";
   }

}
