package com.obvavik;

import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.base.customizable.Permissions;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Locator;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.base.permission.DeleteXLinkCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.rule.CustomFactory;
import com.obvavik.base.rule.LocatorRule;
import com.obvavik.base.rule.SiteXTemplateLoader;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.web.WebRequest;
import com.obvavik.base.web.XTemplate;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet that deletes a comment XLink after a permission check and shows a closing message page.
 */
@PublicAPI
public final class DeleteXLink extends HttpServlet {

   private static final long serialVersionUID = -5785827974652003803L;

// doPost method ---------------------------------------------------------------------

   @Override
   public void doPost (HttpServletRequest req, HttpServletResponse res)
                                                            throws ServletException, IOException {

      if (!"2.2".equals(GlobalSettings.get("servletApi"))) {
         if (req.getCharacterEncoding() == null) {
            req.setCharacterEncoding("UTF-8"); // Step 1 of 3: Request
         }
      }

      // Step 1: create the database object ------------
      Database db = WebRequest.getDatabase(res);
      if (db == null) return;

      // Declare a transactional database object
      Transaction tr = new Transaction(db);

      try {
         // Step 2: Begin a transaction.
         tr.begin();

         // ------ Database code goes here ---------------------------------------------
         // Get request parameters
         Long xlink_id = Long.parseLong(req.getParameter("xl"));
         // A missing or non-numeric "xl" parameter throws NumberFormatException, which is reported
         // through WebRequest.sendError.
         XLink xl = DatabaseQuery.getXLinkById(db, xlink_id);

         // A comment that no longer exists is treated as already deleted. The page asks for a
         // reload rather than reporting an error, so a repeated submit is harmless.
         if (xl == null) {
            res.setContentType("text/html");
            XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res));
            tmpl.addObject("title", "Comment already deleted");
            tmpl.addObject("status", "success-reload");
            tmpl.addObject("message", "This comment has already been deleted " +
                                      "please reload or refresh the original page.");
            tmpl.addObject("link", "javascript:window.close()");
            tmpl.addObject("linkLabel", "Close");
            tmpl.resolve(Settings.messagePage);
            tr.abort();
            return;
         }

         Locator loc = LocatorRule.getLocatorByXLink(db, xl);
         // A null locator would raise an exception that ends in the general handler below.
         URI uri = loc.getURI();

         // Step 1: create and check permissions ----------------------------------
         Permissions perm = CustomFactory.getPermissions();
         
         if (!PermissionManager.check(req, res, db, perm, new DeleteXLinkCheck(uri, xl))) {
            //Abort Transaction
            tr.abort();
            return;
         }

         // A content role containing "pdf-" anywhere is deleted without the locator. All other
         // comments are deleted together with their locator.
         if (xl.getContentRole() != null &&  xl.getContentRole().indexOf("pdf-") != -1) {
            XLinkRule.deleteXLink(db, xl);
         } else {
            XLinkRule.deleteXLink(db, xl, loc);
         }
         // -- End of Database code ------------------------------------------------

         // Step 3: commit the transaction.
         tr.commit();

         // If all goes well then show a success message
         res.setContentType("text/html");
         XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res));
         tmpl.addObject("title", "Comment Deleted");
         tmpl.addObject("status", "success");
         tmpl.addObject("link", "javascript:window.close()");
         tmpl.addObject("linkLabel", "Close");
         tmpl.resolve(Settings.messagePage);
         return;

         // Exception handling ---------------------------------------------------------

      } catch (StartTransactionException ex) {
         // Send exception details using standard error-handling ......................
         // Note about StartTransactionException:
         // There is no point trying to abort the transaction if it wasn't
         // started successfully.
         WebRequest.sendError(req, res, ex, getServletConfig());
         return;

      } catch (Exception ex) {
         // Abort transaction and send exception details using standard error-handling ...
         tr.abort();
         WebRequest.sendError(req, res, ex, getServletConfig());
         return;

      } finally {
         // This runs on every path, including the early returns.
         db.close(); // Finally: return this database object back into the pool
         db = null;
      }
   }

   // --------------------------------------------------------------------------------

   @Override
   public String getServletInfo() {
      return "Deletes a comment.";
   }

}
