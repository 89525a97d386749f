// Stand-in for the search-index library "flint" (org.obvavik.flint), which cannot be had: own code on Lucene 5.5.5.
package org.obvavik.flint;

import java.io.IOException;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.SearcherManager;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.obvavik.flint.api.Index;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The open writer and the shared near-real-time searcher of an index; opened when first used, and
 * again after being closed.
 */
public final class IndexIO {

  private final Index index;

  private Directory directory = null;

  private volatile IndexWriter writer = null;

  private SearcherManager searchers = null;

  IndexIO(Index index) {
    this.index = index;
  }

  /**
   * Opens the index if it is not open.
   *
   * @throws IOException if the index cannot be opened (for example too old a format)
   */
  synchronized void open() throws IOException {
    if (this.writer != null) return;
    Directory dir = FSDirectory.open(this.index.getDirectory().toPath());
    try {
      IndexWriterConfig config = new IndexWriterConfig(this.index.getAnalyzer());
      config.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
      this.writer = new IndexWriter(dir, config);
      this.searchers = new SearcherManager(this.writer, true, null);
      this.directory = dir;
    } catch (IOException | RuntimeException ex) {
      if (this.writer != null) this.writer.rollback();
      this.writer = null;
      dir.close();
      throw ex;
    }
  }

  /** @return <code>true</code> if the writer is open. */
  boolean isOpen() {
    return this.writer != null;
  }

  /**
   * @return a searcher on the latest content, to be released with {@link #release(IndexSearcher)}
   * @throws IOException if thrown while opening the index
   */
  synchronized IndexSearcher acquire() throws IOException {
    open();
    return this.searchers.acquire();
  }

  /**
   * @param searcher a searcher acquired from this index
   * @throws IOException if thrown while closing an old reader
   */
  static void release(IndexSearcher searcher) throws IOException {
    searcher.getIndexReader().decRef();
  }

  /**
   * Deletes the documents matching a query, adds documents, commits, and makes the change
   * searchable.
   *
   * @param delete    the documents to delete (may be null)
   * @param documents the documents to add
   * @throws IOException if thrown while writing
   */
  synchronized void update(Query delete, List<Document> documents) throws IOException {
    open();
    if (delete != null) this.writer.deleteDocuments(delete);
    if (!documents.isEmpty()) this.writer.addDocuments(documents);
    commit();
  }

  /**
   * Deletes every document.
   *
   * @throws IOException if thrown while writing
   */
  synchronized void clear() throws IOException {
    open();
    this.writer.deleteAll();
    commit();
  }

  private void commit() throws IOException {
    this.writer.commit();
    this.searchers.maybeRefreshBlocking();
  }

  /**
   * Closes the writer and the searcher manager; searchers still acquired stay readable.
   */
  synchronized void close() {
    if (this.writer == null) return;
    try {
      this.searchers.close();
      this.writer.close();
      this.directory.close();
    } catch (IOException ex) {
      LoggerHolder.LOGGER.error("Unable to close index {}", this.index, ex);
    } finally {
      this.writer = null;
      this.searchers = null;
      this.directory = null;
    }
  }

  /** Logger, loaded when first needed. */
  private static final class LoggerHolder {
    static final Logger LOGGER = LoggerFactory.getLogger(IndexIO.class);
  }
}
