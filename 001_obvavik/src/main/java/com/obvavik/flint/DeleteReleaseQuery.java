package com.obvavik.flint;

import org.obvavik.xmlwriter.XMLWriter;

import java.io.IOException;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.TermQuery;
import org.obvavik.flint.query.SearchQuery;

/**
 * A query to remove releases of a document.
 *
 * <p>This query is solely intended to delete content - not to search it!
 */
public final class DeleteReleaseQuery implements SearchQuery {

  /**
   * Built once in the constructor; toQuery returns this same instance on every call.
   */
  private final BooleanQuery query = new BooleanQuery();

  /**
   * Generates a query to delete all the content belonging to the specified URI ID.
   *
   * @param uriID    The uri ID of the document to update/remove content for.
   *
   * @return The corresponding query.
   */
  public static DeleteReleaseQuery newDeleteAllReleasesQuery(Long uriID) {
    // uriID must not be null here: it is unboxed for Long.toString, which throws
    // NullPointerException on null.
    return new DeleteReleaseQuery(uriID, null);
  }

  /**
   * Generates a query to delete all the content belonging to the specified URI ID and the
   * specific release ID.
   *
   * @param uriID    The uri ID of the document to update/remove content for.
   * @param releaseID    The release ID of the document that should be removed.
   *
   * @return The corresponding query.
   */
  public static DeleteReleaseQuery newDeleteSingleReleaseQuery(Long uriID, Long releaseID) {
    return new DeleteReleaseQuery(uriID, releaseID);
  }

  /** Private constructor */
  private DeleteReleaseQuery(Long uriID, Long releaseID) {
    // A release ID takes precedence: when it is given, uriID is ignored and only documents with
    // that release ID match.
    if (releaseID != null) { // we're deleting a single release
      this.query.add(new TermQuery(new Term("psreleaseid", Long.toString(releaseID))), BooleanClause.Occur.MUST);
    } else { // we're deleting the entire URI
      // Two SHOULD clauses and no MUST, so either psid form matches; e.g. uri ID 42 matches "42"
      // and "42#version".
      this.query.add(new TermQuery(new Term("psid", Long.toString(uriID)+"#version")), BooleanClause.Occur.SHOULD);
      this.query.add(new TermQuery(new Term("psid", Long.toString(uriID))), BooleanClause.Occur.SHOULD);
    }
  }

  // SearchQuery methods
  // ----------------------------------------------------------------------------------------------

  /**
   * @return 'psid'
   */
  public String getField() {
    return "psid";
  }

  /** {@inheritDoc} */
  public String getPredicate() {
    return null;
  }

  /** {@inheritDoc} */
  public boolean isEmpty() {
    // Always false, since the constructor always adds at least one clause.
    return false;
  }

  /** {@inheritDoc} */
  public Sort getSort() {
    return null;
  }

  /** {@inheritDoc} */
  public Query toQuery() {
    return this.query;
  }

  /** {@inheritDoc} */
  public void toXML(XMLWriter xml) throws IOException {
    xml.openElement("delete-release-query", true);
    xml.attribute("query", this.query.toString());
    xml.closeElement();
  }

}
