// Stand-in for the search-index library "flint" (org.obvavik.flint), which cannot be had: own code on Lucene 5.5.5.
package org.obvavik.flint.query;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * Matches the documents with any of the terms.
 */
public final class AnyTermParameter implements SearchParameter {

  private static final AnyTermParameter EMPTY = new AnyTermParameter(Collections.emptyList());

  private final List<Term> terms;

  /**
   * @param terms the terms
   */
  public AnyTermParameter(List<Term> terms) {
    this.terms = terms;
  }

  /** @return a parameter without terms. */
  public static AnyTermParameter empty() {
    return EMPTY;
  }

  @Override
  public Query toQuery() {
    if (isEmpty()) return null;
    BooleanQuery.Builder any = new BooleanQuery.Builder();
    for (Term t : this.terms) {
      any.add(new TermQuery(t), Occur.SHOULD);
    }
    return any.build();
  }

  @Override
  public boolean isEmpty() {
    return this.terms.isEmpty();
  }

  @Override
  public void toXML(XMLWriter xml) throws IOException {
    xml.openElement("any-term-parameter", true);
    for (Term t : this.terms) {
      xml.openElement("term");
      xml.attribute("field", t.field());
      xml.attribute("text", t.text());
      xml.closeElement();
    }
    xml.closeElement();
  }
}
