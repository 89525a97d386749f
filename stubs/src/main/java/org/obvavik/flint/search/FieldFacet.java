// Stand-in for the search-index library "flint" (org.obvavik.flint), which cannot be had: own code on Lucene 5.5.5.
package org.obvavik.flint.search;

import java.io.IOException;
import java.util.Collection;
import java.util.TreeSet;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.SimpleCollector;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.FixedBitSet;
import org.obvavik.flint.util.Bucket;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * Counts the documents matching a base query for each term of a field.
 */
public final class FieldFacet implements Facet {

  /** How many values are kept when no size is given. */
  public static final int DEFAULT_SIZE = 10;

  private final String field;

  private final Collection<String> values;

  private Bucket<String> counts = null;

  private int total = 0;

  private FieldFacet(String field, Collection<String> values) {
    this.field = field;
    this.values = values;
  }

  /**
   * @param field  the field
   * @param reader the index reader to read its terms from
   * @return the facet, not computed
   * @throws IOException if thrown while reading the index
   */
  public static FieldFacet newFacet(String field, IndexReader reader) throws IOException {
    Collection<String> values = new TreeSet<>();
    for (LeafReaderContext leaf : reader.leaves()) {
      Terms terms = leaf.reader().terms(field);
      if (terms == null) continue;
      TermsEnum te = terms.iterator();
      for (BytesRef t = te.next(); t != null; t = te.next()) {
        values.add(t.utf8ToString());
      }
    }
    return new FieldFacet(field, values);
  }

  @Override
  public String name() {
    return this.field;
  }

  /**
   * Counts the documents of the base query for the most frequent values.
   *
   * @param searcher the searcher
   * @param base     the base query or <code>null</code> for all documents
   * @throws IOException if thrown while reading the index
   */
  public void compute(IndexSearcher searcher, Query base) throws IOException {
    compute(searcher, base, DEFAULT_SIZE);
  }

  /**
   * Counts the documents of the base query for the most frequent values.
   *
   * @param searcher the searcher
   * @param base     the base query or <code>null</code> for all documents
   * @param size     how many values to keep
   * @throws IOException if thrown while reading the index
   */
  public void compute(IndexSearcher searcher, Query base, int size) throws IOException {
    IndexReader reader = searcher.getIndexReader();
    FixedBitSet matches = new FixedBitSet(Math.max(1, reader.maxDoc()));
    searcher.search(base == null ? new MatchAllDocsQuery() : base, new SimpleCollector() {
      private int docBase;

      @Override
      protected void doSetNextReader(LeafReaderContext context) {
        this.docBase = context.docBase;
      }

      @Override
      public void collect(int doc) {
        matches.set(this.docBase + doc);
      }

      @Override
      public boolean needsScores() {
        return false;
      }
    });
    this.total = matches.cardinality();
    Bucket<String> bucket = new Bucket<>(size);
    for (String value : this.values) {
      int count = 0;
      BytesRef bytes = new BytesRef(value);
      for (LeafReaderContext leaf : reader.leaves()) {
        Terms terms = leaf.reader().terms(this.field);
        if (terms == null) continue;
        TermsEnum te = terms.iterator();
        if (!te.seekExact(bytes)) continue;
        PostingsEnum docs = te.postings(null, PostingsEnum.NONE);
        for (int d = docs.nextDoc(); d != DocIdSetIterator.NO_MORE_DOCS; d = docs.nextDoc()) {
          if (matches.get(leaf.docBase + d)) count++;
        }
      }
      if (count > 0) bucket.add(value, count);
    }
    this.counts = bucket;
  }

  @Override
  public void toXML(XMLWriter xml) throws IOException {
    xml.openElement("facet", true);
    xml.attribute("name", this.field);
    xml.attribute("type", "field");
    xml.attribute("computed", Boolean.toString(this.counts != null));
    if (this.counts != null) {
      xml.attribute("total", this.total);
      for (String value : this.counts) {
        xml.openElement("term");
        xml.attribute("field", this.field);
        xml.attribute("text", value);
        xml.attribute("cardinality", this.counts.count(value));
        xml.closeElement();
      }
    }
    xml.closeElement();
  }
}
