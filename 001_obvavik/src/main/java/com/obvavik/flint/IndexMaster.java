package com.obvavik.flint;

import com.obvavik.flint.log.PSIndexListener;
import com.obvavik.search.flint.PSHelpContent;
import com.obvavik.base.GroupProperties;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.TemplateConstants;
import com.obvavik.db.Database;
import com.obvavik.db.model.Group;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.search.help.HelpIndex;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexFormatTooOldException;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.flexible.core.QueryNodeException;
import org.apache.lucene.queryparser.flexible.standard.StandardQueryParser;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.obvavik.flint.IndexBatch;
import org.obvavik.flint.IndexException;
import org.obvavik.flint.IndexJob;
import org.obvavik.flint.IndexManager;
import org.obvavik.flint.OpenIndexManager;
import org.obvavik.flint.api.Content;
import org.obvavik.flint.api.ContentTranslator;
import org.obvavik.flint.api.ContentType;
import org.obvavik.flint.api.IndexListener;
import org.obvavik.flint.catalog.Catalogs;
import org.obvavik.flint.log.NoOpListener;
import org.obvavik.flint.query.PredicateSearchQuery;
import org.obvavik.flint.query.Question;
import org.obvavik.flint.query.SearchPaging;
import org.obvavik.flint.query.SearchQuery;
import org.obvavik.flint.query.SearchResults;
import org.obvavik.flint.query.SuggestionQuery;
import org.obvavik.flint.search.DocumentCounter;
import org.obvavik.flint.search.FieldFacet;
import org.obvavik.flint.util.AutoSuggest;
import org.obvavik.flint.util.Bucket;
import org.obvavik.flint.util.Documents;
import org.obvavik.flint.util.TemplatesCache;
import org.obvavik.flint.util.Terms;
import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * Manages the group indexes, the indexing jobs and the searches on these indexes.
 *
 * <p>This class has a single instance which must be initialised before use.
 */
public final class IndexMaster {

  /**
   * Default maximum number of indexes/packages opened at any one time.
   */
  private static final int DEFAULT_MAX_OPEN_INDEX = 50;

  /**
   * Default number of indexing threads
   */
  private static final int DEFAULT_NB_INDEXING_THREADS = 2;

  /**
   * File size limit for slow lane indexing
   */
  private static final int SLOW_INDEX_SIZE = 2000000; // ~ 2 Mb

// Class attributes
// ----------------------------------------------------------------------------

  /**
   * Logger for this class.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(IndexMaster.class);

  /**
   * Volatile so that threads other than the one calling initialise see the instance once it is
   * assigned.
   */
  private static volatile IndexMaster singleton = null;

// Class methods
// ----------------------------------------------------------------------------

  /**
   * Returns the <code>IndexMaster</code> instance.
   *
   * @return the index master.
   */
  public static IndexMaster getInstance() {
    // Before initialise has been called, this reports indexing as disabled instead of returning
    // null.
    if (singleton == null) throw new IllegalStateException("Indexing has been disabled");
    return singleton;
  }

  /**
   * <code>IndexMaster</code> creator
   * @param rootdir is the root folder
   */
  public static void initialise(File rootdir) {
    // The instance can be created only once. A second call fails even with the same folder.
    if (singleton != null) throw new IllegalStateException("Indexing has already been initialised");
    singleton = new IndexMaster(rootdir);
  }

// Instance attributes
// ----------------------------------------------------------------------------

  /**
   * Priority assigned to the indexing thread.
   */
  private static final float THREAD_PRIORITY = 3;

  /**
   * The directory of the web application.
   */
  private final File  _webapp;

  private final IndexManager _manager;

  private final PSContentFetcher fetcher;

  private final IndexListener listener;

  /**
   * Each group gets its separate index.
   */
  private final ConcurrentHashMap<Long, GroupIndex> indexes = new ConcurrentHashMap<>();

  /**
   * The ObvaVik-specific translator factory.
   */
  private final PSTranslatorFactory psTranslatorFactory;

  /**
   * File size limit for slow lane
   */
  private final int slowSize;

  // Constructor
  // ----------------------------------------------------------------------------

  /**
   * Creates the unique instance of this index master.
   *
   * @param webapp The dir which contains the web application.
   */
  private IndexMaster(File webapp) {
    this._webapp = webapp;

    // Prepare the content fetcher
    this.fetcher = new PSContentFetcher();

    // Prepare the index listener
    IndexListener indexListener;
    // If the index log cannot be created, indexing still runs with a listener that discards every
    // event.
    try {
      indexListener = new PSIndexListener();
    } catch (IOException ex) {
      indexListener = NoOpListener.getInstance();
      LOGGER.error("Failed to create the Index Logger so all Indexing log messages will be ignored", ex);
    }

    // Set the maximum open indexes
    int maxOpenIndex = Settings.get("global", "maxOpenedIndexes", DEFAULT_MAX_OPEN_INDEX);
    // The limit on open indexes is global and is set before the index manager is built.
    OpenIndexManager.setMaxOpenedIndexes(maxOpenIndex);
    this.listener = indexListener;

    // Prepare the index manager
    int nbThreads = Settings.get("global", "maxIndexingThreads", DEFAULT_NB_INDEXING_THREADS);
    this._manager = new IndexManager(this.fetcher, this.listener, nbThreads, true);
    // The slow-lane size limit is in bytes and defaults to 2000000. The "slowIndexingSize" setting
    // overrides it.
    this.slowSize = Settings.get("global", "slowIndexingSize", SLOW_INDEX_SIZE);
    // Prepare the translator factory
    this.psTranslatorFactory = new PSTranslatorFactory();
    this._manager.registerTranslatorFactory(this.psTranslatorFactory);

    // Default translator
    this._manager.setDefaultTranslator(new PSTranslatorWrapper(null));
    // THREAD_PRIORITY is a float, so it is rounded here. 3.0 gives thread priority 3.
    this._manager.setThreadPriority(Math.round(THREAD_PRIORITY));

    // Indexes root folder
    Catalogs.setRoot(new File(this._webapp, "WEB-INF" + File.separator + "state" + File.separator + "index"));
  }

  /**
   * @param db      a database
   * @param grp     a group
   * @return true if the group is indexable; false otherwise
   */
  public boolean isIndexable(Database db, Group grp) {
    // The "admin" and "public" groups are never indexable, whatever their properties say. A null
    // group is not indexable either.
    if (grp != null && !"admin".equals(grp.getName()) && !"public".equals(grp.getName())) {
      try {
        return isIndexable(grp, GroupProperties.get(db, grp));
      } catch (QueryFailedException ex) {
        LOGGER.error("Query failed when loading properties for group {}", grp.getName(), ex);
      } catch (IOException ex) {
        LOGGER.error("Failed to load properties for group {}", grp.getName(), ex);
      }
      // When the group properties cannot be loaded, the group is treated as indexable. The
      // archived check in the other overload is not reached on this path.
      return true;
    }
    return false;
  }

  /**
   * @param grp       a group
   * @param props     the group properties
   * @return true if the group is indexable; false otherwise
   */
  public boolean isIndexable(Group grp, Properties props) {
    if (grp != null && !"admin".equals(grp.getName()) && !"public".equals(grp.getName())) {
      if (!GroupRule.isArchived(grp)) {
        // Only an absent "disableIndexing" property or the exact value "false" keeps the group
        // indexable. Any other value, such as "true", "no" or "False", disables indexing. Null
        // properties count as not disabled.
        if (props == null || "false".equals(props.getProperty("disableIndexing", "false"))) {
          return true;
        }
      }
    }
    return false;
  }

// Index methods
// ----------------------------------------------------------------------------

  /**
   * Indexes the specified XLink using the given index.
   *
   * <p>If the content type is unknown this method will only do a baseline index.
   *
   * @param db       the underlying database
   * @param batch    an index batch
   * @param xl       the XLink to index.
   * @param groups   the groups for which to index this file
   * @param requester   the job requester
   *
   * @return true if the index request was accepted; false otherwise
   */
  public boolean indexBatch(Database db, IndexBatch batch, XLink xl, Iterator<Group> groups, PSRequester requester) {
    return launchIndexJob(db, batch, xl, groups, requester, false);
  }

  /**
   * @see #indexBatch(Database, IndexBatch, XLink, Iterator, PSRequester)
   *
   * @param db       the underlying database
   * @param xl       the XLink to index.
   * @param groups   the groups for which to index this file
   * @param requester   the job requester
   *
   * @return return true if the index request was accepted; false otherwise
   */
  public boolean index(Database db, XLink xl, Iterator<Group> groups, PSRequester requester) {
    return launchIndexJob(db, null, xl, groups, requester, false);
  }

  /**
   * Indexes the given ObvaVik content.
   *
   * <p>If the MIME type is unknown this method will only do a baseline index.
   *
   * <p>Do nothing if the ObvaVik content is configured not to be indexed.
   *
   * @param db      the underlying database
   * @param batch   an index batch
   * @param uri     the ObvaVik content to index
   * @param groups  the groups to index the content into
   * @param requester  the job requester
   *
   * @return return true if the indexing request was accepted; false otherwise
   */
  public boolean indexBatch(Database db, IndexBatch batch, URI uri, Iterator<Group> groups, PSRequester requester) {
    return launchIndexJob(db, batch, uri, null, groups, requester, false);
  }

  /**
   * @see #indexBatch(Database, IndexBatch, URI, Iterator, PSRequester)
   *
   * @param db      the underlying database
   * @param uri     the ObvaVik content to index
   * @param groups  the groups to index the content into
   * @param requester  the job requester
   *
   * @return return true if the indexing request was accepted; false otherwise
   */
  public boolean index(Database db, URI uri, Iterator<Group> groups, PSRequester requester) {
    return launchIndexJob(db, null, uri, null, groups, requester, false);
  }

  /**
   * Indexes the given ObvaVik content and versions.
   *
   * <p>If the MIME type is unknown this method will only do a baseline index.
   *
   * <p>Do nothing if the ObvaVik content is configured not to be indexed.
   *
   * @param db      the underlying database
   * @param batch   an index batch
   * @param uri     the ObvaVik content to index
   * @param releaseID the release ID
   * @param groups  the groups to index the content into
   * @param requester  the job requester
   *
   * @return return true if the indexing request was accepted; false otherwise
   */
  public boolean indexBatch(Database db, IndexBatch batch,
                            URI uri, Long releaseID, Iterator<Group> groups, PSRequester requester) {
    return launchIndexJob(db, batch, uri, releaseID, groups, requester, false);
  }

  /**
   * @see #indexBatch(Database, IndexBatch, URI, Long, Iterator, PSRequester)
   *
   * @param db      the underlying database
   * @param uri     the ObvaVik content to index
   * @param releaseID the release ID
   * @param groups  the groups to index the content into
   * @param requester  the job requester
   *
   * @return return true if the indexing request was accepted; false otherwise
   */
  public boolean index(Database db, URI uri, Long releaseID, Iterator<Group> groups, PSRequester requester) {
    return launchIndexJob(db, null, uri, releaseID, groups, requester, false);
  }

  /**
   * Indexes the given ObvaVik content into the gicen groups.
   *
   * <p>The indexing job starts immediately.
   *
   * <p>If the MIME type is unknown this method will only do a baseline index.
   *
   * <p>Do nothing if the ObvaVik content is configured not to be indexed.
   *
   * <p>Warning: this version does not support versions.
   *
   * @param db      the underlying database
   * @param uri     the ObvaVik content to index
   * @param groups  the groups to index the content into
   * @param requester  the job requester
   *
   * @return return true if the indexing request was accepted; false otherwise
   */
  public boolean indexUrgent(Database db, URI uri, Iterator<Group> groups, PSRequester requester) {
    return launchIndexJob(db, null, uri, null, groups, requester, true);
  }

  /**
   * @see #indexUrgent(Database, URI, Iterator, PSRequester)
   *
   * @param db      the underlying database
   * @param uri     the ObvaVik content to index
   * @param releaseID the release ID
   * @param groups  the groups to index the content into
   * @param requester  the job requester
   *
   * @return return true if the indexing request was accepted; false otherwise
   */
  public boolean indexUrgent(Database db, URI uri, Long releaseID, Iterator<Group> groups, PSRequester requester) {
    return launchIndexJob(db, null, uri, releaseID, groups, requester, true);
  }

  /**
   * Index the specified XLink using the given index.
   *
   * <p>The indexing job starts immediately.
   *
   * <p>If the lock type is unknown this method will only do a baseline index.
   *
   * @param db      the underlying database
   * @param xl      the XLink to index.
   * @param groups  the group(s) where the content may be indexed.
   * @param requester the requeter
   *
   * @return true if the job was accepted; false otherwise
   */
  public boolean indexUrgent(Database db, XLink xl, Iterator<Group> groups, PSRequester requester) {
    return launchIndexJob(db, null, xl, groups, requester, true);
  }

  /**
   * Deletes the comment and task of the specified XLink from the indexes.
   *
   * @param db    the database to the current group directory
   * @param xlid the ID of the XLink
   * @param groups the associated groups for the comment
   * @param requester the requester
   */
  public void deleteUrgent(Database db, Long xlid, Iterator<Group> groups, PSRequester requester) {
    // The group iterator is checked and consumed here. Callers cannot reuse it afterwards.
    if (!groups.hasNext() || xlid == null || db == null) return;
    // Deletion uses the comment content ID built with the flag set to true, while indexing in
    // launchIndexJob passes false.
    String cid = IndexUtils.buildCommentContentID(xlid, true);
    while (groups.hasNext()) {
      Group grp = groups.next();
      // Groups that are not indexable are skipped, so content left in a group's index after it
      // became non-indexable is not removed by this call.
      if (!isIndexable(db, grp)) continue;
      // Both the comment and the task entry are removed, mirroring how an XLink is indexed under
      // both types. No batch and no parameters are used.
      launchIndexJob(cid, PSContentType.COMMENT, null, grp, db, null, requester, true, false);
      launchIndexJob(cid, PSContentType.TASK, null, grp, db, null, requester, true, false);
    }
  }

  /**
   * <p>The deletion job starts immediately.
   *
   * <p>Warning: this version does not support versions.
   *
   * @param uriID      the URI ID.
   * @param db        the current database
   * @param groups    the associated groups for the folder
   * @param requester the requeter
   */
  public void deleteFolder(Database db, Long uriID, Iterator<Group> groups, PSRequester requester) {
    deleteURI(db, uriID, PSContentType.FOLDER, groups, requester);
  }

  /**
   * <p>The deletion job starts immediately.
   *
   * <p>Warning: this version does not support versions.
   *
   * @param uriID      the URI ID.
   * @param db        the current database
   * @param groups    the associated groups for the URI
   * @param requester the requeter
   */
  public void deleteDocument(Database db, Long uriID, Iterator<Group> groups, PSRequester requester) {
    deleteURI(db, uriID, PSContentType.DOCUMENT, groups, requester);
  }

  /**
   * <p>The deletion job starts immediately.
   *
   * <p>Warning: this version does not support versions.
   *
   * @param uriID    the URI ID.
   * @param db      the database
   * @param groups  the associated groups for the URI
   * @param requester the requeter
   */
  public void deleteExternalURI(Database db, Long uriID, Iterator<Group> groups, PSRequester requester) {
    deleteURI(db, uriID, PSContentType.URL, groups, requester);
  }

  /**
   * <p>The deletion job starts immediately.
   *
   * <p>Warning: this version does not support versions.
   *
   * @param uriID    the URI ID.
   * @param type    the content type
   * @param db      the current database
   * @param groups  the associated groups for the URI
   * @param requester the requeter
   */
  private void deleteURI(Database db, Long uriID, PSContentType type, Iterator<Group> groups, PSRequester requester) {
    if (!groups.hasNext() || uriID == null || db == null) return;
    String cid = IndexUtils.buildURIContentID(uriID, true);
    while (groups.hasNext()) {
      Group grp = groups.next();
      // Deletion jobs use the URI ID without a release ID, so versions are not deleted by this
      // call.
      if (!isIndexable(db, grp)) continue;
      launchIndexJob(cid, type, null, grp, db, null, requester, true, false);
    }
  }

  /**
   * Clears the index of the specified group.
   *
   * <p>The clear job starts immediately.
   *
   * @param db      the current database
   * @param group   the requesting group
   * @param requester  the job requester
   */
  public void clearIndex(Database db, Group group, PSRequester requester) {
    GroupIndex index = getIndex(db, group);
    // Clearing runs at HIGH priority, with the requester cloned for the group's name.
    this._manager.clear(index, requester.cloneForGroup(group.getName()), IndexJob.Priority.HIGH);
  }

// Query functions
// ----------------------------------------------------------------------------

  /**
   * Returns the reader for the index used by that group.
   *
   * @param db    the underlying database
   * @param group the requesting group
   *
   * @return the reader for the specified group.
   */
  public IndexReader getReader(Database db, Group group) throws IndexException {
    GroupIndex index = getIndex(db, group);
    return this._manager.grabReader(index);
  }

  /**
   * Releases the given reader for the index used. Allow other users to close the reader.
   *
   * @param db     the current database
   * @param group  the group
   * @param reader the reader to release.
   *
   * @throws IndexException If thrown while reading the index.
   */
  public void release(Database db, Group group, IndexReader reader) throws IndexException {
    if (reader == null) return;
    GroupIndex index = getIndex(db, group);
    this._manager.release(index, reader);
  }

  /**
   * Releases the given reader for the index used. Allow other users to close the reader.
   *
   * <p>The reader is released silently. This method is called from the <code>finally</code>
   * block so we simply log
   *
   * @param db     the database
   * @param group  the group
   * @param reader the reader to release.
   */
  public void releaseSilently(Database db, Group group, IndexReader reader) {
    if (reader == null) return;
    GroupIndex index = getIndex(db, group);
    this._manager.releaseQuietly(index, reader);
  }

  /**
   * Returns the searcher for the index used by that group.
   *
   * <p>The searcher should be released using {@link #release(Database, Group, IndexSearcher)}.
   *
   * @param db    the underlying database
   * @param group the group
   *
   * @return the corresponding searcher for that index.
   * @throws IndexException If thrown while reading the index.
   */
  public IndexSearcher getSearcher(Database db, Group group) throws IndexException {
    GroupIndex index = getIndex(db, group);
    return this._manager.grabSearcher(index);
  }

  /**
   * Releases the given searcher for the index used. Allow other users to close the searcher.
   *
   * @param db       the current database
   * @param group    the group
   * @param searcher the searcher to release.
   *
   * @throws IndexException If thrown while reading the index.
   */
  public void release(Database db, Group group, IndexSearcher searcher) throws IndexException {
    if (searcher == null) return;
    GroupIndex index = getIndex(db, group);
    this._manager.release(index, searcher);
  }

  /**
   * Releases the given searcher for the index used. Allow other users to close the searcher.
   *
   * <p>The searcher is released silently. This method is called from the <code>finally</code>
   * block so we simply log
   *
   * @param db       the current database
   * @param group    the group
   * @param searcher the searcher to release.
   */
  public void releaseSilently(Database db, Group group, IndexSearcher searcher) {
    if (searcher == null) return;
    GroupIndex index = getIndex(db, group);
    this._manager.releaseQuietly(index, searcher);
  }

// Content for debug
// ----------------------------------------------------------------------------

  /**
   * Write the generated iXML for the specified XLink.
   *
   * @param db          the underlying database
   * @param xl          the XLink to translate to iXML
   * @param asTask      whether the XLink should be indexed as a task, otherwise indexed as a comment
   * @param grp         the group in which the XLink is translated
   * @param parameters  additional indexing parameters
   * @param out         where to write the iXML content
   *
   * @throws IndexException if we cannot index that resource
   */
  public void translateXLink(Database db, XLink xl, boolean asTask, Group grp, Map<String, String> parameters, Writer out) throws IndexException {
    if (xl == null) throw new IllegalArgumentException("Cannot index a null XLink");
    // XLinks rejected by the indexing rule fail here with their role in the message, before any
    // index is touched.
    if (!XLinkRule.isIndexable(xl)) throw new IllegalArgumentException("Cannot index XLink with role "+xl.getContentRole());
    Content content = new XLinkContent(xl.getId(), grp.getId(), asTask);
    GroupIndex index = getIndex(db, grp);
    this._manager.contentToIXML(index, content, parameters, out);
  }

  /**
   * Write the generated iXML for the specified URI.
   *
   * @param db          the current database
   * @param grp         the group
   * @param uri         the URI to translate to iXML
   * @param releaseID   the release ID
   * @param parameters  the additional parameters for indexing
   * @param out         where to write the iXML
   *
   * @throws IndexException if we cannot index that resource
   */
  public void translate(Database db, Group grp, URI uri, Long releaseID, Map<String, String> parameters, Writer out) throws IndexException {
    if (uri == null) throw new IllegalArgumentException("Cannot index a null URI");
    Map<String, String> params = IndexUtils.buildParameters(db, uri, grp, releaseID);
    if (parameters != null) {
      // Caller parameters are applied after the computed ones, so they override entries with the
      // same key.
      params.putAll(parameters);
    }
    Content content = IndexUtils.toContent(uri, grp.getId(), releaseID);
    GroupIndex index = getIndex(db, grp);
    this._manager.contentToIXML(index, content, params, out);
  }

  /**
   * Returns the list of (temporary) Lucene documents for the given resource
   *
   * @param db    the current database
   * @param grp   the group
   * @param uri the resource to build documents for
   *
   * @return a list of Documents for that resource
   *
   * @throws IndexException if we cannot index this resource
   */
  public List<Document> buildDocuments(Database db, Group grp, URI uri, Long releaseID, Map<String, String> parameters) throws IndexException {
    if (uri == null) throw new IllegalArgumentException("Cannot index a null URI");
    Map<String, String> params = IndexUtils.buildParameters(db, uri, grp, releaseID);
    if (parameters != null) {
      // Caller parameters override the computed ones with the same key.
      params.putAll(parameters);
    }
    Content content = IndexUtils.toContent(uri, grp.getId(), releaseID);
    GroupIndex index = getIndex(db, grp);
    return this._manager.contentToDocuments(index, content, params);
  }

  /**
   * Processes the ObvaVik content and writes its generated iXML to the specified output
   * stream.
   *
   * @param db     the current database
   * @param grp    the current group
   * @param uri    the ObvaVik content to translate to iXML
   * @param releaseID  the release ID
   * @param out    where to write the iXML content to
   *
   * @throws IndexException if we cannot index that resource
   * @throws IOException    If thrown while reading the repository
   */
  public void process(Database db, Group grp, URI uri, Long releaseID, Writer out) throws IndexException, IOException {
    if (uri == null) throw new IllegalArgumentException("Cannot index a null URI");
    Content content = IndexUtils.toContent(uri, grp.getId(), releaseID);
    // Content that cannot be built from the URI writes nothing to the output.
    if (content == null) return;
    processContent(db, content, out);
  }

  /**
   * Processes the specified XLink and writes its generated iXML to the specified output
   * stream.
   *
   * @param db      the underlying database
   * @param grp     the group in which the XLink is translated
   * @param xl      the XLink to translate to iXML
   * @param asTask  whether the XLink should be indexed as a task, otherwise indexed as a comment
   * @param out     where to write the iXML content to
   *
   * @throws IndexException if we cannot index that resource
   * @throws IOException    If thrown while reading the repository
   */
  public void process(Database db, XLink xl, boolean asTask, Group grp, Writer out) throws IndexException, IOException {
    if (xl == null) throw new IllegalArgumentException("Cannot index a null XLink");
    processContent(db, new XLinkContent(xl.getId(), grp.getId(), asTask), out);
  }

  /**
   * Processes the specified content and writes its generated iXML to the specified output
   * stream.
   *
   * @param db      the underlying database
   * @param content the content to process
   * @param out     where to write the iXML content to
   *
   * @throws IndexException if we cannot index that resource
   * @throws IOException    If thrown while reading the repository
   */
  private void processContent(Database db, Content content, Writer out) throws IndexException, IOException {
    // Content whose media type has no factory translator falls back to a wrapper built for that
    // media type.
    ContentTranslator translator = this.psTranslatorFactory.createTranslator(content.getMediaType());
    if (translator == null) {
      translator = new PSTranslatorWrapper(content.getMediaType());
    }
    Reader source = translator.translate(content);
    // A null translation produces an XML error document on the output, not an exception.
    if (source == null) {
      out.write("<root><status>error</status><message>Translator returned null content</message></root>");
      return;
    }
    // The translated content is copied in chunks of 1024 characters until the reader reports end
    // of stream.
    char[] buffer = new char[1024];
    int read;
    try {
      while ((read = source.read(buffer)) != -1) {
        out.write(buffer, 0, read);
      }
    } finally {
      source.close();
    }
  }

// Search methods
// ----------------------------------------------------------------------------

  /**
   * Runs the predicate search for this group.
   *
   * @param db      the current database
   * @param grp     the group
   * @param predicate   the search predicate
   * @param orderby     how to sort results
   * @param hitsPerPage the number of results per page
   * @param currentPage the current page
   * @return the corresponding hits
   *
   * @throws IndexException If thrown while reading the index.
   */
  public SearchResults search(Database db, Group grp, String predicate, String orderby, int hitsPerPage, int currentPage) throws IndexException {
    // Non-indexable groups give null, not empty results. Callers must check for null.
    if (!isIndexable(db, grp)) return null;
    GroupIndex index = getIndex(db, grp);
    PredicateSearchQuery query = new PredicateSearchQuery(predicate, index.getAnalyzer(), orderby);
    SearchPaging pages = new SearchPaging();
    // Zero or negative values keep the SearchPaging defaults for page size and page number.
    if (hitsPerPage > 0) {
      pages.setHitsPerPage(hitsPerPage);
    }
    if (currentPage > 0) {
      pages.setPage(currentPage);
    }
    return this._manager.query(index, query, pages);
  }

  /**
   * Runs the specified search query.
   *
   * @param db      the current db
   * @param grp     the group
   * @param query   the query
   * @param hitsPerPage the number of results per page
   * @param currentPage the current page
   *
   * @return the corresponding hits
   *
   * @throws IndexException If thrown while reading the index.
   */
  public SearchResults search(Database db, Group grp, SearchQuery query, int hitsPerPage, int currentPage) throws IndexException {
    // Non-indexable groups give null, not empty results.
    if (!isIndexable(db, grp)) return null;
    GroupIndex index = getIndex(db, grp);
    SearchPaging pages = new SearchPaging();
    if (hitsPerPage > 0) {
      pages.setHitsPerPage(hitsPerPage);
    }
    if (currentPage > 0) {
      pages.setPage(currentPage);
    }
    return this._manager.query(index, query, pages);
  }

  /**
   * Returns suggestions for auto-completion from the index.
   *
   * @param db     the current database
   * @param group  the group
   * @param fields the fields where to search for suggestions
   * @param texts  the partial text to match
   * @param max    the maximum number of results
   * @param predicate A query predicate to restrict the list of documents the user may search in
   *
   * @return A list of the possible results returned by the query
   *
   * @throws IOException   if thrown while reading the index.
   * @throws IndexException when a problem occurs trying to read the index
   */
  public SearchResults getSuggestions(Database db, Group group,
                                      List<String> fields, List<String> texts, int max, String predicate)
                                      throws IOException, IndexException {
    List<Term> terms = Terms.terms(fields, texts);
    // make sure we don't have more terms than allow for by the boolean query max size
    if (terms.size() >= BooleanQuery.getMaxClauseCount()) {
      terms = terms.subList(0, BooleanQuery.getMaxClauseCount() - 1);
    }
    GroupIndex index = getIndex(db, group);
    StandardQueryParser parser = new StandardQueryParser(index.getAnalyzer());
    parser.setAllowLeadingWildcard(false);
    Query condition = null;
    if (predicate != null && !"".equals(predicate)) {
      try {
        // Unqualified terms in the predicate are searched in the "pstype" field. If the predicate
        // does not parse, the error is logged and the suggestions are returned without any
        // restriction.
        condition = parser.parse(predicate, "pstype");
      } catch (QueryNodeException ex) {
        LOGGER.error("Unable to parse index predicate", ex);
      }
    }
    SearchPaging pages = new SearchPaging();
    // A zero or negative maximum keeps the default page size.
    if (max > 0) {
      pages.setHitsPerPage(max);
    }
    IndexReader reader = null;
    SuggestionQuery query;
    try {
      reader = getReader(db, group);
      query = new SuggestionQuery(terms, condition);
      // The suggestion query is computed while the reader is held. Only the finally block releases
      // it.
      query.compute(reader);
    } finally {
      // If getReader throws, the reader is still null, and releaseSilently returns without doing
      // anything.
      releaseSilently(db, group, reader);
    }
    return this._manager.query(index, query, pages);
  }

  /**
   * Returns auto-suggestions from the index.
   *
   * @param db             the underlying database
   * @param group          the group in which the search occurs
   * @param fields              the Lucene fields to search into
   * @param criteriaField              the field used as criteria
   * @param criteria          the criteria values to filter on
   * @param text              the search terms
   * @param max                 how many suggestions to return at most
   *
   * @return a list of all matching suggestions
   *
   * @throws IndexException if thrown while reading the index.
   * @throws IOException    if thrown while reading the index.
   */
  public List<AutoSuggest.Suggestion> getSuggestions(Database db, Group group,
      List<String> fields, String criteriaField, List<String> criteria, String text, int max) throws IOException, IndexException {
    GroupIndex index = getIndex(db, group);
    AutoSuggest.Builder builder = new AutoSuggest.Builder();
    AutoSuggest suggestor = builder.searchFields(fields)
                                   .resultFields(fields)
                                   .index(index)
                                   .criteria(criteriaField)
                                   .useTerms(false)
                                   .build();
    IndexReader reader = null;
    try {
      reader = getReader(db, group);
      // The suggestor is built from the reader while it is held. suggest runs only after the
      // reader is released.
      suggestor.build(reader);
    } finally {
      releaseSilently(db, group, reader);
    }
    return suggestor.suggest(text, criteria, max);
  }

  /**
   * Returns at most <tt>max</tt> words that are similar to the specified term
   * @param db       the current database
   * @param group    the group
   * @param fields   the search fields
   * @param text     the term to search for
   * @param max      how many terms to return at most
   *
   * @return a bucket of terms
   *
   * @throws IndexException when a problem occurs trying to read the index
   * @throws IOException   if thrown while reading the index.
   */
  public Bucket<Term> getSimilar(Database db, Group group, List<String> fields, String text, int max) throws IOException, IndexException {
    IndexReader reader = null;
    // One bucket of size max collects terms from all fields, both fuzzy and prefix matches.
    Bucket<Term> terms = new Bucket<>(max);
    try {
      reader = getReader(db, group);
      for (String field : fields) {
        Term term = new Term(field, text);
        Terms.fuzzy(reader, terms, term);
        Terms.prefix(reader, terms, term);
      }
      return terms;
    } finally {
      releaseSilently(db, group, reader);
    }
  }

  /**
   * Returns the words that are similar to the specified term
   * @param db      the current database
   * @param group   the group
   * @param fields  the search fields
   * @param text    the term to search for
   *
   * @return a list of terms
   *
   * @throws IndexException when a problem occurs trying to read the index
   * @throws IOException          if thrown while reading the index.
   */
  public List<Term> getSimilarTerms(Database db, Group group, List<String> fields, String text)
                                              throws IOException, IndexException {
    IndexReader reader = null;
    List<Term> terms = new ArrayList<>();
    try {
      reader = getReader(db, group);
      for (String field : fields) {
        Term term = new Term(field, text);
        // Fuzzy matches come first and are added without a duplicate check. Prefix matches are
        // added only if not already in the list.
        for (String value : Terms.fuzzy(reader, term)) {
          terms.add(new Term(field, value));
        }
        for (String value : Terms.prefix(reader, term)) {
          Term t = new Term(field, value);
          // contains scans the whole list, so the cost grows with the square of the number of
          // terms.
          if (!terms.contains(t)) terms.add(t);
        }
      }
      return terms;
    } finally {
      releaseSilently(db, group, reader);
    }
  }

// Facets
// ----------------------------------------------------------------------------

  /**
   * Computes the facet of the values of the specified field for the documents
   * matching the base query.
   *
   * @param db    the current database
   * @param group the group in which the search occurs
   * @param field     the field whose values should be counted
   * @param base      the base query
   *
   * @return the resulting facet
   *
   * @throws IOException    if thrown while reading the index
   * @throws IndexException if thrown while grabbing the index reader
   */
  public FieldFacet computeFieldFacet(Database db, Group group, String field, Query base) throws IndexException, IOException {
    GroupIndex index = getIndex(db, group);
    // The facet reads its field values from the reader. The reader is released before the searcher
    // counts matches for the base query.
    IndexReader reader = this._manager.grabReader(index);
    FieldFacet facet;
    try {
      facet = FieldFacet.newFacet(field, reader);
    } finally {
      this._manager.release(index, reader);
    }
    IndexSearcher searcher = this._manager.grabSearcher(index);
    try {
      facet.compute(searcher, base);
    } finally {
      this._manager.release(index, searcher);
    }
    return facet;
  }

  /**
   * @see #computeFieldFacet(Database, Group, String, Query)
   *
   * @param db   the current database
   * @param group   the group in which the search occurs
   * @param field   the field whose values should be counted
   * @param base  the base query
   * @param size     how many top categories counts to keep
   *
   * @return the resulting facet
   * @throws IOException    if thrown while reading the index
   * @throws IndexException if thrown while grabbing the index reader
   */
  public FieldFacet computeFieldFacet(Database db, Group group, String field, Query base, int size) throws IndexException, IOException {
    GroupIndex index = getIndex(db, group);
    IndexReader reader = this._manager.grabReader(index);
    FieldFacet facet = FieldFacet.newFacet(field, reader);
    this._manager.release(index, reader);
    IndexSearcher searcher = this._manager.grabSearcher(index);
    facet.compute(searcher, base, size);
    this._manager.release(index, searcher);
    return facet;
  }

  /**
   * @see #computeFieldFacet(Database, Group, String, Query)
   *
   * @param db    the current database
   * @param group     the group to search
   * @param fields        the fields whose values should be counted
   * @param base        the base query
   *
   * @return the resulting facet
   *
   * @throws IOException    if thrown while reading the index
   * @throws IndexException if thrown while grabbing the index reader
   */
  public List<FieldFacet> computeFieldFacets(Database db, Group group, List<String> fields, Query base) throws IndexException, IOException {
    GroupIndex index = getIndex(db, group);
    IndexReader reader = this._manager.grabReader(index);
    // All facets are created from a single reader before any counting, so they see the same field
    // list.
    List<FieldFacet> facets = new ArrayList<>(fields.size());
    try {
      for (String field : fields) {
        facets.add(FieldFacet.newFacet(field, reader));
      }
    } finally {
      this._manager.release(index, reader);
    }
    IndexSearcher searcher = this._manager.grabSearcher(index);
    try {
      for (FieldFacet facet : facets) {
        facet.compute(searcher, base);
      }
    } finally {
      this._manager.release(index, searcher);
    }
    return facets;
  }

  /**
   * Returns the list of fields stored in the index according to the schema of this
   * group.
   *
   * @param db    the underlying database
   * @param group the group
   *
   * @return the list of fields.
   *
   * @throws IndexException if thrown while reading the index.
   */
  public Iterator<String> loadFieldNames(Database db, Group group) throws IndexException {
    // Non-indexable groups give null, not an empty iterator.
    if (!isIndexable(db, group)) return null;
    GroupIndex index = getIndex(db, group);
    IndexReader reader = this._manager.grabReader(index);
    try {
      // The iterator is obtained before the finally block releases the reader. Read errors are
      // rethrown as IndexException.
      return Terms.fields(reader).iterator();
    } catch (IOException ex) {
      throw new IndexException("Failed to load fields", ex);
    } finally {
      this._manager.releaseQuietly(index, reader);
    }
  }

// Status methods
// ----------------------------------------------------------------------------

  /**
   * Writes the status of all the indexes as XML.
   *
   * @param out where to write the status to.
   */
  public void writeIndexStatus(Writer out) {
    loadStatus(null, out);
  }

  /**
   * Writes the status of the index used by this group as XML.
   *
   * @param db  the current database
   * @param grp the group
   * @param out where to write the status to.
   */
  public void writeIndexStatus(Database db, Group grp, Writer out) {
    // A missing group or database gives the status of every index.
    if (grp == null || db == null) {
      loadStatus(null, out);
    } else {
      GroupIndex index = getIndex(db, grp);
      loadStatus(index, out);
    }
  }

  /**
   * Returns all the index jobs waiting or processing for that group.
   *
   * @param db the current database
   * @param grp the requesting group
   * @return the list of jobs
   */
  public List<IndexJob> getIndexJobs(Database db, Group grp) {
    GroupIndex index = getIndex(db, grp);
    return this._manager.getStatus(index);
  }

// Utilities
// ----------------------------------------------------------------------------

  /**
   * Returns <code>true</code> if the URI is one that should be ignored from the indexing.
   *
   * @param path The URI path to check
   *
   * @return <code>true</code> if the URI is one that should be ignored; <code>false</code> otherwise.
   */
  public static boolean shouldIgnoreURI(String path) {
    String siteprefix = TemplateConstants.get("sitePrefix");
    // Ignore anything under com.obvavik.general in the servlet path
    if (path.startsWith(siteprefix + "/servlet/com.obvavik.general")) return true;

    return false;
  }

  /**
   * Clear all cached templates.
   */
  public void clearIndexingTemplates() {
    TemplatesCache.clear();
    // The shared template cache is cleared first, then each cached group index. Indexes not yet
    // loaded pick up fresh templates when first created.
    for (GroupIndex index : this.indexes.values()) {
      index.clearTemplates();
    }
  }

  /**
   * Updates group index.
   *
   * @param group The group
   * @param db    the underlying database
   */
  public void updateIndex(Group group, Database db) {
    // getIndex creates the index if it is not cached, so the one closed here may have just been
    // opened. The close-remove-get sequence rebuilds the GroupIndex, reloading its analyzer and
    // definition, and reapplies group properties.
    GroupIndex index = getIndex(db, group);
    if (index != null) {
      this._manager.closeIndex(index);
      // Removal must follow the close and precede getIndex, or getIndex would return the closed
      // instance.
      this.indexes.remove(group.getId());
      getIndex(db, group);
    }

  }

  /**
   * Instantiates a question to be used as a query.
   *
   * @param db       the underlying database
   * @param group    the group
   * @param fields   the search fields
   * @param question the question
   *
   * @return a question
   */
  public Question newQuestion(Database db, Group group, List<String> fields, String question) {
    GroupIndex index = getIndex(db, group);
    return Question.newQuestion(fields, question, index.getAnalyzer());
  }

  /**
   * Finds similar questions for the specific question.
   *
   * @param db       the current database
   * @param group    the group
   * @param question the question to mark as similar to stored questions.
   *
   * @return a list of similar questions
   *
   * @throws IOException If thrown while reading the index.
   * @throws IndexException if thrown while grabbing the index reader
   */
  public List<Question> similar(Database db, Group group, Question question) throws IOException, IndexException {
    // A null question gives null, not an empty list.
    if (question == null) return null;
    GroupIndex index = getIndex(db, group);
    IndexReader reader = this._manager.grabReader(index);
    List<Question> similar;
    try {
      similar = question.similar(reader);
    } finally {
      this._manager.release(index, reader);
    }
    return similar;
  }

  /**
   * Counts the documents matching this query.
   * Does not return the matching documents unlike pther search services.
   *
   * @param db db
   * @param group    the group
   * @param query    the query to count results from
   *
   * @return the number of matching documents
   *
   * @throws IOException If thrown while reading the index.
   * @throws IndexException if thrown while grabbing the index reader
   */
  public int count(Database db, Group group, Query query) throws IOException, IndexException {
    GroupIndex index = getIndex(db, group);
    IndexSearcher searcher = this._manager.grabSearcher(index);
    try {
      return Documents.count(searcher, query);
    } finally {
      this._manager.release(index, searcher);
    }
  }

  /**
   * Finds similar questions for the specific question.
   *
   * @param db     the current database
   * @param group  the group
   * @param question   the question to mark as similar to stored questions.
   * @param size how many similar questions to return
   *
   * @return the top <code>size</code> questions that are similar to the specified question
   *
   * @throws IOException If thrown while reading the index.
   * @throws IndexException if thrown while grabbing the index reader
   */
  public Bucket<Question> similar(Database db, Group group, Question question, int size) throws IOException, IndexException {
    // A null question gives null, not an empty bucket.
    if (question == null) return null;
    // List all similar questions
    GroupIndex index = getIndex(db, group);
    IndexReader reader = this._manager.grabReader(index);
    // Similar questions are listed with the reader. The reader is released before the searcher
    // counts matches for each one.
    List<Question> similar;
    try {
      similar = question.similar(reader);
    } finally {
      this._manager.release(index, reader);
    }
    // Find the one with most results
    IndexSearcher searcher = this._manager.grabSearcher(index);
    Bucket<Question> bucket = new Bucket<>(size);
    DocumentCounter counter;
    try {
      for (Question s : similar) {
        counter = new DocumentCounter();
        searcher.search(s.toQuery(), counter);
        // The bucket keeps at most size questions, ranked by how many documents each matches.
        bucket.add(s, counter.getCount());
      }
    } finally {
      this._manager.release(index, searcher);
    }
    return bucket;
  }

// Getters and Setters
// ---------------------------------------------------------------------------

  /**
   * @return the index listener
   */
  public IndexListener getListener() {
    return this.listener;
  }

  /**
   * Returns the currently active catalog for this index.
   *
   * @param group  the group
   * @param db     the underlying database
   *
   * @return The catalog ID used by this group or <code>null</code> if no such catalog exists.
   */
  public String getCatalog(Group group, Database db) {
    GroupIndex index = getIndex(db, group);
    // This creates and caches the group's index if it is not loaded yet.
    return index == null ? null : index.getCatalog();
  }

  /**
   * Returns the currently active catalog for this index.
   *
   * @param groupID  the group ID
   *
   * @return The catalog ID used by this group or <code>null</code> if no such catalog exists.
   */
  public String getCatalog(Long groupID) {
    // Unlike the other overload, this never creates an index. A group whose index is not loaded
    // yet gives null.
    GroupIndex index = groupID == null ? null : this.indexes.get(groupID);
    return index == null ? null : index.getCatalog();
  }

// Private methods
// ---------------------------------------------------------------------------

  /**
   * Indexes the given XLink in the given group; do nothing if the group is not indexable.
   *
   * @param db      the underlying database
   * @param batch   an index batch
   * @param xl      the XLink to index.
   * @param grps   the groups to index the content into
   * @param requester  the requester
   * @param urgent     true if the indexing job is considered urgent; false otherwise
   *
   * @return true if the index request was accepted; false otherwise
   */
  private boolean launchIndexJob(Database db, IndexBatch batch, XLink xl, Iterator<Group> grps, PSRequester requester, boolean urgent) {
    // Returns true even when nothing is queued: an empty iterator, a null XLink or database, or an
    // XLink that is not indexable or not accepted all count as accepted.
    if (!grps.hasNext() || xl == null || db == null) return true;

    // only index indexable and accepted XLinks
    if (!XLinkRule.isIndexable(xl) || !xl.getAccepted()) return true;

    String cid = IndexUtils.buildCommentContentID(xl.getId(), false);
    // Iterate through groups
    while (grps.hasNext()) {
      Group grp = grps.next();
      if (!isIndexable(db, grp)) continue;
      // The same content ID is queued twice per group, once as a comment and once as a task, so
      // both views of the XLink stay in step.
      launchIndexJob(cid, PSContentType.COMMENT, batch, grp, db, null, requester, urgent, false);
      launchIndexJob(cid, PSContentType.TASK, batch, grp, db, null, requester, urgent, false);
    }
    // Per-group results are not checked, so this is true whenever the guards above are passed.
    return true;
  }

  /**
   * Indexes the given ObvaVik content in the given group; do nothing if the group is not indexable.
   *
   * @param db      the underlying database
   * @param batch   an index batch
   * @param uri      the ObvaVik content to index
   * @param version the release ID
   * @param grps     the groups to index the content into
   * @param requester  the requester
   * @param urgent     true if the indexing job is considered urgent; false otherwise
   *
   * @return true if the indexing request was accepted; false otherwise
   */
  private boolean launchIndexJob(Database db, IndexBatch batch, URI uri, Long version,
                                 Iterator<Group> grps, PSRequester requester, boolean urgent) {
    // Ignored paths, empty group lists and null inputs still report acceptance.
    if (!grps.hasNext() || uri == null || db == null || shouldIgnoreURI(uri.getPath())) return true;

    // No indexing for folder versions
    if (version != null && URIRule.isFolder(uri)) return true;

    // list all the group where to index the file
    List<Group> allgroups = new ArrayList<>();
    // Groups are collected first so that the slow-lane decision and content ID below are worked
    // out once, not per group.
    while (grps.hasNext()) {
      Group grp = grps.next();
      if (!isIndexable(db, grp)) continue;
      try {
        // Versions are indexed into a group only when its "indexVersions" property is present and
        // is not exactly "false". A missing property defaults to "false", so versions are skipped
        // unless the group opts in. If the properties cannot be loaded, the group is dropped for
        // this URI rather than indexed.
        if (version != null && "false".equals(GroupProperties.get(db, grp).getProperty("indexVersions", "false"))) continue;
      } catch (QueryFailedException | IOException ex) {
        LOGGER.error("Failed to load group properties for {}, versions will not be indexed", grp.getName(), ex);
        continue;
      }
      allgroups.add(grp);
    }

    boolean slowLane = isSlowLane(uri);
    // The release ID is part of the content ID, so each version is a separate document from the
    // current content.
    String cid = IndexUtils.buildURIContentID(uri.getId(), version, false);
    PSContentType ctype = IndexUtils.toContentType(uri);
    
    for (int i = 0; i < allgroups.size(); i++) {
      Group grp = allgroups.get(i);
      // Parameters depend on the group, so they are rebuilt for each one. The content ID and lane
      // are shared.
      launchIndexJob(cid, ctype, batch, grp, db, IndexUtils.buildParameters(db, uri, grp, version), requester, urgent, slowLane);
    }
    
    return true;
  }

  /**
   * Really launch the index job into the background
   *
   * @param contentid contentid
   * @param ctype     contentType
   * @param batch     batch
   * @param group     group
   * @param db        database
   * @param params    additional parameters
   * @param requester the requester
   * @param urgent    whether the request is urgent
   * @param slowLane  whether the resource is to be put in the slow lane otherwise put in a fast lane
   *
   * @return true if the indexing request was accepted; false otherwise
   */
  protected boolean launchIndexJob(String contentid,
                                   PSContentType ctype, IndexBatch batch,
                                   Group group, Database db, Map<String, String> params,
                                   PSRequester requester, boolean urgent,
                                   boolean slowLane) {
    // Null inputs are treated as accepted. Only a missing index gives false.
    if (contentid == null || ctype == null || group == null) return true;
    // Urgent jobs go in with HIGH priority and all others with LOW. Clearing and deletions always
    // pass urgent.
    IndexJob.Priority priority = urgent? IndexJob.Priority.HIGH : IndexJob.Priority.LOW;
    GroupIndex index = getIndex(db, group);
    if (index == null) return false;
    if (batch != null) {
      // The requester is cloned per group so each job carries that group's name.
      this._manager.indexBatch(batch, contentid, ctype, index, requester.cloneForGroup(group.getName()), priority, slowLane, params);
    } else {
      this._manager.index(contentid, ctype, index, requester.cloneForGroup(group.getName()), priority, slowLane, params);
    }
    return true;
  }

  /**
   * Outputs the status as XML of the specified index.
   *
   * <p>The status is an XML document that looks like this:<br/>
   * <code>[status]
   *   [index groupid='[ID]'/]
   *   [jobs total='[count]' [type]='[count]' ... /]
   * [/status]</code>.
   *
   * @param index the index to load the status from or <code>null</code> for all indexes.
   * @param out   where to write the status.
   */
  private void loadStatus(GroupIndex index, Writer out) {
    List<IndexJob> jobs = this._manager.getStatus(index);
    XMLWriter xml = new XMLWriterImpl(out);
    try {
      xml.openElement("status", true);
      // The index element is written only for a single group's status.
      if (index != null) {
        xml.openElement("index");
        xml.attribute("groupid", index.getIndexID());
        xml.closeElement();
      }
      xml.openElement("jobs");
      xml.attribute("total", jobs.size());
      // Jobs are counted per content type, and each count becomes an attribute named after the
      // lower-cased type. For example, three queued jobs, two of type DOCUMENT and one of type
      // COMMENT, give total="3" document="2" comment="1".
      Map<ContentType, Integer> counts = new HashMap<>();
      for (IndexJob job : jobs) {
        Integer count = counts.get(job.getContentType());
        if (count == null) {
          count = Integer.valueOf(0);
        }
        counts.put(job.getContentType(), Integer.valueOf(count.intValue()+1));
      }
      for (ContentType ct : counts.keySet()) {
        xml.attribute(ct.toString().toLowerCase(), counts.get(ct).intValue());
      }
      xml.closeElement();
      xml.closeElement();
    } catch (IOException ex) {
      LOGGER.error("Unable to write index status as XML", ex);
    }
  }

  /**
   * Returns the index of the specified group.
   *
   * @param db  the underlying database
   * @param grp the group to load the index from.
   *
   * @return the corresponding index.
   */
  private GroupIndex getIndex(Database db, Group grp) {
    // A missing index is created under a lock, with the check repeated, so each group gets one index.
    GroupIndex index = this.indexes.get(grp.getId());
    if (index == null) synchronized (this.indexes) {
      index = this.indexes.get(grp.getId());
      if (index != null) return index;
      // Find the index directory
      File dir = new File(this._webapp, "WEB-INF" + File.separator + "state" + File.separator + "index" + File.separator + grp.getId());
      // Each group gets its own directory named after its ID. For example, group 42 uses
      // WEB-INF/state/index/42 under the web application. It is created on first use, and failure to
      // create it surfaces as IllegalArgumentException to every caller of this method.
      if (!dir.exists() && !dir.mkdirs()) {
        throw new IllegalArgumentException("Failed to create index directory "+ dir.getAbsolutePath());
      }
      if (!dir.exists() || !dir.isDirectory()) {
        throw new IllegalArgumentException("Invalid index directory " + dir.getAbsolutePath());
      }
      try {
        // The analyzer is chosen from the group's owner directory, not from the group itself.
        Analyzer analyzer = IndexAnalyzers.getAnalyzer(grp.getOwnerDirectory());
        index = new GroupIndex(dir, grp, analyzer, this._webapp);
      } catch (IOException e) {
        throw new IllegalArgumentException("Failed to read index definition "+ e.getMessage());
      } catch (SAXException e) {
        throw new IllegalArgumentException("Failed to parse index definition "+ e.getMessage());
      }

      try {
        this._manager.getIndexIO(index);
      } catch (IndexException ex) {
        // An index written in a format too old to open has its top-level files deleted so it can
        // be rebuilt from scratch. Other index exceptions are logged nowhere here, and the index
        // is still cached below.
        if (ex.getCause() != null && ex.getCause() instanceof IndexFormatTooOldException) {
          File[] files = dir.listFiles();
          // Delete the files of an index in an old format
          if (files != null) {
            for (File file : files) {
              file.delete();
            }
          }
        }
      }

      // Save the index and load group properties
      this.indexes.put(grp.getId(), index);
      reloadGroupProperties(grp, db);
    }
    return index;
  }

  /**
   * Reload the properties for the specified group.
   *
   * @param grp The group
   * @param db  the underlying database
   */
  public void reloadGroupProperties(Group grp, Database db) {
    GroupIndex index = this.indexes.get(grp.getId());
    if (index != null) {
      try {
        // Pass the indexXFields group property on to the index
        String propValue = GroupProperties.get(db, grp).getProperty("indexXFields", "false");
        // The raw "indexXFields" property value, "false" by default, reaches the index as the
        // "ps-indexXFields" parameter.
        index.addParameters(Collections.singletonMap("ps-indexXFields", propValue));
      } catch (QueryFailedException | IOException ex) {
        LOGGER.warn("Failed to load group properties for {}", grp.getName(), ex);
      }
    }
  }

  /**
   * Saves all catalogs and stops the index manager.
   */
  public void destroy() {
    // All catalogs are saved before the index manager is stopped.
    Catalogs.saveAll();
    this._manager.stop();
  }

  /**
   * Returns <code>true</code> if the uri should be handled by the slow indexing lane
   * (only certain types of uris are accepted in the slow indexing lane)
   * @param uri      uri
   * @return if the content should be indexed into the slow Lane
   */
  public boolean isSlowLane(URI uri) {
    // The slow lane takes only content that is not PSML, not a folder and not external, and whose
    // size is unknown or above the limit. With the default limit of 2000000, a 3000000-byte file
    // or one with a null size goes to the slow lane, while a 1500000-byte file or any PSML
    // document stays in the fast lane.
    if (!URIRule.isPSML(uri) && !URIRule.isFolder(uri) && !URIRule.isExternal(uri) &&
      (uri.getSize() == null || uri.getSize().longValue() > this.slowSize))
      return true;
    return false;
  }

  /**
   * Deletes a document, folder or URL, with all its versions, from the indexes of the groups.
   *
   * <p>The deletion job starts immediately.
   *
   * @param db        the current database
   * @param uri       the deleted content
   * @param groups    the groups of the content
   * @param requester the requester
   */
  public void delete(Database db, URI uri, Iterator<Group> groups, PSRequester requester) {
    if (uri != null) deleteURI(db, uri.getId(), IndexUtils.toContentType(uri), groups, requester);
  }

  /**
   * Deletes one version of a document or URL from the indexes of the groups.
   *
   * <p>The deletion job starts immediately.
   *
   * @param db        the current database
   * @param uri       the content
   * @param releaseID the ID of the version
   * @param groups    the groups of the content
   * @param requester the requester
   */
  public void delete(Database db, URI uri, Long releaseID, Iterator<Group> groups, PSRequester requester) {
    if (uri == null || releaseID == null || db == null) return;
    String cid = IndexUtils.buildURIContentID(uri.getId(), releaseID, true);
    while (groups.hasNext()) {
      Group grp = groups.next();
      if (isIndexable(db, grp)) launchIndexJob(cid, IndexUtils.toContentType(uri), null, grp, db, null, requester, true, false);
    }
  }

  /**
   * @param groupID the ID of a group
   * @return <code>true</code> if jobs of a batch are queued or running for the index of the group
   */
  public boolean isBatchIndexing(Long groupID) {
    GroupIndex index = groupID == null ? null : this.indexes.get(groupID);
    if (index == null) return false;
    for (IndexJob job : this._manager.getStatus(index)) {
      if (job.isBatch()) return true;
    }
    return false;
  }

  /**
   * The index of the built-in help, opened on first use.
   */
  private HelpIndex helpIndex;

  /**
   * Removes every document of the help index and records the time of this rebuild as its version;
   * the removal is a job of the batch, queued before the documents added after it.
   *
   * @param batch     the batch of the rebuild
   * @param requester the requester
   */
  public void clearHelpIndex(IndexBatch batch, PSRequester requester) {
    HelpIndex index = getHelpIndex();
    if (index == null) return;
    try {
      Files.write(new File(index.getDirectory(), "version").toPath(),
          Instant.now().toString().getBytes(StandardCharsets.UTF_8));
    } catch (IOException ex) {
      LOGGER.warn("Unable to record the help index version", ex);
    }
    // Help jobs all go through the slow lane: one worker, so the removal runs before the documents
    this._manager.indexBatch(batch, PSHelpContent.ALL, PSHelpContent.Type.HELP, index, requester, IndexJob.Priority.HIGH, true, null);
  }

  /**
   * Adds a built-in help document to the help index.
   *
   * @param path      the path of the document from the help folder ('/'-separated)
   * @param batch     the batch of the rebuild
   * @param requester the requester
   *
   * @return <code>true</code> if the job was queued; <code>false</code> if there is no such document
   */
  public boolean indexHelpDocument(String path, IndexBatch batch, PSRequester requester) {
    HelpIndex index = getHelpIndex();
    if (index == null || path == null || !new File(PSHelpContent.CONTENT_ROOT, path).isFile()) return false;
    this._manager.indexBatch(batch, PSHelpContent.toContentID(path), PSHelpContent.Type.HELP, index, requester, IndexJob.Priority.LOW, true, null);
    return true;
  }

  private synchronized HelpIndex getHelpIndex() {
    if (this.helpIndex == null) {
      File dir = new File(this._webapp, "WEB-INF" + File.separator + "state" + File.separator + "index" + File.separator + "help");
      try {
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Unable to create " + dir);
        this.helpIndex = new HelpIndex(dir, IndexAnalyzers.getAnalyzer("default"), this._webapp);
      } catch (IOException | SAXException ex) {
        LOGGER.error("Unable to open the help index", ex);
      }
    }
    return this.helpIndex;
  }

  /**
   * @see #deleteUrgent(Database, Long, Iterator, PSRequester)
   *
   * @param db        the current database
   * @param xl        the XLink
   * @param groups    the associated groups for the comment
   * @param requester the requester
   */
  public void deleteUrgent(Database db, XLink xl, Iterator<Group> groups, PSRequester requester) {
    if (xl != null) deleteUrgent(db, xl.getId(), groups, requester);
  }
}
