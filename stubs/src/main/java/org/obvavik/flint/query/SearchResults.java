// Stand-in for the search-index library "flint" (org.obvavik.flint), which cannot be had: own code on Lucene 5.5.5.
package org.obvavik.flint.query;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.AlreadyClosedException;
import org.obvavik.flint.IndexException;
import org.obvavik.flint.catalog.Catalog;
import org.obvavik.flint.util.Dates;
import org.obvavik.flint.util.Documents;
import org.obvavik.flint.util.Fields;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * The results of a query up to the requested page; the documents of that page are loaded when the
 * results are made, so they stay readable after the searcher is released.
 */
public final class SearchResults {

  private final SearchQuery query;

  private final IndexSearcher searcher;

  private final ScoreDoc[] scoreDocs;

  private final int total;

  private final SearchPaging paging;

  private final Catalog catalog;

  private final Map<Integer, Document> documents = new HashMap<>();

  private final Set<String> words = new HashSet<>();

  private final List<String> extractFields = new ArrayList<>();

  private int timezone = 0;

  /**
   * Runs nothing: made by the index manager from the hits it found.
   *
   * @param query    the query
   * @param hits     the hits up to the last of the page
   * @param paging   the page
   * @param searcher the searcher used
   * @param catalog  the catalog of the index (may be null)
   * @throws IOException if the documents of the page cannot be read
   */
  public SearchResults(SearchQuery query, TopDocs hits, SearchPaging paging, IndexSearcher searcher, Catalog catalog)
      throws IOException {
    this.query = query;
    this.searcher = searcher;
    this.scoreDocs = hits.scoreDocs;
    this.total = hits.totalHits;
    this.paging = paging;
    this.catalog = catalog;
    for (int i = paging.getFirstHit() - 1; i < this.scoreDocs.length; i++) {
      this.documents.put(this.scoreDocs[i].doc, searcher.doc(this.scoreDocs[i].doc));
    }
    if (query.toQuery() != null) {
      Set<Term> terms = new HashSet<>();
      searcher.createNormalizedWeight(query.toQuery(), false).extractTerms(terms);
      for (Term t : terms) {
        this.words.add(t.text());
      }
    }
  }

  /** @return the total number of hits. */
  public int getTotalNbOfResults() {
    return this.total;
  }

  /** @return the hits up to the last of the page. */
  public ScoreDoc[] getScoreDoc() {
    return this.scoreDocs;
  }

  /**
   * @param id the Lucene ID of a document
   * @return the document
   * @throws IndexException if it cannot be read
   */
  public Document getDocument(int id) throws IndexException {
    Document doc = this.documents.get(id);
    if (doc != null) return doc;
    try {
      return this.searcher.doc(id);
    } catch (IOException | AlreadyClosedException ex) {
      throw new IndexException("Unable to load document " + id, ex);
    }
  }

  /** @return the searcher that found the results. */
  public IndexSearcher searcher() {
    return this.searcher;
  }

  /** @return the query. */
  public SearchQuery query() {
    return this.query;
  }

  /**
   * @param field a field whose extract around the words searched is added to each document
   */
  public void addExtractField(String field) {
    if (!this.extractFields.contains(field)) this.extractFields.add(field);
  }

  /**
   * @param minutes the offset from UTC of the time zone in which dates are shown, in minutes
   */
  public void setTimeZone(int minutes) {
    this.timezone = minutes;
  }

  /**
   * Writes the page of results as XML.
   *
   * @param xml where to write
   * @throws IOException if thrown by the writer
   */
  public void toXML(XMLWriter xml) throws IOException {
    xml.openElement("search-results", true);
    xml.attribute("total-results", this.total);
    xml.attribute("page", this.paging.getPage());
    xml.attribute("page-size", this.paging.getHitsPerPage());
    xml.attribute("total-pages", this.paging.getPageCount(this.total));
    if (this.total > 0) {
      xml.attribute("first-result", this.paging.getFirstHit());
      xml.attribute("last-result", this.paging.getLastHit(this.total));
    }
    this.query.toXML(xml);
    xml.openElement("documents", true);
    for (int i = this.paging.getFirstHit() - 1; i < this.scoreDocs.length; i++) {
      xml.openElement("document", true);
      if (!Float.isNaN(this.scoreDocs[i].score)) xml.attribute("score", Float.toString(this.scoreDocs[i].score));
      Document doc = this.documents.get(this.scoreDocs[i].doc);
      for (IndexableField f : doc.getFields()) {
        fieldToXML(f, xml);
      }
      extractToXML(doc, xml);
      xml.closeElement();
    }
    xml.closeElement();
    xml.closeElement();
  }

  private void fieldToXML(IndexableField f, XMLWriter xml) throws IOException {
    String value = Fields.toString(f);
    if (value == null) return;
    xml.openElement("field", false);
    xml.attribute("name", f.name());
    if (f.numericValue() != null) {
      Number n = f.numericValue();
      xml.attribute("numeric-type", n instanceof Integer ? "int" : n instanceof Long ? "long" : n instanceof Float ? "float" : "double");
    } else if ((this.catalog != null && this.catalog.getResolution(f.name()) != null) && Dates.isLuceneDate(value)) {
      try {
        if (value.length() > 8) xml.attribute("datetime", Dates.toISODateTime(value, this.timezone * 60000));
        else xml.attribute("date", Dates.toISODate(value));
      } catch (ParseException ex) {
        // not a date after all: the value is written as it is
      }
    }
    xml.writeText(value);
    xml.closeElement();
  }

  private void extractToXML(Document doc, XMLWriter xml) throws IOException {
    for (String field : this.extractFields) {
      for (IndexableField f : doc.getFields(field)) {
        for (String word : this.words) {
          String extract = Documents.extract(Fields.toString(f), word, 200);
          if (extract != null) {
            xml.openElement("extract", false);
            xml.attribute("name", field);
            xml.writeXML(extract);
            xml.closeElement();
            return;
          }
        }
      }
    }
  }
}
