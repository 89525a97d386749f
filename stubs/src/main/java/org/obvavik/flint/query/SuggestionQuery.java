// Stand-in for the search-index library "flint" (org.obvavik.flint), which cannot be had: own code on Lucene 5.5.5.
package org.obvavik.flint.query;

import java.io.IOException;
import java.util.List;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.TermQuery;
import org.obvavik.flint.util.Terms;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * Finds the documents with a term starting with the text of one of the given terms, within a
 * condition; {@link #compute(IndexReader)} must be called before it is run.
 */
public final class SuggestionQuery implements SearchQuery {

  private final List<Term> terms;

  private final Query condition;

  private Query query = null;

  /**
   * @param terms     the partial terms typed
   * @param condition the documents to search in, or <code>null</code> for all
   */
  public SuggestionQuery(List<Term> terms, Query condition) {
    this.terms = terms;
    this.condition = condition;
  }

  /**
   * Expands the partial terms with the terms of the index.
   *
   * @param reader the index reader
   * @throws IOException if thrown while reading the index
   */
  public void compute(IndexReader reader) throws IOException {
    BooleanQuery.Builder any = new BooleanQuery.Builder();
    int count = 0;
    int max = BooleanQuery.getMaxClauseCount();
    for (Term t : this.terms) {
      for (String text : Terms.prefix(reader, t)) {
        if (count++ >= max) break;
        any.add(new TermQuery(new Term(t.field(), text)), Occur.SHOULD);
      }
    }
    BooleanQuery.Builder q = new BooleanQuery.Builder();
    q.add(any.build(), Occur.MUST);
    if (this.condition != null) q.add(this.condition, Occur.FILTER);
    this.query = q.build();
  }

  @Override
  public Query toQuery() {
    return this.query;
  }

  @Override
  public Sort getSort() {
    return null;
  }

  @Override
  public boolean isEmpty() {
    return this.terms.isEmpty() || this.query == null;
  }

  @Override
  public void toXML(XMLWriter xml) throws IOException {
    xml.openElement("suggestion-query", true);
    for (Term t : this.terms) {
      xml.openElement("term");
      xml.attribute("field", t.field());
      xml.attribute("text", t.text());
      xml.closeElement();
    }
    if (this.condition != null) xml.element("condition", this.condition.toString());
    xml.closeElement();
  }
}
