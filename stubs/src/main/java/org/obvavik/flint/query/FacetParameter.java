// Stand-in for the search-index library "flint" (org.obvavik.flint), which cannot be had: own code on Lucene 5.5.5.
package org.obvavik.flint.query;

import java.io.IOException;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.obvavik.flint.search.Facet;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * Matches the documents having a value of the field of a facet.
 */
public final class FacetParameter implements SearchParameter {

  private final Facet facet;

  private final String value;

  /**
   * @param facet the facet
   * @param value the selected value
   */
  public FacetParameter(Facet facet, String value) {
    this.facet = facet;
    this.value = value;
  }

  @Override
  public Query toQuery() {
    return isEmpty() ? null : new TermQuery(new Term(this.facet.name(), this.value));
  }

  @Override
  public boolean isEmpty() {
    return this.facet == null || this.value == null || this.value.isEmpty();
  }

  @Override
  public void toXML(XMLWriter xml) throws IOException {
    xml.openElement("facet-parameter");
    if (this.facet != null) xml.attribute("field", this.facet.name());
    if (this.value != null) xml.attribute("value", this.value);
    xml.closeElement();
  }
}
