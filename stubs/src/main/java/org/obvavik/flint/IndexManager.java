// Stand-in for the search-index library "flint" (org.obvavik.flint), which cannot be had: own code on Lucene 5.5.5.
package org.obvavik.flint;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;

import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.AlreadyClosedException;
import org.obvavik.flint.api.Content;
import org.obvavik.flint.api.ContentFetcher;
import org.obvavik.flint.api.ContentTranslator;
import org.obvavik.flint.api.ContentTranslatorFactory;
import org.obvavik.flint.api.ContentType;
import org.obvavik.flint.api.Index;
import org.obvavik.flint.api.IndexListener;
import org.obvavik.flint.api.Requester;
import org.obvavik.flint.catalog.Catalog;
import org.obvavik.flint.catalog.Catalogs;
import org.obvavik.flint.content.DeleteRule;
import org.obvavik.flint.indexing.IXMLParser;
import org.obvavik.flint.query.SearchPaging;
import org.obvavik.flint.query.SearchQuery;
import org.obvavik.flint.query.SearchResults;

/**
 * Runs the index jobs in worker threads, and the searches.
 *
 * <p>A job fetches its content, translates it to XML, transforms that XML into iXML with the
 * index's XSLT, turns the iXML into Lucene documents (see {@link IXMLParser}), then replaces the
 * documents matching the content's delete rule with them. Deleted content only has its documents
 * removed. High priority jobs run first.
 */
public final class IndexManager {

  private final ContentFetcher fetcher;

  private final IndexListener listener;

  private final Map<String, ContentTranslatorFactory> factories = new ConcurrentHashMap<>();

  private volatile ContentTranslator defaultTranslator = null;

  private final PriorityBlockingQueue<IndexJob> queue = new PriorityBlockingQueue<>();

  /** The queue of large content, the same as the other without a slow lane. */
  private final PriorityBlockingQueue<IndexJob> slowQueue;

  private final Set<IndexJob> running = ConcurrentHashMap.newKeySet();

  private final List<Thread> workers = new ArrayList<>();

  private volatile boolean stopped = false;

  /**
   * Starts the workers.
   *
   * @param fetcher   supplies the content of the jobs
   * @param listener  told of the progress of jobs
   * @param nbThreads the number of workers
   * @param slowLane  <code>true</code> to run the jobs asked for the slow lane in a worker of their
   *                  own, so that large content does not hold up the others
   */
  public IndexManager(ContentFetcher fetcher, IndexListener listener, int nbThreads, boolean slowLane) {
    this.fetcher = fetcher;
    this.listener = listener;
    this.slowQueue = slowLane ? new PriorityBlockingQueue<>() : this.queue;
    for (int i = 0; i < Math.max(1, nbThreads); i++) {
      this.workers.add(new Thread(() -> work(this.queue), "flint-indexer-" + (i + 1)));
    }
    if (slowLane) this.workers.add(new Thread(() -> work(this.slowQueue), "flint-indexer-slow"));
    for (Thread t : this.workers) {
      t.setDaemon(true);
      t.start();
    }
  }

  /**
   * @param factory a factory of translators, used for the media types it supports
   */
  public void registerTranslatorFactory(ContentTranslatorFactory factory) {
    for (String mediaType : factory.getMimeTypesSupported()) {
      this.factories.put(mediaType, factory);
    }
  }

  /**
   * @param translator the translator of the media types no factory supports
   */
  public void setDefaultTranslator(ContentTranslator translator) {
    this.defaultTranslator = translator;
  }

  /**
   * @param priority the priority of the worker threads
   */
  public void setThreadPriority(int priority) {
    for (Thread t : this.workers) {
      t.setPriority(priority);
    }
  }

  /**
   * Queues a job indexing (or removing) a content.
   *
   * @param contentID the ID of the content, for the fetcher
   * @param type      the type of the content
   * @param index     the index
   * @param requester who asks
   * @param priority  the priority
   * @param slowLane  <code>true</code> for large content
   * @param params    parameters for the index XSLT (may be null)
   */
  public void index(String contentID, ContentType type, Index index, Requester requester,
      IndexJob.Priority priority, boolean slowLane, Map<String, String> params) {
    queue(new IndexJob(contentID, type, index, requester, priority, null, params, false), slowLane);
  }

  /**
   * Queues a job of a batch.
   *
   * @see #index(String, ContentType, Index, Requester, IndexJob.Priority, boolean, Map)
   * @param batch the batch of the job
   */
  public void indexBatch(IndexBatch batch, String contentID, ContentType type, Index index, Requester requester,
      IndexJob.Priority priority, boolean slowLane, Map<String, String> params) {
    batch.setEnder(() -> this.listener.endBatch(batch));
    queue(new IndexJob(contentID, type, index, requester, priority, batch, params, false), slowLane);
  }

  /**
   * Queues a job removing every document of an index.
   *
   * @param index     the index
   * @param requester who asks
   * @param priority  the priority
   */
  public void clear(Index index, Requester requester, IndexJob.Priority priority) {
    queue(new IndexJob(null, null, index, requester, priority, null, null, true), false);
  }

  /**
   * @param index an index or <code>null</code> for all
   * @return the jobs waiting or running for that index
   */
  public List<IndexJob> getStatus(Index index) {
    List<IndexJob> jobs = new ArrayList<>(this.running);
    jobs.addAll(this.queue);
    if (this.slowQueue != this.queue) jobs.addAll(this.slowQueue);
    if (index != null) jobs.removeIf(j -> !j.getIndex().getIndexID().equals(index.getIndexID()));
    return jobs;
  }

  /**
   * Runs a query.
   *
   * @param index  the index
   * @param query  the query
   * @param paging the page of results wanted
   * @return the results
   * @throws IndexException if the index cannot be searched
   */
  public SearchResults query(Index index, SearchQuery query, SearchPaging paging) throws IndexException {
    IndexSearcher searcher = grabSearcher(index);
    try {
      Query q = query.toQuery();
      if (q == null) q = new BooleanQuery.Builder().build();
      int n = Math.max(1, paging.getPage() * paging.getHitsPerPage());
      TopDocs hits = query.getSort() != null ? searcher.search(q, n, query.getSort()) : searcher.search(q, n);
      return new SearchResults(query, hits, paging, searcher, Catalogs.getCatalog(index.getCatalog()));
    } catch (IOException | RuntimeException ex) {
      throw new IndexException("Unable to search " + index + ": " + ex.getMessage(), ex);
    } finally {
      releaseQuietly(index, searcher);
    }
  }

  /**
   * @param index the index
   * @return a reader on its latest content, to release with {@link #release(Index, IndexReader)}
   * @throws IndexException if the index cannot be opened
   */
  public IndexReader grabReader(Index index) throws IndexException {
    return grabSearcher(index).getIndexReader();
  }

  /**
   * @param index the index
   * @return a searcher on its latest content, to release with {@link #release(Index, IndexSearcher)}
   * @throws IndexException if the index cannot be opened
   */
  public IndexSearcher grabSearcher(Index index) throws IndexException {
    try {
      return getIndexIO(index).acquire();
    } catch (IOException | AlreadyClosedException ex) {
      throw new IndexException("Unable to open " + index, ex);
    }
  }

  /**
   * @param index  the index
   * @param reader a reader grabbed from it
   * @throws IndexException if the reader cannot be released
   */
  public void release(Index index, IndexReader reader) throws IndexException {
    try {
      reader.decRef();
    } catch (IOException | AlreadyClosedException ex) {
      throw new IndexException("Unable to release a reader of " + index, ex);
    }
  }

  /**
   * @param index    the index
   * @param searcher a searcher grabbed from it
   * @throws IndexException if the searcher cannot be released
   */
  public void release(Index index, IndexSearcher searcher) throws IndexException {
    release(index, searcher.getIndexReader());
  }

  /**
   * Releases a reader, ignoring errors and null.
   *
   * @param index  the index
   * @param reader a reader grabbed from it, or <code>null</code>
   */
  public void releaseQuietly(Index index, IndexReader reader) {
    if (reader == null) return;
    try {
      release(index, reader);
    } catch (IndexException ex) {
      // released as far as possible
    }
  }

  /**
   * Releases a searcher, ignoring errors and null.
   *
   * @param index    the index
   * @param searcher a searcher grabbed from it, or <code>null</code>
   */
  public void releaseQuietly(Index index, IndexSearcher searcher) {
    if (searcher != null) releaseQuietly(index, searcher.getIndexReader());
  }

  /**
   * Writes the iXML of a content.
   *
   * @param index   the index
   * @param content the content
   * @param params  parameters for the index XSLT (may be null)
   * @param out     where to write the iXML
   * @throws IndexException if the content cannot be translated
   */
  public void contentToIXML(Index index, Content content, Map<String, String> params, Writer out) throws IndexException {
    toIXML(index, content, params, out);
  }

  /**
   * @param index   the index
   * @param content the content
   * @param params  parameters for the index XSLT (may be null)
   * @return the documents the content would be indexed as
   * @throws IndexException if the content cannot be translated
   */
  public List<Document> contentToDocuments(Index index, Content content, Map<String, String> params) throws IndexException {
    return toDocuments(index, content, params, null);
  }

  /**
   * Opens the index if needed.
   *
   * @param index the index
   * @return its IO
   * @throws IndexException if it cannot be opened, with the Lucene exception as cause
   */
  public IndexIO getIndexIO(Index index) throws IndexException {
    IndexIO io = OpenIndexManager.get(index);
    try {
      io.open();
    } catch (IOException ex) {
      throw new IndexException("Unable to open " + index, ex);
    }
    return io;
  }

  /**
   * @param index the index to close (it opens again when used)
   */
  public void closeIndex(Index index) {
    OpenIndexManager.close(index);
  }

  /**
   * Stops the workers (the running jobs end first) and closes the indexes.
   */
  public void stop() {
    this.stopped = true;
    for (Thread t : this.workers) {
      t.interrupt();
    }
    for (Thread t : this.workers) {
      try {
        t.join(10000);
      } catch (InterruptedException ex) {
        Thread.currentThread().interrupt();
        break;
      }
    }
    OpenIndexManager.closeAll();
  }

  private void queue(IndexJob job, boolean slowLane) {
    if (this.stopped) throw new IllegalStateException("The index manager is stopped");
    (slowLane ? this.slowQueue : this.queue).add(job);
  }

  private void work(PriorityBlockingQueue<IndexJob> jobs) {
    while (!this.stopped) {
      IndexJob job;
      try {
        job = jobs.take();
      } catch (InterruptedException ex) {
        return;
      }
      this.running.add(job);
      try {
        run(job);
      } finally {
        this.running.remove(job);
      }
    }
  }

  private void run(IndexJob job) {
    IndexBatch batch = job.getBatch();
    try {
      if (batch != null && batch.startJob()) this.listener.startBatch(batch);
      this.listener.startJob(job);
      IndexIO io = getIndexIO(job.getIndex());
      if (job.isClear()) {
        io.clear();
        job.setSuccessful();
        return;
      }
      Content content = this.fetcher.getContent(job);
      if (content == null) {
        this.listener.error(job, "No content found for " + job.getContentID(), null);
        return;
      }
      boolean deleted = content.isDeleted();
      DeleteRule rule = content.getDeleteRule();
      Query delete = rule == null || rule.getQuery() == null ? null : rule.getQuery().toQuery();
      if (deleted) {
        if (delete == null) this.listener.warn(job, "Deleted content without a delete rule: " + job.getContentID());
        else io.update(delete, Collections.emptyList());
      } else {
        Catalog catalog = Catalogs.newCatalog(job.getIndex().getCatalog());
        io.update(delete, toDocuments(job.getIndex(), content, job.getParameters(), catalog));
      }
      job.setSuccessful();
    } catch (IndexException ex) {
      this.listener.error(job, ex.getMessage(), ex.getCause() != null ? ex.getCause() : ex);
    } catch (IOException | RuntimeException ex) {
      this.listener.error(job, "Unable to index " + job.getContentID() + ": " + ex.getMessage(), ex);
    } finally {
      this.listener.endJob(job);
      if (batch != null && batch.endJob()) this.listener.endBatch(batch);
    }
  }

  private List<Document> toDocuments(Index index, Content content, Map<String, String> params, Catalog catalog)
      throws IndexException {
    StringWriter ixml = new StringWriter();
    toIXML(index, content, params, ixml);
    try {
      return IXMLParser.parse(new StringReader(ixml.toString()), catalog);
    } catch (IOException ex) {
      throw new IndexException("Invalid iXML for " + content.getContentID() + ": " + ex.getMessage(), ex);
    }
  }

  private void toIXML(Index index, Content content, Map<String, String> params, Writer out) throws IndexException {
    String mediaType = content.getMediaType();
    ContentTranslatorFactory factory = mediaType == null ? null : this.factories.get(mediaType);
    ContentTranslator translator = factory == null ? null : factory.createTranslator(mediaType);
    if (translator == null) translator = this.defaultTranslator;
    if (translator == null) throw new IndexException("No translator for " + mediaType, null);
    Templates templates = index.getTemplates(content.getContentType(), mediaType);
    if (templates == null) throw new IndexException("No index XSLT for " + content.getContentType() + " " + mediaType, null);
    Map<String, String> parameters = new HashMap<>(index.getParameters(content));
    if (params != null) parameters.putAll(params);
    try (Reader source = translator.translate(content)) {
      if (source == null) throw new IndexException("No XML for " + content.getContentID(), null);
      Transformer transformer = templates.newTransformer();
      for (Map.Entry<String, String> p : parameters.entrySet()) {
        if (p.getValue() != null) transformer.setParameter(p.getKey(), p.getValue());
      }
      transformer.transform(new StreamSource(source), new StreamResult(out));
    } catch (IOException | TransformerException ex) {
      throw new IndexException("Unable to transform " + content.getContentID() + ": " + ex.getMessage(), ex);
    }
  }
}
