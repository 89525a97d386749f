/*
 * Supplies one comment or task, looked up by XLink ID, as indexable XML content, loading it from
 * the database lazily the first time the source, media type or deleted flag is asked for.
 * resolve() runs at most once, inside a transaction. It decides whether the item counts as
 * deleted: missing, archived, outside the group, or not a task when read as a task. It then
 * records the ID the delete rule should target and serialises any live item to UTF-8 XML bytes.
 * getDeleteRule reads deleteID without resolving, so it receives null unless one of the resolving
 * getters ran first.
 */
package com.obvavik.flint;

import com.obvavik.content.xml.DiscussionXMLPrinter;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Discussion;
import com.obvavik.db.model.Group;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.XLink;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.content.xml.CommentXMLPrinter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.obvavik.flint.IndexException;
import org.obvavik.flint.api.Content;
import org.obvavik.flint.api.ContentType;
import org.obvavik.flint.content.DeleteRule;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class XLinkContent implements Content {

  private static final Logger LOGGER = LoggerFactory.getLogger(XLinkContent.class);

  private final Long _id;
  
  private final boolean _asTask;
  
  /**
   * Set by resolve: for tasks the thread root's ID, for comments the XLink's own ID, and _id
   * whenever the XLink was not found.
   */
  private Long deleteID = null;
  
  /**
   * Set in a finally block, so a failed resolution is never retried and content stays null, which
   * makes getSource throw.
   */
  private boolean resolved = false;
  
  private boolean deleted = false;
  
  private String _mediatype = null;
  
  private Long _groupID = null;
  
  /**
   * Filled from the XML writer even for deleted items; it stays null only when resolve hit a
   * database or I/O error.
   */
  private byte[] content = null;
  
// Constructors ----------------------------------------------------------------------------------

  public XLinkContent(Long id, Long groupID, boolean asTask) {
    this._id = id;
    this._asTask = asTask;
    this._groupID = groupID;
  }

  /**
   * Builds an instance whose deleted flag is preset. resolve still opens the database to compute
   * deleteID and the media type, but skips the archive, group and task checks and writes no XML.
   */
  public static XLinkContent deleteXLinkContent(Long id, boolean asTask) {
    return new XLinkContent(id, asTask);
  }

  private XLinkContent(Long id, boolean asTask) {
    this._id = id;
    this._asTask = asTask;
    this.deleted = true;
    this._groupID = null;
  }
  
  // content type ----------------------------------------------------------------------------------

  @Override
  public ContentType getContentType() {
    return PSContentType.COMMENT;
  }

  // id --------------------------------------------------------------------------------------------

  @Override
  public String getContentID() {
    return this._id.toString();
  }

  // source ----------------------------------------------------------------------------------------

  @Override
  public InputStream getSource() throws IndexException {
    if (!this.resolved) {
      this.resolve();
    }
    // Deleted content has no source; content that failed to resolve cannot be read.
    if (isDeleted()) return null;
    if (this.content == null) throw new IndexException("Failed to resolve content of XLink " + this._id, null);
    return new ByteArrayInputStream(this.content);
  }
  
  // file ------------------------------------------------------------------------------------------

  @Override
  public File getFile() throws IndexException {
    return null;
  }

  // media type ------------------------------------------------------------------------------------

  @Override
  public String getMediaType() {
    if (!this.resolved) {
      this.resolve();
    }
    return this._mediatype;
  }

  // is deleted ------------------------------------------------------------------------------------

  @Override
  public boolean isDeleted() {
    if (!this.resolved) {
      this.resolve();
    }
    return this.deleted;
  }

  // delete rule -----------------------------------------------------------------------------------

  @Override
  public DeleteRule getDeleteRule() {
    // deleteID is assigned only inside resolve, so this must follow a call to getSource,
    // getMediaType or isDeleted to target a specific item.
    return this._asTask? DeleteRules.newTaskDeleteRule(this.deleteID) : DeleteRules.newCommentDeleteRule(this.deleteID);
  }
  
  // resolve ---------------------------------------------------------------------------------------

  private void resolve() {
    if (this.resolved) return;
    try {
      Database db = Database.open();
      Transaction tr = null;
      try {
        tr = new Transaction(db);
        tr.begin();
        
        XLink xl = DatabaseQuery.getXLinkById(db, this._id);
        // For tasks, the archive and group checks below apply to the thread root rather than to
        // the linked XLink itself.
        XLink taskRoot = (xl != null && this._asTask)? XLinkRule.getThreadRoot(xl) : null;
        
        // Guarded so that an instance created through deleteXLinkContent keeps its preset flag
        // instead of being recomputed.
        if (!this.deleted) {
          this.deleted = xl == null || XLinkRule.isArchived(taskRoot != null? taskRoot : xl);
        }

        if (!this.deleted) {
          Group group = DatabaseQuery.getGroupById(db, this._groupID);
          this.deleted = !XLinkRule.belongsToGroup(taskRoot != null? taskRoot : xl, group);
        }
        
        XMLWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
        if (this._asTask) {
          this._mediatype = "application/vnd.obvavik.task+xml";
          // An XLink that exists and is in the group but is not a task is still treated as deleted
          // when read as a task.
          if (!this.deleted && !XLinkRule.isTask(xl)) {
            this.deleted = true;
          }
          
          // Example: if the XLink is missing, taskRoot is null and deleteID falls back to _id;
          // otherwise the whole task thread is deleted under its root's ID.
          this.deleteID = taskRoot == null? this._id : taskRoot.getId();
          if (!this.deleted) {
            Discussion task = new Discussion(taskRoot, null);
            task.loadAllComments(db, 1000);
            DiscussionXMLPrinter.toXML(task, "task", xml, db, null, true, true, true, null);
          }
        } else {
          this.deleteID = xl == null? this._id : xl.getId();
          this._mediatype = "application/vnd.obvavik.comment+xml";
          if (!this.deleted) {
            CommentXMLPrinter.toXML(xl, xml, db, null, null, true, true, true, true, null);
          }
        }
        
        this.content = xml.toString().getBytes(StandardCharsets.UTF_8);
        tr.commit();
      } finally {
        // Runs on every exit, so an exception before commit still ends the transaction before the
        // database is closed.
        if (tr != null) {
          tr.abort();
        }
        db.close();
        db = null;
      }
    } catch (DatabaseException ex) {
      LOGGER.warn("Failed to resolve content", ex);
    } catch (IOException ex) {
      LOGGER.warn("Failed to resolve content", ex);
    } finally {
      // Marks resolution as done on success and on failure alike; the logged exceptions are not
      // rethrown.
      this.resolved = true;
    }
  }

}
