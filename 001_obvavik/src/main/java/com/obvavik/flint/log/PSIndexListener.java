/*
 * Turns the indexer's job and batch callbacks into XLoggable events for the logging base class.
 * Each callback wraps its job or batch in an IndexEvent tagged START, INDEX, COMPLETE or FAIL.
 * START opens a log entry, and COMPLETE and FAIL close it, all grouped under a ticket: the batch
 * ID, else the requester ID. A batch's index string is split on "/" into group ID, group name and
 * title segments. endBatch also uses that split to decide whether to save the group's catalog.
 * Task jobs log neither start nor completion here, but their failures are still logged.
 */
package com.obvavik.flint.log;

import com.obvavik.flint.GroupIndex;
import com.obvavik.flint.IndexMaster;
import com.obvavik.flint.IndexUtils;
import com.obvavik.flint.PSContentType;
import com.obvavik.flint.PSRequester;
import com.obvavik.common.util.ISO8601;
import com.obvavik.common.xml.XMLUtils;
import com.obvavik.base.logback.XLoggable;
import com.obvavik.base.logback.XLoggerAdaptor;

import java.io.IOException;

import javax.xml.transform.TransformerException;

import org.obvavik.flint.IndexBatch;
import org.obvavik.flint.IndexException;
import org.obvavik.flint.IndexJob;
import org.obvavik.flint.api.ContentType;
import org.obvavik.flint.api.IndexListener;
import org.obvavik.flint.catalog.Catalogs;

/**
 * A listener for all index events.
 *
 * <p>Listens to all index events and passes them to the logging infrastructure.
 */
public final class PSIndexListener extends XLoggerAdaptor implements IndexListener {

  /**
   * INDEX marks events inside a job, such as warnings and errors, that neither open nor close a
   * log entry.
   */
  private enum EventType {
    START, INDEX, COMPLETE, FAIL
  }

// Constructors ----------------------------------------------------------------------------------

  public PSIndexListener() throws IOException {
    super("Index");
  }

// IndexListener methods ---------------------------------------------------------------------------

  @Override
  public void warn(IndexJob job, String msg) {
    warn(new IndexEvent(EventType.INDEX, job, msg));
  }

  @Override
  public void error(IndexJob job, String msg, Throwable throwable) {
    // When an IndexException wraps a TransformerException, the inner transform error is logged in
    // its place; every other throwable is logged as given.
    if (throwable instanceof IndexException && throwable.getCause() != null && throwable.getCause() instanceof TransformerException) {
      error(new IndexEvent(EventType.INDEX, job, msg), throwable.getCause());
    } else {
      error(new IndexEvent(EventType.INDEX, job, msg), throwable);
    }
  }

  @Override
  public void endJob(IndexJob job) {
    if (job.wasSuccessful()) {
      // Tasks are managed independently
      if (job.getContentType() != PSContentType.TASK) {
        info(new IndexEvent(EventType.COMPLETE, job));
      }
    } else {
      // Failures are logged for every content type, including tasks.
      error(new IndexEvent(EventType.FAIL, job));
    }

  }

  @Override
  public void startJob(IndexJob job) {
    // Tasks are managed independently
    if (job.getContentType() != PSContentType.TASK) {
      info(new IndexEvent(EventType.START, job));
    }
  }

  @Override
  public void startBatch(IndexBatch batch) {
    info(new IndexEvent(EventType.START, batch));
  }

  @Override
  public void endBatch(IndexBatch batch) {
    info(new IndexEvent(EventType.COMPLETE, batch));
    // A batch without an index string gets only the COMPLETE event, with no catalog save.
    if (batch.getIndex() == null) return;

    // Save the catalog (but only if the batch indexed the server or a group)
    String[] parts = batch.getIndex().split("/");
    // Example: for "42/Sales/Indexing group documents", parts[2] matches in full and the catalog
    // of group 42 is saved. A non-numeric first segment would throw NumberFormatException.
    if (parts.length > 2 && parts[2].matches("^Indexing (server|group).*?")) {
      Catalogs.save(IndexMaster.getInstance().getCatalog(Long.valueOf(Long.parseLong(parts[0]))));
    }
  }

  /**
   * Returns a batch's first index segment when the batch has an index, null for a batch without
   * one, and otherwise the job's index ID. The job's index ID requires that index to be a
   * GroupIndex, or the cast throws.
   */
  private static String toGroupID(IndexJob job, IndexBatch batch) {
    if (batch != null && batch.getIndex() != null) return batch.getIndex().split("/")[0];
    if (batch != null) return null;
    if (job != null) return ((GroupIndex)job.getIndex()).getIndexID();
    return null;
  }

  /**
   * Each constructor sets exactly one of job and batch, and the other stays null; toString,
   * toXMLLog and the getters branch on which one is present.
   */
  private static final class IndexEvent implements XLoggable {

    private final EventType _type;

    private final IndexJob _job;

    private final IndexBatch _batch;

    private final String _message;

    public IndexEvent(EventType type, IndexBatch batch) {
      this._type = type;
      this._job = null;
      this._batch = batch;
      this._message = null;
    }

    public IndexEvent(EventType type, IndexJob job) {
      this._type = type;
      this._job = job;
      this._batch = null;
      this._message = null;
    }

    public IndexEvent(EventType type, IndexJob job, String message) {
      this._type = type;
      this._job = job;
      this._batch = null;
      this._message = message;
    }

    @Override
    public String toString() {
      StringBuilder out = new StringBuilder();
      // Example text: "[FAIL] Requester=r1 Index=7/Docs Content=123/document", or, for a batch,
      // "[START] Batch=b9 Index=... Documents=... Duration=...".
      out.append("[").append(this._type.toString()).append(']');
      if (this._message != null)
        out.append(" - ").append(this._message);
      if (this._job != null) {
        out.append(" Requester=").append(this._job.getRequester().getRequesterID());
        out.append(" Index=").append(this._job.getIndex().getIndexID());
        // Casting to PSRequester assumes every job's requester is one; any other requester type
        // throws ClassCastException.
        out.append('/').append(((PSRequester)this._job.getRequester()).groupName());
        out.append(" Content=").append(getContentID(this._job));
        out.append('/').append(this._job.getContentType().toString());
      } else if (this._batch != null) {
        out.append(" Batch=").append(this._batch.getID());
        if (this._batch.getIndex() != null) {
          out.append(" Index=").append(this._batch.getIndex());
        }
        out.append(" Documents=").append(this._batch.getTotalDocuments());
        out.append(" Duration=").append(this._batch.getTotalDuration());
      }
      return out.toString();
    }

    @Override
    public void toXMLLog(Appendable xml) throws IOException {
      // Writes a job element whose attributes come from the job or the batch; a message becomes
      // escaped text content, otherwise the element is self-closing.
      xml.append("<job");
      xml.append(" type=\"").append(this._type.toString()).append('"');
      if (this._job != null) {
        attribute(xml, "process", this._job.getRequester().getRequesterID());
        if (this._job.getBatch() != null) {
          attribute(xml, "batch", this._job.getBatch().getID());
        }
        attribute(xml, "index", this._job.getIndex().getIndexID());
        attribute(xml, "contenttype", this._job.getContentType().toString());
        attribute(xml, "contentid", getContentID(this._job));
      } else if (this._batch != null) {
        attribute(xml, "batch", this._batch.getID());
        // Creation and start times are both formatted, so a batch logged here must have both set.
        attribute(xml, "created", ISO8601.DATETIME.format(this._batch.getCreation().getTime()));
        attribute(xml, "started", ISO8601.DATETIME.format(this._batch.getStart().getTime()));
        attribute(xml, "computing", String.valueOf(this._batch.getComputingDuration()));
        attribute(xml, "indexing", String.valueOf(this._batch.getIndexingDuration()));
        attribute(xml, "documents", String.valueOf(this._batch.getTotalDocuments()));
        attribute(xml, "total", String.valueOf(this._batch.getTotalDuration()));
      }

      if (this._message != null) {
        xml.append('>').append(XMLUtils.escapeText(this._message)).append("</job>");
      } else {
        xml.append(" />");
      }
    }

    @Override
    public Long getGroupID() {
      String id = toGroupID(this._job, this._batch);
      // The ID segment is parsed as a Long, so a non-numeric first segment throws
      // NumberFormatException.
      return id != null ? Long.valueOf(id) : null;
    }

    @Override
    public String getGroup() {
      // indexOf greater than zero requires a slash that is not the first character before the
      // group name segment is taken.
      if (this._batch != null && this._batch.getIndex() != null && this._batch.getIndex().indexOf('/') > 0) {
        String[] parts = this._batch.getIndex().split("/");
        if (parts.length > 1) {
          return parts[1];
        }
      }
      return this._job != null ? ((PSRequester) this._job.getRequester()).groupName() : null;
    }

    @Override
    public String getTicket() {
      // All events of a batch, and of any job inside a batch, share the batch ID as their ticket,
      // so they land in one log entry.
      if (this._batch != null)
        return this._batch.getID();
      if (this._job.getBatch() != null)
        return this._job.getBatch().getID();
      return this._job.getRequester().getRequesterID();
    }

    @Override
    public String getUser() {
      return null;
    }

    @Override
    public String getTitle() {
      if (this._batch != null) {
        // The third segment is the title, for example "Indexing group documents"; batches with
        // fewer segments fall back to "Batch Indexing".
        if (this._batch.getIndex() != null && this._batch.getIndex().indexOf('/') > 0) {
          String[] parts = this._batch.getIndex().split("/");
          if (parts.length > 2) {
            return parts[2];
          }
        }
        return "Batch Indexing";
      }
      return ((PSRequester) this._job.getRequester()).process();
    }

    @Override
    public XLoggable.TYPE getType() {
      // Jobs belonging to a batch neither start nor end a log entry
      if (this._job != null && this._job.isBatch()) return null;
      // Maps START to a log start and COMPLETE or FAIL to a log end; INDEX events return null.
      return this._type == EventType.START ? XLoggable.TYPE.START :
             this._type == EventType.COMPLETE || this._type == EventType.FAIL ? XLoggable.TYPE.END : null;
    }

    private static void attribute(Appendable xml, String name, String value) throws IOException {
      // The leading space separates this attribute from the previous one, and the value is escaped
      // before it is quoted.
      xml.append(' ');
      xml.append(name).append('=').append('"');
      xml.append(XMLUtils.escapeAttValue(value));
      xml.append('"');
    }
    
    /**
     * For URL, FOLDER and DOCUMENT jobs it returns the first URI ID parsed from the content ID.
     * Otherwise, or when that parse gives null, it tries the comment ID, and it falls back to the
     * raw content ID.
     */
    private static String getContentID(IndexJob job) {
      ContentType ctype = job.getContentType();
      if (ctype == PSContentType.URL || ctype == PSContentType.FOLDER || ctype == PSContentType.DOCUMENT) {
        Long[] ids = IndexUtils.getURIContentIDs(job.getContentID());
        if (ids != null) return String.valueOf(ids[0]);
      }
      Long id = IndexUtils.getCommentContentID(job.getContentID());
      return id == null? job.getContentID() : String.valueOf(id);
    }
  }

}
