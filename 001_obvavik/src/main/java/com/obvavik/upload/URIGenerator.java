package com.obvavik.upload;

import com.obvavik.flint.IndexMaster;
import com.obvavik.flint.PSRequester;
import com.obvavik.xref.XRefException;
import com.obvavik.xref.XRefMediator;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.URI;
import com.obvavik.base.document.DocumentContentResolver;
import com.obvavik.base.document.URIException;
import com.obvavik.base.util.LabelUtils;
import com.obvavik.layout.core.UIResourceFinder;
import com.obvavik.base.rule.URIRule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates the URIs for uploaded documents.
 */
public final class URIGenerator {

  /**
   * Logger for this class.
   */
  private final static Logger LOGGER = LoggerFactory.getLogger(URIGenerator.class);

  private final UploadResult _result;

  private final String _scheme;

  private final String _host;

  private final Integer _port;

  private final String _encodedFolder;

  private final Long _groupID;

  /**
   * Document ID errors.
   */
  private final List<String> docIDErrors = new ArrayList<String>();

  /**
   * Document format errors.
   */
  private final List<String> formatErrors = new ArrayList<String>();

  /**
   * Document xrefs errors.
   */
  private final List<String> xrefsErrors = new ArrayList<String>();

  /**
   * <code>true</code> to put documents in the index.
   */
  private boolean _index = true;

  /**
   * The author of the XRefs creation; if set, XRefs will be created.
   */
  private Member _xrefsAuthor = null;

  /**
   * Creates a new URI generator for an upload.
   *
   * @param result         The upload result.
   * @param group          The ID of the group.
   * @param scheme         The scheme of the URIs.
   * @param host           The host of the URIs.
   * @param port           The port of the URIs.
   * @param encodedFolder  The folder in which the documents are uploaded.
   */
  public URIGenerator(UploadResult result, Long group, String scheme, String host, Integer port, String encodedFolder) {
    this._result = result;
    // The length of this folder is cut from the front of each decoded path to get the key used to
    // look up upload parameters, so it must match the start of those paths.
    this._encodedFolder = encodedFolder;
    this._host = host;
    this._port = port;
    this._scheme = scheme;
    this._groupID = group;
  }

  /**
   * @param index <code>true</code> to put documents in the index,
   *              <code>false</code> otherwise.
   */
  public void setIndex(boolean index) {
    // Indexing is on by default.
    this._index = index;
  }

  /**
   * Indicates that the XRefs will have to be created, using the
   * specified member as the author.
   *
   * @param author  The member.
   */
  public void enableCreateXRefs(Member author) {
    this._xrefsAuthor = author;
  }

  /**
   * The resolver for finding formats (i.e. behaviours)
   */
  private UIResourceFinder _formatFinder = null;

  /**
   * Sets the format resolver to validate document formats (i.e. behaviours).
   *
   * @param finder  The format resolver to use.
   */
  public void enableFormatValidation(UIResourceFinder finder) {
    this._formatFinder = finder;
  }

  /**
   * Creates the URIs for the uploaded documents.
   *
   * @param db  The database.
   * @param tr  The transaction.
   * @return The URIs created.
   */
  public Map<String, URI> generate(Database db, Transaction tr) throws DatabaseException {

    // Get main group
    Group mainGroup = DatabaseQuery.getGroupById(db, this._groupID);
    // The group is checked before any URI is created, so an unknown group creates nothing.
    if (mainGroup == null)
      throw new DatabaseException("Could not find group with ID "+ this._groupID);

    // Create the URIs for each file
    Map<String, URI> uris = URIRule.createURIsForSchemeHostPortFolderPathParams(db, tr, this._scheme, this._host,
        this._port, this._encodedFolder, this._result.getParameters());

    // Try to attach a Document ID to the created URIs and find errors
    for (URI uri : uris.values()) {

      // The document path on the server
      String filepath = uri.getDecodedPath().substring(_encodedFolder.length());
      // fn[1] is compared with ".xml", so the extension includes its dot.
      String[] fn = URIRule.getFilename(uri);

      // A Document ID was specified for this document
      String documentid = _result.getDocumentID(filepath);
      // A document ID is applied only when the URI has no date-time yet. Uniqueness is checked per
      // host before the ID is set.
      if (documentid != null && uri.getDateTime() == null) {
        // Verify we don't have a document with the same ID already
        URI otheruri = DatabaseQuery.getUriByHostDateTime(db, uri.getHost().getName(), documentid);
        if (otheruri == null) {
          // Set the Document ID for the document
          String error = URIRule.setDocumentID(uri, documentid);
          // Errors are collected rather than thrown, so the remaining URIs are still processed.
          if (error != null)
            docIDErrors.add("Could not set Document ID \""+ documentid +"\" for document "+uri.getDecodedPath()+": "+ error +".");
        } else {
          docIDErrors.add("Could not set Document ID \""+ documentid +"\" for document "+uri.getDecodedPath()+" because it is already attached to a document (with URI ID "+ otheruri.getId() +" and path "+ otheruri.getDecodedPath() +").");
        }
      }

      // Check the format definitions
      if (_formatFinder != null && ".xml".equals(fn[1])) {
        // Checks the behavior set
        String behaviorString = _result.getBehavior(filepath);
        // The format is the first '-'-separated token of the behavior; for example,
        // "psml-references-" gives "psml".
        String[] behavior = (behaviorString == null) ? null : Strings.split(behaviorString, '-');
        String format = (behavior != null && behavior.length > 0)? behavior[0] : null;
        // If a format was specified, it must have a layout directory
        if (format != null && _formatFinder.findLayoutDirectory(format) == null) {
          formatErrors.add("The file "+uri.getDecodedPath()+" does not have a recognised ObvaVik format");
        }
      }
      // Set the labels only when not already set
      if (LabelUtils.getLabels(uri).length == 0) {
        // Get labels for this document
        String[] labels = _result.getLabels(filepath);
        // Labels already on the URI are kept. Uploaded labels are only applied to unlabelled URIs.
        if (labels != null) {
          LabelUtils.setLabels(db, uri, labels);
        }
      }

      // Check the XRefs
      if (this._xrefsAuthor != null && (".xml".equals(fn[1]) || ".psml".equals(fn[1]))) {
        XRefMediator mediator = new XRefMediator(mainGroup, uri, this._xrefsAuthor, null,
                                                 uri.getDateCreated(), db);
        mediator.setCreateEdit(true);
        // All XRef errors are gathered for each document instead of stopping at the first one.
        mediator.setFailOnFirstError(false);
        // create content to mediate
        try {
          DocumentContentResolver resolver = new DocumentContentResolver(uri.getId(), mainGroup.getName());
          mediator.mediateNewDocument(resolver.getContent(db));
          xrefsErrors.addAll(mediator.getErrors());
        } catch (URIException ex) {
          LOGGER.error("Unable to resolve document", ex);
          xrefsErrors.add("Error for document "+uri.getDecodedPath()+": "+ex.getMessage()); 
        } catch (XRefException ex) {
          LOGGER.error("Unable to resolve xrefs", ex);
          xrefsErrors.add("Error for document "+uri.getDecodedPath()+": "+ex.getMessage()); 
        }
      }
    }

    // Put in the index
    if (this._index) {
      // The URIs, IDs and labels written above are committed before indexing, and a new
      // transaction is started for what follows.
      tr.commitAndStart();
      // One requester is shared by the whole batch, and its message reports the document count.
      PSRequester psreq = new PSRequester("Uploading "+uris.size()+" documents");
      for (URI uri : uris.values()) {
        IndexMaster.getInstance().index(db, uri,
            DatabaseQuery.getGroupsByURIIdCol(db, uri.getId()).iterator(),
            psreq);
      }
    }

    return uris;
  }

  public boolean hasDocIDErrors() {
    return !this.docIDErrors.isEmpty();
  }

  /**
   * The error lists are never cleared, so repeated generate() calls on one instance add to them.
   * The live lists are returned.
   */
  public List<String> getDocIDErrors() {
    return this.docIDErrors;
  }

  public boolean hasFormatErrors() {
    return !this.formatErrors.isEmpty();
  }

  public List<String> getFormatErrors() {
    return this.formatErrors;
  }

  public boolean hasXrefsErrors() {
    return !this.xrefsErrors.isEmpty();
  }

  public List<String> getXrefsErrors() {
    return this.xrefsErrors;
  }

}
