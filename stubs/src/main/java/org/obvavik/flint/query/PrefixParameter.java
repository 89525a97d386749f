// Stand-in for the search-index library "flint" (org.obvavik.flint), which cannot be had: own code on Lucene 5.5.5.
package org.obvavik.flint.query;

import java.io.IOException;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * Matches the documents with a term of the field starting with the prefix.
 */
public final class PrefixParameter implements SearchParameter {

  private final String field;

  private final String value;

  /**
   * @param field the field
   * @param value the value
   */
  public PrefixParameter(String field, String value) {
    this.field = field;
    this.value = value;
  }

  @Override
  public Query toQuery() {
    return isEmpty() ? null : new PrefixQuery(new Term(this.field, this.value));
  }

  @Override
  public boolean isEmpty() {
    return this.field == null || this.value == null || this.value.isEmpty();
  }

  @Override
  public void toXML(XMLWriter xml) throws IOException {
    xml.openElement("prefix-parameter");
    if (this.field != null) xml.attribute("field", this.field);
    if (this.value != null) xml.attribute("value", this.value);
    xml.closeElement();
  }
}
