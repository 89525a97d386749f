package com.obvavik.flint;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForURI;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.base.document.DocumentContentResolver;
import com.obvavik.base.document.URIException;
import com.obvavik.base.rule.XLinkRule;

import java.io.File;
import java.io.InputStream;

import org.obvavik.flint.IndexException;
import org.obvavik.flint.api.Content;
import org.obvavik.flint.api.ContentType;
import org.obvavik.flint.content.DeleteRule;

/**
 * An index content for URLs.
 * 
 * <p>If no release ID is specified, the index should only index the document with the latest release.
 */
public final class URLContent implements Content {

  /**
   * The ID of the URL.
   */
  private final Long _id;
  
  /**
   * The version to index.
   */
  private final Long _releaseID;
  
  /**
   * The ID of the group.
   */
  private final Long _groupID;
  
  /**
   * Variables used to cache the results of data resolution.
   */
  private boolean resolved = false; // True if the variables below were resolved
  /**
   * Set to true only by the delete factory or by resolve.
   */
  private boolean deleted = false;
  private InputStream contentStream = null;
  private String workflowAsXML = null;

  /**
   * Create an index content based on the URL ID and the Release ID.
   * 
   * @param id         The ID of the URL to index.
   * @param groupid    The ID of the group.
   * @param releaseID  The version of the document to index. May be <code>null</code>.
   */
  public URLContent(Long id, Long groupid, Long releaseID) {
    this._id = id;
    this._groupID = groupid;
    this._releaseID = releaseID;
  }
  
  /**
   * Returns an index content that will result in a delete operation.
   * 
   * @param id         The ID of the URL to index.
   * @param releaseID  The version of the document to index. May be <code>null</code>.
   * 
   * @return A Index content ready to delete.
   */
  public static URLContent deleteURLContent(Long id, Long releaseID) {
    // The group ID stays null and the content is marked deleted before any lookup.
    return new URLContent(id, releaseID);
  }

  /** If the resurce no longer exists */
  private URLContent(Long id, Long releaseID) {
    this._id = id;
    this._releaseID = releaseID;
    this.deleted = true;
    this._groupID = null;
  }
  
  // ------------------------------------------------------------------------

  @Override
  public ContentType getContentType() {
    return PSContentType.URL;
  }
  
  @Override
  public File getFile() throws IndexException {
    return null;
  }
  
  /**
   * @return the workflow as XML.
   * 
   * @throws IndexException if the workflow details cannot be accessed
   */
  public String getWorkflowXML() throws IndexException {
    // Every accessor resolves lazily, and the first call opens the database.
    if (!this.resolved) resolve();
    return workflowAsXML;
  }

  @Override
  public String getContentID() {
    return this._id.toString();
  }

  @Override
  public InputStream getSource() throws IndexException {
    if (!this.resolved) resolve();
    if (isDeleted()) return null;
    return contentStream;
  }

  @Override
  public String getMediaType() throws IndexException {
    if (!this.resolved) resolve();
    return "application/vnd.obvavik.url+xml";
  }

  @Override
  public boolean isDeleted() throws IndexException {
    if (!this.resolved) resolve();
    return this.deleted;
  }  
  
  @Override
  public DeleteRule getDeleteRule() {
    // Reads deleted without resolving, so content from the public constructor counts as not
    // deleted unless resolve has already run. A release ID always gives the single-release rule.
    if (this._releaseID != null)
      return DeleteRules.newDeleteSingleURLReleaseQuery(this._id, this._releaseID);
    else if (this.deleted) 
      return DeleteRules.newDeleteAllURLReleasesQuery(this._id);
    else
      return DeleteRules.newDocumentDeleteRule(this._id);
  }
  
  /**
   * @return The ID of this resource.
   */
  @Override
  public String toString() {
    return this._id.toString(); 
  }

  // ----------------------------------------------------------------------------------------------
  
  
  private void resolve() throws IndexException {
    // Runs at most once. Because resolved is set in the finally block, a failed resolution is not
    // retried, and later calls see the defaults: not deleted, no stream, no workflow.
    if (this.resolved) return;
    try {
      Database db = Database.open();
      Transaction tr = null;
      try{
        tr = new Transaction(db);
        tr.begin();
        URI uri = DatabaseQuery.getURIById(db, this._id);
        GroupForURI gfu = DatabaseQuery.getGroupForURI(db, this._groupID, this._id);
        // Document deleted?
        if (!this.deleted) {
          // Counts as deleted when the URI is archived, the group mapping is missing or archived,
          // or the requested release is missing or archived.
          this.deleted = uri.isArchived() || gfu == null || gfu.isArchived();
          if (!this.deleted && this._releaseID != null) {
            XLink release = DatabaseQuery.getXLinkById(db, this._releaseID);
            this.deleted = release == null || XLinkRule.isArchived(release);
          }
        }
        if (!this.deleted) {
          // Load the content of the document 
          Group group = DatabaseQuery.getGroupById(db, this._groupID);
          
          // Load the URI content of that document
          DocumentContentResolver resolver = new DocumentContentResolver(this._id, group.getName());
          // Content is loaded as PSML with document info, for the given release.
          resolver.setDocumentInfo(true);
          resolver.setPSMLFormat(true);
          resolver.setReleaseId(this._releaseID);
          contentStream = resolver.getContent(db);
          // Load and cache the workflow info 
          workflowAsXML = IndexUtils.getWorkflowXML(db, uri, group.getName(), this._releaseID);
        }
        tr.commit();
      } finally {
        if (tr != null) tr.abort();
        db.close();
        db = null;
      }
    } catch (URIException ex) {
      throw new IndexException("Failed to resolve content because of a URI error: "+ ex.getMessage(), ex);
    } catch (DatabaseException ex) {
      throw new IndexException("Failed to resolve content because of a Database error: "+ ex.getMessage(), ex);
    } finally {
      this.resolved = true;
    }
  }
  
}
