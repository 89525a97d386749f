/*
 * Serves the stored content of one URI record, identified by the "uri" request parameter. A
 * transaction loads the record and checks view permission. An external URI has its address written
 * back as text/url. Otherwise a fetcher is obtained, the transaction is committed and the database
 * is closed before any bytes are streamed. Preview mode keeps the fetched content type; other
 * requests are forced to download as an attachment. Unsuccessful fetch statuses render an error
 * template, and exceptions go through WebRequest.sendError.
 */
package com.obvavik;

import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.customizable.Permissions;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.rule.CustomFactory;
import com.obvavik.base.rule.SiteXTemplateLoader;
import com.obvavik.base.rule.URIFetcher;
import com.obvavik.base.rule.URIFetcherStatus;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.web.WebRequest;
import com.obvavik.base.web.XTemplate;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.URI;
import com.obvavik.db.util.URIs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Downloads a file for editing.
 */

@Deprecated
public final class Download extends HttpServlet {

  /**
   * File serialID.
   */
  private static final long serialVersionUID = -5687377755147408546L;

  /**
   * The size of the download buffer.
   */
  private static final int BUFFER_SIZE = 2048;

  private static final Logger LOGGER = LoggerFactory.getLogger(Download.class);

  @Override
  public void init(ServletConfig sc) throws ServletException {
    super.init(sc);
  }

  @Override
  public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {

    // Set the character encoding for the request
    // not available in servlet API 2.2
    if (!"2.2".equals(GlobalSettings.get("servletApi"))) {
      // Only fills in an encoding the container has not already determined, and it must run before
      // the first getParameter call to affect how parameters are decoded.
      if (req.getCharacterEncoding() == null) {
        req.setCharacterEncoding("UTF-8");
      }
    }

    Long uri_id = Long.parseLong(req.getParameter("uri"));
    // Only a case-insensitive "true" enables preview; an absent or other value means a forced
    // download.
    boolean preview = "true".equalsIgnoreCase(req.getParameter("preview"));

    Database db = WebRequest.getDatabase(res);
    if (db == null) return;
    URIFetcher uri_fetch = null;
    String download_filename = null;
    // Created before the try so that both catch blocks and the not-found branch can abort it.
    Transaction tr = new Transaction(db);
    try {
      tr.begin();
      // load the URI
      URI uri = DatabaseQuery.getURIById(db, uri_id);
      if (uri == null) {
        res.setContentType("text/html");
        try {
          XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res));
          tmpl.addObject("title", "URI Not Found");
          tmpl.addObject("status", "not-found");
          tmpl.addObject("message", "URI id "+uri_id+" could not be found on this web server");
          tmpl.resolve();
        } finally {
          // Aborts in a finally block so the transaction still ends if rendering the template
          // throws.
          tr.abort();
        }
        return;
      }
      Permissions perm = CustomFactory.getPermissions();
      // The check receives the response, and nothing further is written here when it fails.
      if (!PermissionManager.check(req, res, db, perm, new ViewURICheck(uri))) {
        // do not print anything
        tr.abort();
        return;
      }
      String[] filename = URIRule.getFilename(uri);
      download_filename = filename[0] + filename[1];

      // Check if we have an external URI
      if (URIs.isExternal(uri)) {
        // External URIs are not fetched; the body is just the URI string encoded as US-ASCII.
        res.setContentType("text/url");
        OutputStream outs = res.getOutputStream();
        outs.write(URIs.getURIString(uri).getBytes(StandardCharsets.US_ASCII));
        tr.commit();
        // No exception? all is good!
        return;
      }
      // Get the fetcher on the URI
      uri_fetch = URIRule.getURIFetcher(req, res, uri);
      // Committing here and closing the database in the finally block below means the connection
      // is released before the possibly long copy of the document.
      tr.commit();
    } catch (StartTransactionException ex) {
      WebRequest.sendError(req, res, ex, getServletConfig());
      return;
    } catch (Exception ex) {
      tr.abort();
      WebRequest.sendError(req, res, ex, getServletConfig());
      return;
    } finally {
      // Runs on every exit from the try above, including the early returns for not-found, denied
      // and external URIs.
      db.close(); /* make sure to close the database connection */
      db = null;
    }

    // OK, now download the file...
    try {
      // fetch the document and get the stream and content-type
      uri_fetch.getDocument();
      if (uri_fetch.getStatus() == URIFetcherStatus.SUCCESS) {
        if (preview) {
          res.setContentType(uri_fetch.getContentType());
        } else {
          // if not preview then force downloading
          res.setContentType("application/octet-stream");
          // The file name is the concatenation of both parts returned by URIRule.getFilename and
          // is inserted between quotes as is.
          res.setHeader("Content-Disposition", "attachment; filename=\""+download_filename+"\"");
        }
        // copy the document to the response
        InputStream ins = uri_fetch.getContent();
        ServletOutputStream outs = res.getOutputStream();
        try {
          byte[] buff = new byte[BUFFER_SIZE];
          boolean reading = true;
          while (reading) {
            // Reads up to 2048 bytes at a time, and only -1 ends the loop. For example, a 5000
            // byte document is copied as 2048, 2048 and 904 bytes, then the read returns -1.
            int i = ins.read(buff, 0, BUFFER_SIZE);
            if (i > 0) outs.write(buff, 0, i);
            if (i == -1) reading = false;
          }
        } finally {
          // Closes the input even if writing to the client fails; the servlet output stream is
          // left to the container.
          ins.close();
        }
      } else if (uri_fetch.getStatus() != URIFetcherStatus.RESPONSE_RETURNED) {
        LOGGER.warn("URIFetcher Status: {} Message: {}", uri_fetch.getStatus(), uri_fetch.getStatusMessage());
        // Only NOT_FOUND changes the HTTP status; any other failure renders the same page with the
        // default status.
        if (uri_fetch.getStatus() == URIFetcherStatus.NOT_FOUND)
          res.setStatus(HttpServletResponse.SC_NOT_FOUND);
        res.setContentType("text/html");
        XTemplate tmpl = new XTemplate(new SiteXTemplateLoader(req, res));
        tmpl.addObject("title", "Resource Not Available");
        tmpl.addObject("status", "not-found");
        tmpl.addObject("message", uri_fetch.getStatusMessage());
        tmpl.resolve();
      }
    } catch (Exception ex) {
      // Unset the content disposition
      res.setHeader("Content-Disposition", "");
      WebRequest.sendError(req, res, ex, getServletConfig());
      return;
    } finally {
      try {
        // The fetcher is closed whether streaming succeeded or threw, and a failure while closing
        // is reported through the same error path.
        if (uri_fetch != null) uri_fetch.close();
      } catch (Exception ex) {
        // Unset the content disposition
        res.setHeader("Content-Disposition", "");
        WebRequest.sendError(req, res, ex, getServletConfig());
      } finally {
        uri_fetch = null;
      }
    }
  }

  @Override
  public String getServletInfo() {
    return "Downloads a file for editing.";
  }

}
