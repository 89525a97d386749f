// Stand-in for the search-index library "flint" (org.obvavik.flint), which cannot be had: own code on Lucene 5.5.5.
package org.obvavik.flint.query;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.queryparser.flexible.core.QueryNodeException;
import org.apache.lucene.queryparser.flexible.standard.StandardQueryParser;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * A query written in the standard query syntax, with fields named, sorted by fields.
 */
public final class PredicateSearchQuery implements SearchQuery {

  /** The field of the words of the predicate that name no field. */
  public static final String DEFAULT_FIELD = "fulltext";

  private final String predicate;

  private final Analyzer analyzer;

  private final String orderBy;

  private Query query = null;

  private boolean parsed = false;

  /**
   * @param predicate the query text
   * @param analyzer  the analyzer of the index
   * @param orderBy   comma-separated fields to sort by (a leading '-' sorts descending), or
   *                  <code>null</code> for relevance
   */
  public PredicateSearchQuery(String predicate, Analyzer analyzer, String orderBy) {
    this.predicate = predicate;
    this.analyzer = analyzer;
    this.orderBy = orderBy;
  }

  @Override
  public Query toQuery() {
    if (!this.parsed && !isEmpty()) {
      try {
        this.query = new StandardQueryParser(this.analyzer).parse(this.predicate, DEFAULT_FIELD);
      } catch (QueryNodeException ex) {
        throw new IllegalArgumentException("Invalid predicate: " + this.predicate, ex);
      }
      this.parsed = true;
    }
    return this.query;
  }

  @Override
  public Sort getSort() {
    if (this.orderBy == null || this.orderBy.trim().isEmpty()) return null;
    List<SortField> fields = new ArrayList<>();
    for (String f : this.orderBy.split(",")) {
      String name = f.trim();
      if (name.isEmpty()) continue;
      boolean reverse = name.charAt(0) == '-';
      fields.add(new SortField(reverse ? name.substring(1) : name, SortField.Type.STRING, reverse));
    }
    return fields.isEmpty() ? null : new Sort(fields.toArray(new SortField[0]));
  }

  @Override
  public boolean isEmpty() {
    return this.predicate == null || this.predicate.trim().isEmpty();
  }

  @Override
  public void toXML(XMLWriter xml) throws IOException {
    xml.openElement("predicate-query", false);
    if (this.orderBy != null) xml.attribute("sort", this.orderBy);
    if (this.predicate != null) xml.writeText(this.predicate);
    xml.closeElement();
  }
}
