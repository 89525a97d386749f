package com.obvavik.flint;

import com.obvavik.base.GroupProperties;
import com.obvavik.common.properties.TemplateConstants;
import com.obvavik.common.xml.XMLUtils;
import com.obvavik.base.rule.URIFetcher;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.base.document.DocumentContentResolver;
import com.obvavik.base.document.URIException;
import com.obvavik.base.rule.InternalURIFetcher;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.rule.XLinkRule;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.obvavik.flint.IndexException;
import org.obvavik.flint.api.Content;
import org.obvavik.flint.api.ContentType;
import org.obvavik.flint.content.DeleteRule;

/**
 * The content of a ObvaVik document to index.
 */
public final class DocumentContent implements Content {

  /** The ID of the URI for this document */
  private final Long _id;

  /** The ID of the source group in the Database */
  private final Long _groupID;

  /** The ID of the specific release to index. */
  private final Long _releaseID;

  /** The media type */
  private String mediatype = null;

  /** The workflow in XML form */
  private String workflowAsXML = null;

  /** The document as PSML. This is only used when content type is not PSML or Standard XML */
  private String uriAsPSML = null;

  /** A  flag indicating whether the document has been resolved */
  private boolean resolved = false;

  /** A  flag indicating whether the document has been deleted */
  private boolean deleted = false;

  /** The content stream */
  private InputStream contentStream = null;

  /** The file containing the original binary content (only used for binary content) */
  private File contentFile = null;

  /**
   * Content to index. The group ID is used to look up the group, to check membership and to name
   * the group for resolvers.
   */
  public DocumentContent(Long id, Long groupid, Long releaseID) {
    this._id = id;
    this._groupID = groupid;
    this._releaseID = releaseID;
  }

  /**
   * For a document that is to be deleted.
   *
   * @param id The ID of the document to delete.
   * @param releaseID The ID of the release (can be <code>null</code>)
   *
   * @return an empty content
   */
  public static DocumentContent deleteDocumentContent(Long id, Long releaseID) {
    return new DocumentContent(id, releaseID);
  }

  /**
   * @param id The ID of the document to delete.
   * @param releaseID Used to check if the revision is managed or not.
   */
  private DocumentContent(Long id, Long releaseID) {
    // Delete content starts out deleted, so resolveDeleted returns at once and no content or media
    // type is loaded.
    this._id = id;
    this._releaseID = releaseID;
    this.deleted = true;
    this._groupID = null;
  }

  /**
   * @return A <i>string</i> based on the URI id of the document.
   */
  @Override
  public String getContentID() {
    return this._id.toString();
  }

  /**
   * @return the document content type
   */
  @Override
  public ContentType getContentType() {
    return PSContentType.DOCUMENT;
  }

  @Override
  public InputStream getSource() throws IndexException {
    if (!this.resolved) {
      resolve();
    }
    // Deleted content never exposes a stream, even if one was loaded.
    if (isDeleted()) return null;
    return this.contentStream;
  }

  /**
   * @return the document mediatype
   */
  @Override
  public String getMediaType() throws IndexException {
    if (!this.resolved) {
      resolve();
    }
    return this.mediatype;
  }

  @Override
  public File getFile() throws IndexException {
    if (!this.resolved) {
      resolve();
    }
    if (isDeleted()) return null;
    return this.contentFile;
  }

  /**
   * @see Content#isDeleted()
   *
   * Tests to see if the resource is to be deleted.
   */
  @Override
  public boolean isDeleted() throws IndexException {
    if (!this.resolved) {
      resolve();
    }
    return this.deleted;
  }

  /**
   * Create a new delete rule.
   *
   * @return the delete rule
   */
  public DeleteRule getDeleteRule() {
    // A release ID takes precedence: only that release is deleted, even when the document itself
    // is marked deleted.
    if (this._releaseID != null) {
      return DeleteRules.newDeleteSingleDocumentReleaseQuery(this._id, this._releaseID);
    } else if (this.deleted){
      // Deleted document without a release ID: all its releases are removed.
      return DeleteRules.newDeleteAllDocumentReleasesQuery(this._id);
    } else {
      return DeleteRules.newDocumentDeleteRule(this._id);
    }
  }

  /**
   * @return XML string representation of the workflow associated to that document.
   * @throws IndexException If the content could not be resolved
   */
  public String getWorkflowXML() throws IndexException {
    if (!this.resolved) {
      resolve();
    }
    return this.workflowAsXML;
  }

  /**
   * @return the PSML version of the URI, can be null
   */
  public String getURIAsPSML() {
    return this.uriAsPSML;
  }

  @Override
  public String toString() {
    return this._id.toString();
  }

// private methods =================================================================================

  /**
   * Resolve the document and metadata.
   * @throws IndexException  If the content could not be resolved for any reason.
   */
  private void resolve() throws IndexException {
    if (this.resolved) return;
    try {
      Database db = Database.open();
      Transaction tr = null;
      try {
        // Get the resource from the database
        tr = new Transaction(db);
        tr.begin();

        // Get the URI for this content
        URI uri = DatabaseQuery.getURIById(db, this._id);
        Group group = DatabaseQuery.getGroupById(db, this._groupID);
        resolveDeleted(uri, group, db);
        if (!this.deleted) {

          this.mediatype = uri.getType();
          // A "standard-" behavior overrides the stored media type.
          boolean standardFormat = uri.getBehavior() != null && uri.getBehavior().startsWith("standard-");
          if (standardFormat) {
            mediatype = "application/vnd.obvavik.document.standard+xml";
          }
          long size = -1;
          boolean isPSML = URIRule.isPSML(uri);

          // Neither PSML nor standard: keep a PSML copy for section and document output. Fetch the
          // binary file for internal URIs that are not folders.
          if (!isPSML && !standardFormat) {
            // We need the PSML version for providing get section/document
            DocumentContentResolver psmlResolver = new DocumentContentResolver(_id, group.getName());
            psmlResolver.setPSMLFormat(true);
            psmlResolver.setDocumentInfo(true);
            psmlResolver.setReleaseId(_releaseID);
            StringWriter psml = new StringWriter();
            IOUtils.copy(psmlResolver.getContent(db), psml, StandardCharsets.UTF_8);
            uriAsPSML = XMLUtils.removeXMLDeclaration(new StringBuffer(psml.toString())).toString();
            if (uri != null && !URIRule.isExternal(uri) && !Constants.FOLDER_PSTYPE.equals(uri.getType())) {
              // get internal file content (if binary)
              URIFetcher fetcher = new InternalURIFetcher(URIRule.getURIString(uri), null);
              fetcher.getDocument();
              this.contentFile = fetcher.getFile();
              size = fetcher.getContentLength();
            }
          }
          DocumentContentResolver resolver = null;

          // Text content is loaded only when no binary file was fetched.
          if (this.contentFile == null) {

            // Only get the text content if there is no binary file
            resolver = new DocumentContentResolver(this._id, group.getName());
            resolver.setReleaseId(this._releaseID);
            resolver.setDocumentInfo(true);
            resolver.setFragmentInfo(true);
            // To extract XRefs and full path to points for nested sections
            resolver.setReverseXRefs(true);
            resolver.setUnresolvedXRefs(true);
            contentStream = resolver.getContent(db);
          }
          this.workflowAsXML = IndexUtils.getWorkflowXML(db, uri, group.getName(), _releaseID);
          // Size is known only when a file was fetched (size is 0 or more). It is written only
          // when it differs from the stored value.
          if (!isPSML && !standardFormat && size >= 0) {
            if (uri.getSize() == null || uri.getSize().longValue() != size) {
              // finally we should store size of contentFile in the DB if it's different
              uri.setSize(size);
            }
          }
        }
        // Committing here also saves any size change made above.
        tr.commit();
      } catch (URIException ex) {
        // The transaction is aborted before the URIException is passed on.
        if (tr != null) tr.abort();
        throw ex;
      } finally {
        // The database is closed on every path, including failures.
        db.close();
        db = null;
      }

    } catch (IOException ex) {
      throw new IndexException("Failed to resolve content because of a IO error: "+ex.getMessage(), ex);
    } catch (DatabaseException ex) {
      throw new IndexException("Failed to resolve content because of a Database error: "+ex.getMessage(), ex);
    } catch (Exception ex) {
      throw new IndexException("Failed to resolve content: "+ex.getMessage(), ex);
    } finally {
      // Set even when resolution fails, so a failed resolve is not retried. Later getters return
      // whatever was set before the failure.
      this.resolved = true;
    }
  }

  /**
   * Tests whether this URI is 'valid'.
   * <p>If not, the content is marked as deleted.
   *
   * @param uri   The uri for the document
   * @param group The group for the document
   * @param db    The database
   *
   * @throws IOException If thrown by URI Group methods
   */
  private void resolveDeleted(URI uri, Group group, Database db ) throws DatabaseException, IOException {
    // Has already been marked as deleted before
    if (this.deleted) return;

    // Test if the URI belongs to the group
    // If the group is dynamic and the file becomes outside the group a removal shall also be actioned.
    this.deleted = (uri == null || group == null || !URIRule.belongsToGroup(db, this._id, group.getName()));
    if (this.deleted) return;

    // Test for the default group
    Group def_group = URIRule.getDefaultGroupForURI(uri);

    // Test for the group archive directory - all documents in the archive are deleted
    if (def_group != null) {
      String ps = TemplateConstants.get("sitePrefix");
      // Example: prefix "/ps" and group "team-docs" give "/ps/team/docs/archive/". Hyphens in the
      // group name become path levels.
      if (uri.getPath().startsWith(ps+"/"+def_group.getName().replace('-', '/')+"/archive/")) {
        this.deleted = true;
      } else {
        Properties props = GroupProperties.get(db, def_group);
        String ignoreFolders = (String) props.get("indexIgnoreFolders");
        List<String> indexIgnoreFolders = null;
        if (ignoreFolders != null) {
          // The separator is a comma with an optional space. For example, "drafts, tmp,old" gives
          // "drafts", "tmp" and "old".
          indexIgnoreFolders = Arrays.asList(ignoreFolders.split(", ?"));
        } else {
          indexIgnoreFolders = new ArrayList<String>();
        }
        for (String folder : indexIgnoreFolders) {
          // Only paths inside the listed folder (trailing slash) are matched, not sibling names
          // that start the same way.
          if (uri.getPath().startsWith(ps+"/"+def_group.getName().replace('-', '/')+"/"+folder+"/")) {
            this.deleted = true;
            break;
          }
        }
      }
    }
    if (this.deleted)
      return;

    // Test for an deleted archived XLink release
    if (this._releaseID != null) {
      // The release ID is looked up as an XLink. A missing or archived release marks the content
      // deleted.
      XLink release = DatabaseQuery.getXLinkById(db, this._releaseID);
      this.deleted = (release == null || XLinkRule.isArchived(release));
    }
  }
}
