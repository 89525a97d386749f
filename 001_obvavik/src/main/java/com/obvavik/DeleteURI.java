/*
 * Handles a POST that deletes one stored URI, either a single document or a whole folder, along
 * with its file on disk, its search-index entries and its database record. The uri parameter is
 * looked up and checked with DeleteURICheck inside one transaction. A folder goes through the
 * recursive deleteDirectory, which walks the disk tree depth first and hands each entry to
 * deleteFile. A single document is removed from the index directly and then passed to deleteFile
 * with no batch. The success page is rendered only after commit, and any failure aborts and sends
 * a 500.
 */
package com.obvavik;

import com.obvavik.flint.BatchIndexJob;
import com.obvavik.flint.IndexMaster;
import com.obvavik.flint.PSRequester;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.base.customizable.Permissions;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.URI;
import com.obvavik.base.permission.DeleteURICheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.rule.CustomFactory;
import com.obvavik.base.rule.SiteXTemplateLoader;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.web.WebRequest;
import com.obvavik.base.web.XTemplate;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@PublicAPI(layout=PublicAPI.Support.DEPRECATED, ant=PublicAPI.Support.DEPRECATED)
public final class DeleteURI extends HttpServlet {

   private static final long serialVersionUID = 126559815601788584L;

   // doPost method ---------------------------------------------------------------------

   @Override
   public void doPost (HttpServletRequest req, HttpServletResponse res)
                                                              throws ServletException, IOException {

      if (!"2.2".equals(GlobalSettings.get("servletApi"))) {
         if (req.getCharacterEncoding() == null) {
            req.setCharacterEncoding("UTF-8"); // Step 1 of 3: Request
         }
      }

      // Step 1: create WebRequest object ----------------------------------------
      WebRequest wreq = new WebRequest(req, res);
      Database db = wreq.getDatabase();
      // With no database the method returns before the try, so the finally block that closes db is
      // never reached.
      if (db == null) return;

      Transaction tr = new Transaction(db);
      try {
         // Step 2: Begin a transaction.
         tr.begin();

         // ------ Database code goes here ---------------------------------------------
         Long uri_id = Long.parseLong(req.getParameter("uri"));
         // A missing or non-numeric uri parameter makes Long.parseLong throw NumberFormatException
         // on the line above, which ends in the generic catch as a 500 "Unexpected error".
         URI uri = DatabaseQuery.getURIById(db, uri_id);

         if (uri == null)
            throw new DatabaseException("URIId not found: " + uri_id);

         // Step 1: create and check permissions ----------------------------------
         Permissions perm = CustomFactory.getPermissions();
         if (!PermissionManager.check(req, res, db, perm, new DeleteURICheck(uri))) {
            //Abort Transaction
            tr.abort();
            return;
         }

         // These values are read before anything is deleted, because deleteDirectory needs scheme,
         // host and port to look up each child URI.
         boolean isfolder = "folder".equals(uri.getType());
         String uri_scheme = uri.getScheme();
         String uri_host = uri.getHost().getName();
         Integer uri_port = uri.getPort();
         String uri_path = uri.getPath();

         File f = new File(URIRule.getRealPath(Settings.getContextPath(), uri_path));
         BatchIndexJob batch;

         // Delete folder
         if (isfolder) {
      
            batch = new BatchIndexJob("Deleting folder " + uri.getDecodedPath());
            String path = uri.getPath();
            // The folder's own path is the rootPath, and f is both rootDir and the starting dir,
            // so every child path is rebuilt relative to this folder.
            deleteDirectory(path, f, f, uri, db, uri_scheme, uri_host, uri_port, batch);

            // Remove any remaining URIs below the folder path
            if (! path.endsWith("/")) path = path + "/";
            // This query reaches database URIs under the folder that the disk walk did not, such
            // as those with no file. The trailing slash turns /docs/a into /docs/a/ as the
            // subpath.
            Collection<URI> uris = DatabaseQuery.getURIsBySchemeHostPortSubpathCol(db, uri_scheme, uri_host, uri_port, path);
            for (URI u : uris) {

               Collection<Group> grps = DatabaseQuery.getGroupsByURIIdCol(db, u.getId());
               // Groups are read and the index delete is queued while the URI row still exists;
               // the row is removed afterwards.
               batch.delete(db, u, grps.iterator());

               // Then delete the attached URI from the database
               URIRule.deleteURI(db, u);
            }

            batch.complete(db);

         // Delete file
         } else {
      

            // This deletion does not use a BatchIndexJob
            Collection<Group> grps = DatabaseQuery.getGroupsByURIIdCol(db, uri.getId());
            // The document is dropped from the index here with its own requester, so deleteFile
            // gets a null batch and queues no second index delete.
            IndexMaster.getInstance().delete(db, uri, grps.iterator(), new PSRequester("Deleting document " + uri.getDecodedPath()));
            deleteFile(f, uri, db, null);
         }
         // -- End of Database code ------------------------------------------------

         // Step 3: commit the transaction.
         tr.commit();

         // If all goes well then show a success message
         XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res));
         tmpl.addObject("title", isfolder ? "Folder deleted" : "Document Deleted");
         tmpl.addObject("status", "success-reload");
         tmpl.addObject("link", "javascript:window.close()");
         tmpl.addObject("linkLabel", "Close");
         tmpl.resolve(Settings.messagePage);
         return;

      } catch (StartTransactionException ex) {
         // Note about StartTransactionException:
         // There is no point trying to abort the transaction if it wasn't
         // started successfully.
         wreq.sendError(500, "Failed to start transaction: " + ex.getMessage());
         return;

      } catch (Exception ex) {
         // Abort transaction and send exception details using standard error-handling ...
         tr.abort();
         wreq.sendError(500, "Unexpected error: " + ex.getMessage());
         return;

      } finally {
         db.close(); // Finally: return this database object back into the pool
         db = null;
      }
   }

   // --------------------------------------------------------------------------------
   private void deleteDirectory(String rootPath, File rootDir, File dir, URI directoryURI, Database db, String scheme, String host, Integer port,
                                BatchIndexJob batch) throws Exception {

      // listFiles returns null when dir is not a directory or cannot be read; the loop guard then
      // goes straight to deleting dir itself.
      File[] all = dir.listFiles();
      for (int i = 0; all != null && i < all.length; i++) {

         String path = all[i].getAbsolutePath().replace(File.separatorChar, '/');
         // Maps a disk path back to a URI path. With rootPath /docs/a, rootDir /ctx/docs/a and
         // child /ctx/docs/a/b.txt, the part after the root's length is /b.txt, so the result is
         // /docs/a/b.txt.
         path = rootPath + path.substring(rootDir.getAbsolutePath().length());
         // thisURI is null when the entry has no database record, and deleteFile then only removes
         // it from disk.
         URI thisURI = DatabaseQuery.getURIBySchemeHostPortPath(db, scheme, host, port, path);

         if (all[i].exists() && all[i].isDirectory()) {
            // Children go first, since File.delete fails on a non-empty directory and deleteFile
            // would then throw.
            deleteDirectory(rootPath, rootDir, all[i], thisURI, db, scheme, host, port, batch);         // recursion
         } else {
            deleteFile(all[i], thisURI, db, batch);
         }
      }

      deleteFile(dir, directoryURI, db, batch);
   }

   /**
    * A file that no longer exists is not an error. One that exists but cannot be deleted throws
    * IOException before any database change for that URI, and that stops the whole request.
    */
   private void deleteFile(File f, URI uri, Database db, BatchIndexJob batch)
        throws IOException, DatabaseException {

      // Delete file from filesystem
      if (f != null && f.exists() && ! f.delete())
         throw new IOException("File could not be deleted: " + (uri == null? f.getName() : uri.getDecodedPath()));

      if (uri != null) {

         // With a BatchIndexJob, we update Flint with the delete of this URI
         if (batch != null) {
            Collection<Group> grps = DatabaseQuery.getGroupsByURIIdCol(db, uri.getId());
            batch.delete(db, uri, grps.iterator());
         }

         // Update last modified date for cross-references, then delete database entry for URI.
         URIRule.updateLastModifiedForXRefs(uri, new Date(), db);
         URIRule.deleteURI(db, uri);
      }
   }

   // --------------------------------------------------------------------------------
   @Override
   public String getServletInfo() {
      return "Deletes a URI";
   }

}
