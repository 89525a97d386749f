package com.obvavik.flint;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.URI;
import com.obvavik.base.web.XTemplate;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;

import org.weborganic.flint.IndexException;
import org.weborganic.flint.api.Content;
import org.weborganic.flint.api.ContentTranslator;

/**
 * A translator used to index ObvaVik content.
 * 
 * <p>The translator closes the input stream of the content before translating it from the database.
 */
public final class PSContentTranslator implements ContentTranslator {

  /**
   * Only DocumentContent and FolderContent are translated; any other content yields null. The XML
   * comes from the database, not from the content's stream.
   */
  @Override
  public Reader translate(Content content) throws IndexException {
    // close input stream as soon as possible
    try {
      // The stream is never read, so it is closed at once. A failure to close is ignored.
      content.getSource().close();
    } catch (IOException e) {
      // don't care
    }
    // get the uri
    Long uriid = null;
    if (content instanceof DocumentContent)
      uriid = ((DocumentContent)content).getContentID().getUriID();
    else if (content instanceof FolderContent) 
      uriid = ((FolderContent)content).getContentID().getUriID();
    if (uriid == null) return null;
    // The database
    Database db;
    try {
      db = Database.open();
      // The current transaction
      Transaction tr = null;
      try {
        tr = new Transaction(db);
        tr.begin();
        // Get the URI info
        URI uri = DatabaseQuery.getURIById(db, uriid);
        // Build the XML
        StringWriter writer = new StringWriter();
        XTemplate template = new XTemplate(new PrintWriter(writer), null);
        template.addObject("uri", uri, "Host | XLink");
        template.resolve();
        tr.commit();
        // Return the reader
        return new StringReader(writer.toString());
      } finally {
        // Runs on every exit path, so the database is closed even when the query or template
        // throws.
        if (tr != null) tr.abort();
        db.close();
        db = null;
      }
    } catch (DatabaseException ex) {
      // Database and I/O failures are both wrapped in an IndexException naming the content.
      throw new IndexException("Failed to translate content "+content.toString()+": "+ex.getMessage(), ex);
    } catch (IOException ex) {
      throw new IndexException("Failed to translate content "+content.toString()+": "+ex.getMessage(), ex);
    }
  }

}
