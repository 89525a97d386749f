/*
 * Runs as a background process that rewrites every standard-format document in place. process
 * opens its own database and calls resolveAll. For each URI ID, resolveAll calls resolve, which
 * fetches the document internally, resolves it with XMLContentResolver and overwrites the file on
 * disk. The total and current fields are shared with writeThreadElements, which reports progress,
 * so setTotalDocuments should be called before the thread starts. Failures on single documents are
 * logged as error statuses and do not stop the run.
 */
package com.obvavik.uri;

import com.obvavik.base.document.URIException;
import com.obvavik.base.document.XMLContentResolver;
import com.obvavik.base.rule.InternalURIFetcher;
import com.obvavik.base.rule.URIFetcher;
import com.obvavik.base.rule.URIFetcherStatus;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.thread.ProcessStage;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.GetCollectionException;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Thread that resolves all the PS Standard documents.
 * 
 * 
 */
public final class ResolveStandardThread extends ProcessThread {

  /**
   * Class logger
   */
  private final static Logger LOGGER = LoggerFactory.getLogger(ResolveStandardThread.class);

  /**
   * Total number of documents
   */
  private long total = 0;

  /**
   * Number of documents processed
   */
  private int current = 0;

  /**
   * Creates a new thread with a description of what the thread
   * is supposed to do.
   * 
   * @param username the email address of the member that initiated this thread
   */
  private ResolveStandardThread(String username) {
      // The username and a fixed description are passed to ProcessThread.
      super(username, "Resolving all PS standard documents", null);
  }

  public void setTotalDocuments(long total) {
    this.total = total;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.obvavik.base.thread.ProcessThread#process()
   */
  @Override
  public void process() {

    Database db = null;
    try {
      // The thread opens its own connection because it runs apart from the request that started
      // it.
      db = Database.open();
    } catch (OpenDatabaseException ex) {
      fail("Failed to open database: " + ex.getMessage());
      // If the database cannot be opened, the thread is still marked complete so that it ends.
      complete("");
      return;
    }

    Transaction tr = new Transaction(db);
    // This default result stands if resolveAll throws before returning.
    ConversionResult result = new ConversionResult(0, false, false);
    boolean withErrors = false;
    int total_docs = 0;
    try {
      result = resolveAll(db);
      // On cancellation it returns without committing, but the finally block still closes the
      // database and calls complete with total_docs, which is still 0 at that point.
      if (result.getAborted()) return;
      if (result.getErrors())
        withErrors = true;
      total_docs += result.getTotalDocuments();
      // The commit happens only after every URI has been attempted, including those that failed
      // individually.
      tr.commit();
    } catch (StartTransactionException e) {
      fail("Failed to start transaction");
      tr.abort();
    } catch (DatabaseException e) {
      fail("Failed to communicate with database: " + e.getMessage());
      tr.abort();
    } catch (Exception e) {
      fail("Failed unexpectedly: " + e.getMessage());
      tr.abort();
    } finally {
      // This runs on every path, including cancellation and any exception, so the connection is
      // always released.
      db.close();
      db = null;
      // With per-document errors, the count goes into the failure message and complete gets null.
      // Otherwise the count becomes the completion message.
      if (withErrors) {
        fail(total_docs + " document(s) resolved and there were some errors, see logs for more details. ");
        complete(null);
      } else
        complete(total_docs + " document(s) resolved. ");
    }
  }

  private ConversionResult resolveAll(Database db) throws QueryFailedException, GetCollectionException, DatabaseException {

    boolean withErrors = false;

    updateStatus(ProcessStage.Status.INPROGRESS, "Computing documents");
    Collection<Long> uris = DatabaseQuery.getURIsStandardFormat(db);
    updateStatus(ProcessStage.Status.INPROGRESS, "Found " + uris.size() + " documents to resolve");

    for (Long uid : uris) {
      // The counter is incremented before fetching, so it counts attempts: 10 URIs with 2 failures
      // still give current = 10.
      current++;
      URI uri = DatabaseQuery.getURIById(db, uid);
      updateStatus(ProcessStage.Status.INPROGRESS, "Resolving PS standard document " + uri.getDecodedPath() + " (URIID " + uri.getId() + ")");
      LOGGER.debug("Resolving PS standard document {} (URIID {})", uri.getDecodedPath(), uri.getId());
      try {
        // The URI's group name is needed by the resolver in resolve.
        Group group = URIRule.getGroupForURI(db, uri.getId());
        resolve(db, group, uri);
      } catch (Exception ex) {
        updateStatus(ProcessStage.Status.ERROR, "Unable to resolve PS standard document: " + ex.getMessage() + " (URIID " + uri.getId() + ")");
        withErrors = true;
        continue;
      }
      if (wasCancelled()) return new ConversionResult(this.current, withErrors, true);
    }

    // This catches a cancellation that happened during the last iteration, including one that
    // failed.
    if (wasCancelled()) return new ConversionResult(this.current, withErrors, true);
    return new ConversionResult(this.current, withErrors, false);
  }

  private void resolve(Database db, Group group, URI uri) throws URIException, FileNotFoundException, IOException {

    // Find XML file for this URI
    String uristring = URIRule.getURIString(uri);
    // The URL is parsed only to take its file part, which getRealPath maps to a path on disk under
    // the context path.
    URL url = new URL(uristring);
    String real_path = URIRule.getRealPath(Settings.getContextPath(), url.getFile());
    File file = new File(real_path);

    // Fetch original document
    URIFetcher fetcher = new InternalURIFetcher(uristring, null);
    // The document is fetched internally, and any status other than SUCCESS aborts this URI with a
    // URIException.
    fetcher.getDocument();
    if (fetcher.getStatus() != URIFetcherStatus.SUCCESS) throw new URIException("URI Fetcher error: " + fetcher.getStatus() + " - "
        + fetcher.getStatusMessage());

    // Resolve
    XMLContentResolver resolver = new XMLContentResolver(db, uri, fetcher, group.getName());
    // These four flags have the resolver include document info, fragment info, reverse xrefs and
    // unresolved xrefs in its output.
    resolver.setDocumentInfo(true);
    resolver.setFragmentInfo(true);
    resolver.setReverseXRefs(true);
    resolver.setUnresolvedXRefs(true);
    InputStream is = resolver.getContent();

    // Read result
    String standard = null;
    try {
      // The resolved content is read fully into memory before the output stream is opened, so the
      // original file is not truncated until the result is complete.
      standard = IOUtils.toString(is, StandardCharsets.UTF_8);
    } finally {
      // The input stream is closed even if reading fails.
      is.close();
    }

    // Overwrite original file
    OutputStream fout = new FileOutputStream(file);
    try {
      // The output is written as UTF-8, the same charset used to read it, and the stream is closed
      // in finally.
      IOUtils.write(standard, fout, StandardCharsets.UTF_8);
    } finally {
      fout.close();
    }

  }

  /*
   * (non-Javadoc)
   * 
   * @see com.obvavik.base.thread.ProcessThread#writeThreadElements(OutputPrinter)
   */
  @Override
  public void writeThreadElements(OutputPrinter out) {
    // The total is the count taken before the thread started, while current counts URIs attempted
    // so far, so the two can differ if the data changes in between.
    out.startObject("progress");
    out.field("total", this.total);
    out.field("current", this.current);
    out.endObject();
  }

  /**
   * Carries the attempted count, whether any document failed and whether the run was cancelled
   * from resolveAll back to process.
   */
  private class ConversionResult {
    private final int totalDocuments;
    private final boolean errors;
    private final boolean aborted;

    public ConversionResult(int total, boolean withErrors, boolean abort) {
      this.totalDocuments = total;
      this.errors = withErrors;
      this.aborted = abort;
    }

    public int getTotalDocuments() {
      return this.totalDocuments;
    }

    public boolean getErrors() {
      return this.errors;
    }

    public boolean getAborted() {
      return this.aborted;
    }
  }

  /**
   * Static constructor
   * 
   * @param username
   * @return the thread to resolve the documents
   */
  public static ResolveStandardThread newInstance(String username) {
    // The constructor is private, so threads are created only through this factory.
    return new ResolveStandardThread(username);
  }

}
