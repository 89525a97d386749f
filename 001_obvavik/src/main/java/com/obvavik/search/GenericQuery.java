/*
 * Combines a free-text question, document types, field facets and value ranges into one Lucene
 * query, which the constructor computes once and then reuses for every call. The nested Builder
 * gathers raw inputs in any order. Its build() has the IndexMaster singleton parse the question
 * text for the chosen database, group and search fields. It also turns dates and sizes into ranges
 * and freezes the facet and range lists as unmodifiable copies. A built query can derive siblings
 * that differ only in their question, and it can write its parameters, combined query and sort
 * order as XML.
 */
package com.obvavik.search;

import com.obvavik.common.util.GenericBuilder;
import com.obvavik.db.Database;
import com.obvavik.db.model.Group;
import com.obvavik.flint.IndexMaster;
import com.obvavik.search.queries.ObvaVikQuery;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.SortedNumericSortField;
import org.apache.lucene.search.SortedSetSortField;
import org.obvavik.flint.query.AnyTermParameter;
import org.obvavik.flint.query.FacetParameter;
import org.obvavik.flint.query.Question;
import org.obvavik.flint.query.SearchQuery;
import org.obvavik.flint.search.Facet;
import org.obvavik.flint.util.Fields;
import org.obvavik.flint.util.Queries;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An 'immutable' search query that provides getters for all the search parameters.
 *
 * <p>The built query requires an IndexMaster for its Analyser.
 *
 * @see #isEmpty()
 */
public final class GenericQuery implements SearchQuery, ObvaVikQuery {

  private static final Logger LOGGER = LoggerFactory.getLogger(GenericSearch.class);

  /**
   * Parsed text part of the search; its own emptiness decides whether it adds a clause to the
   * combined query.
   */
  private final Question _question;

  /**
   * Matches documents that have any of the requested type terms; it is AnyTermParameter.empty()
   * when no type was added.
   */
  private final AnyTermParameter _types;

  private final List<FacetParameter> _facets;

  /**
   * Extra range restrictions, each added as a required clause; toQuery accepts null here as well
   * as an empty list.
   */
  private final List<Ranges.Range> _ranges;

  /**
   * Sort.RELEVANCE when no sort field was given, which toXML detects by identity.
   */
  private final Sort _sort;

  // Cached
  private final Query _query;

  /**
   * Question, types, facets and sort are required, ranges are not. The query is built here once,
   * so a later change to the passed-in lists would not reach the cached query.
   */
  private GenericQuery(Question question, AnyTermParameter types, List<FacetParameter> facets, List<Ranges.Range> ranges, Sort sort) {
    if (question == null) throw new NullPointerException("question");
    if (types == null) throw new NullPointerException("types");
    if (facets == null) throw new NullPointerException("facets");
    if (sort == null) throw new NullPointerException("sort");
    this._question = question;
    this._types = types;
    this._facets = facets;
    this._sort = sort;
    this._ranges = ranges;
    this._query = toQuery(question, types, facets, ranges);
  }

  public Question question() {

    return this._question;
  }

  @Override
  public Sort getSort() {

    return this._sort;
  }

  /**
   * True when the combined query is null, which toQuery returns when question, types, facets and
   * ranges all contribute nothing.
   */
  @Override
  public boolean isEmpty() {

    // An empty question
    return (this._query == null);
  }

  @Override
  public Query toQuery() {

    return this._query;
  }

  /**
   * Return a new generic query based on given question.
   *
   * <p>Copies the type, facets, range and sort parameters.
   */
  public GenericQuery newGenericQuery(Question q) {

    // Shares the same types, facet, range and sort instances with this query; only the question
    // and the recomputed cached query differ.
    return new GenericQuery(q, this._types, this._facets, this._ranges, this._sort);
  }

  @Override
  public void toXML(XMLWriter xml) throws IOException {

    // The root element and its empty flag are always written; every other detail is written only
    // for a non-empty query.
    xml.openElement("generic-query", true);
    xml.attribute("empty", Boolean.toString(isEmpty()));
    if (!isEmpty()) {
      xml.attribute("query", this._query.toString());
      if (this._question != null)
        this._question.toXML(xml);
      if (this._types != null)
        this._types.toXML(xml);
      for (FacetParameter f : this._facets) {
        f.toXML(xml);
      }
      Ranges.toXML(this._ranges, xml);
      // Relevance order is recognised by identity with Sort.RELEVANCE, the builder default, and
      // written as a single by attribute. Any other sort lists each SortField in priority order
      // with its field, type name and reverse flag.
      xml.openElement("sort", (this._sort != Sort.RELEVANCE));
      if (this._sort == Sort.RELEVANCE) {
        xml.attribute("by", "relevance");
      } else {
        xml.attribute("by", "fields");
        for (SortField sf : this._sort.getSort()) {
          xml.openElement("sortfield");
          xml.attribute("field", sf.getField());
          xml.attribute("type", sf.getType().name());
          xml.attribute("reverse", Boolean.toString(sf.getReverse()));
          xml.closeElement();
        }
      }
      xml.closeElement();
    }
    xml.closeElement();
  }

  /**
   * Return a new boolean query which is the combination of mandatory clauses and optional clause.
   *
   * <p>e.g. "+(everyTerm) +(someTerm) +noTerm anyTerm another"
   *
   * @param question The question
   * @param types    The types parameter
   * @param facets   The list of facet parameter
   * @param ranges   The list of ranges (may be null)
   *
   * @return The query or <code>null</code> or an empty result.
   */
  private static Query toQuery(Question question, AnyTermParameter types, List<FacetParameter> facets, List<Ranges.Range> ranges) {

    // Starts from null so that each part either becomes the query or is ANDed onto what came
    // before; if no part applies, null is returned.
    Query query = null;
    // Text search
    if (!question.isEmpty()) {
      query = question.toQuery();
    }
    // Types selection
    if (!types.isEmpty()) {
      Query hasType = types.toQuery();
      // Example: question "report" plus type "pdf" gives an AND of the question query and the
      // any-type query; with an empty question the type query stands alone.
      query = (query != null) ? Queries.and(new Query[]{query, hasType}) : hasType;
    }
    // Add facets & ranges to query
    if (!facets.isEmpty() || (ranges != null && !ranges.isEmpty())) {
      // Facets and ranges share one boolean query in which every clause is required, so a document
      // must match all facet values and fall within every range.
      BooleanQuery fq = new BooleanQuery();
      for (FacetParameter f : facets) {
        fq.add(f.toQuery(), BooleanClause.Occur.MUST);
      }
      if (ranges != null && !ranges.isEmpty()) {
        for (Ranges.Range r : ranges) {
          fq.add(r.toParameter().toQuery(), BooleanClause.Occur.MUST);
        }
      }
      // Combine with the facets and ranges
      query = query != null ? Queries.and(new Query[]{query, fq}) : fq;
    }
    return query;
  }

  /**
   * The builder for this query.
   *
   */
  public static final class Builder implements GenericBuilder<GenericQuery> {

    /**
     * Field holding document types; each value passed to addType becomes a term on it.
     */
    protected static final String TYPE_FIELD = "pstype";

    protected static final String LASTMODIFIED_FIELD = "psmodifieddate-numeric";

    protected static final String SIZE_FIELD = "pssize";

    private String _question = null;

    private final List<Ranges.Range> _ranges = new ArrayList<>();

    private final List<Term> _types = new ArrayList<>();

    private final List<String> _fields = new ArrayList<>();

    /**
     * Stays null until a facet is added, and resetFieldFacets sets it back to null; build treats
     * null and empty alike.
     */
    private List<FacetParameter> _facets = null;

    private Group _group;
    private Database _db;

    /**
     * Created by the first valid sort field; insertion order is the sort priority, with earlier
     * fields deciding first.
     */
    private List<SortField> _sort = null;

    private Date _from = null;
    private Date _to = null;
    private Integer _minSize = null;
    private Integer _maxSize = null;

    public Builder question(String question) {
      this._question = question;
      return this;
    }

    public Builder addRange(Ranges.Range range) {
      if (range != null) {
        this._ranges.add(range);
      }
      return this;
    }

    public Builder addType(String type) {
      // Null or empty types are logged and dropped rather than added as a term with no text.
      if (type != null && type.length() > 0) {
        Term t = new Term(TYPE_FIELD, type);
        this._types.add(t);
      } else {
        LOGGER.info("Attempted to add empty type - ignored");
      }
      return this;
    }

    public Builder from(Date from) {
      this._from = from;
      return this;
    }

    public Builder to(Date to) {
      this._to = to;
      return this;
    }

    public Builder minSize(Integer min) {
      this._minSize = min;
      return this;
    }

    public Builder maxSize(Integer max) {
      this._maxSize = max;
      return this;
    }

    public Builder addSetSortField(String field, boolean reverse) {
      // Names rejected by Fields.isValidName are skipped without notice, here and in the other two
      // sort adders. If none are accepted, the query falls back to relevance.
      if (Fields.isValidName(field)) {
        if (this._sort == null) this._sort = new ArrayList<>();
        this._sort.add(new SortedSetSortField(field, reverse));
      }
      return this;
    }

    public Builder addSortField(String field, SortField.Type type, boolean reverse) {
      if (Fields.isValidName(field)) {
        if (this._sort == null) this._sort = new ArrayList<>();
        this._sort.add(new SortField(field, type, reverse));
      }
      return this;
    }

    public Builder addNumericSortField(String field, SortField.Type type, boolean reverse) {
      if (Fields.isValidName(field)) {
        if (this._sort == null) this._sort = new ArrayList<>();
        this._sort.add(new SortedNumericSortField(field, type, reverse));
      }
      return this;
    }

    public Builder addSearchField(String field) {
      this._fields.add(field);
      return this;
    }

    public Builder addFieldFacet(Facet facet, String value) {
      if (this._facets == null)
        this._facets = new ArrayList<>();
      FacetParameter fp = new FacetParameter(facet, value);
      // The list is created even when the facet turns out empty, but only non-empty facets are
      // kept.
      if (!fp.isEmpty())
        this._facets.add(fp);
      return this;
    }

    public Builder group(Group group) {
      this._group = group;
      return this;
    }

    public Builder database(Database db) {
      this._db = db;
      return this;
    }

    @Override
    public GenericQuery build() {
      // Question parsing goes through the IndexMaster. A null question text is passed as an empty
      // string, and the database, group and search fields are handed over as set on the builder.
      IndexMaster master = IndexMaster.getInstance();
      // Parse question
      String q = this._question != null ? this._question : "";
      LOGGER.debug("Parsing question: {}", q);
      Question question = master.newQuestion(this._db, this._group, this._fields, q);
      // Special types
      AnyTermParameter types = this._types.size() > 0 ? new AnyTermParameter(this._types) : AnyTermParameter.empty();
      // Add facets
      List<FacetParameter> facets = null;
      // Copies the facets into an unmodifiable list, so later addFieldFacet or resetFieldFacets
      // calls on the builder leave the built query unchanged.
      if (this._facets != null && !this._facets.isEmpty()) {
        facets = Collections.unmodifiableList(new ArrayList<>(this._facets));
      } else {
        facets = Collections.emptyList();
      }
      // Produce sort field
      Sort sort = Sort.RELEVANCE;
      // Array order follows the order in which sort fields were added.
      if (this._sort != null && !this._sort.isEmpty()) {
        sort = new Sort(this._sort.toArray(new SortField[this._sort.size()]));
      }
      // Add from/to as range
      List<Ranges.Range> allRanges = new ArrayList<>(this._ranges);
      // Either date alone is enough; the other bound stays null, giving an open-ended range on the
      // last-modified field.
      if (this._from != null || this._to != null) {
        allRanges.add(new Ranges.DateRange(LASTMODIFIED_FIELD, this._from, this._to, true));
      }
      // Add size as range
      if (this._minSize != null || this._maxSize != null) {
        // Example: minSize(1000) with no maxSize adds a size range with only a lower bound.
        allRanges.add(new Ranges.NumberRange(SIZE_FIELD, this._minSize, this._maxSize, true, true));
      }
      List<Ranges.Range> ranges = null;
      // Explicit ranges come first, then the date range, then the size range.
      if (!allRanges.isEmpty()) {
        ranges = Collections.unmodifiableList(allRanges);
      } else {
        ranges = Collections.emptyList();
      }

      return new GenericQuery(question, types, facets, ranges, sort);
    }

    /**
     * Drops the field facets added so far, so that the builder can be used for another group.
     *
     * @return this builder
     */
    public Builder resetFieldFacets() {
      // Only the facets are cleared; question, types, ranges, sort, dates and sizes stay as set.
      this._facets = null;
      return this;
    }
  }
}
