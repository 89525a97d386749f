/*
 * Builds a Lucene query that finds image documents by media type. It can be narrowed by facets, a
 * modification date range, a size range, an ancestor folder and a lowercase title prefix. The
 * nested Builder collects these inputs, turns each one into a query parameter object and hands
 * them to the constructor. The constructor normalises the formats to an EnumSet and computes the
 * combined query once. Every query requires the document type "document" and at least one media
 * type, with the other parameters added as required clauses. The cached query backs both toQuery
 * and isEmpty, and toXML writes out each parameter and the sort order.
 */
package com.obvavik.search;

import com.obvavik.common.util.GenericBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;

import org.apache.lucene.document.DateTools;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TermQuery;
import org.obvavik.flint.query.AnyTermParameter;
import org.obvavik.flint.query.DateParameter;
import org.obvavik.flint.query.FacetParameter;
import org.obvavik.flint.query.NumericRange;
import org.obvavik.flint.query.PrefixParameter;
import org.obvavik.flint.query.SearchQuery;
import org.obvavik.flint.query.TermParameter;
import org.obvavik.flint.search.Facet;
import org.obvavik.flint.util.Fields;
import org.obvavik.flint.util.Queries;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * A search query that provides getters for all the search parameters.
 *
 */
public final class GraphicsQuery implements SearchQuery {

  /**
   * Type field whose "document" term every query requires, which keeps folders out of the results.
   */
  protected static final String TYPE_FIELD = "pstype";

  /**
   * Never empty after construction: when no format is requested, it holds every format.
   */
  private final EnumSet<ImageFormat> _formats;

  private final List<FacetParameter> _facets;

  private final DateParameter _when;

  private final NumericRange<Integer> _size;

  private final PrefixParameter _prefix;

  private final TermParameter _folder;

  private final Sort _sort;

  // Cached
  private final Query _query;

  /**
   * Supported image formats and their media types.
   */
  public enum ImageFormat {
    /**
     * Each constant pairs a format with the media type that is matched on the psmediatype field.
     */
    JPEG("image/jpeg"), GIF("image/gif"), PNG("image/png"), BMP("image/bmp"), SVG("image/svg+xml");

    private String _mediatype;

    private ImageFormat(String mediatype) {
      this._mediatype = mediatype;
    }

    public String mediatype() {
      return this._mediatype;
    }

    public Term toTerm() {
      return new Term("psmediatype", this._mediatype);
    }
  }

  private GraphicsQuery(Collection<ImageFormat> formats, List<FacetParameter> facets, DateParameter when, NumericRange<Integer> size, TermParameter folder, PrefixParameter prefix, Sort sort) {
    if (formats == null) throw new NullPointerException("formats");
    if (facets == null) throw new NullPointerException("facets");
    if (sort == null) throw new NullPointerException("sort");
    // EnumSet.copyOf drops duplicates and iterates in declaration order; for example, adding PNG,
    // JPEG, PNG yields {JPEG, PNG}.
    this._formats = formats.isEmpty() ? EnumSet.allOf(ImageFormat.class) : EnumSet.copyOf(formats);
    this._facets = facets;
    this._sort = sort;
    this._when = when;
    this._size = size;
    this._folder = folder;
    this._prefix = prefix;
    // Uses the normalised format set rather than the raw collection, so an empty request searches
    // all formats.
    this._query = toQuery(this._formats, facets, when, size, folder, prefix);
  }

  @Override
  public Sort getSort() {

    return this._sort;
  }

  @Override
  public boolean isEmpty() {

    // An empty question
    return (this._query == null);
  }

  @Override
  public Query toQuery() {

    return this._query;
  }

  @Override
  public void toXML(XMLWriter xml) throws IOException {

    // The root element and empty flag are always written; the details follow only when the query
    // is non-null.
    xml.openElement("graphic-query", true);
    xml.attribute("empty", Boolean.toString(isEmpty()));
    if (!isEmpty()) {
      xml.attribute("query", this._query.toString());
      xml.openElement("image-formats");
      // Lists formats in enum declaration order, with both the constant name and the media type.
      for (ImageFormat f : this._formats) {
        xml.openElement("format");
        xml.attribute("name", f.name());
        xml.attribute("mediatype", f.mediatype());
        xml.closeElement();
      }
      xml.closeElement();
      for (FacetParameter f : this._facets) {
        f.toXML(xml);
      }
      if (this._when != null)
        this._when.toXML(xml);
      if (this._size != null)
        this._size.toXML(xml);
      if (this._folder != null)
        this._folder.toXML(xml);
      if (this._prefix != null)
        this._prefix.toXML(xml);
      // Relevance is detected by identity with the builder's default Sort.RELEVANCE; otherwise
      // each SortField is written in priority order.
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
   * @param formats  Image formats
   * @param facets   The list of facet parameter
   * @param when     When the image was modified
   * @param size     The range of possible size
   * @param folder   The term where the image is defined in the folder structure
   * @param prefix   Matching the beginning of a string (like a regular expression with a ^)
   *
   * @return The query or <code>null</code> or an empty result.
   */
  private static Query toQuery(EnumSet<ImageFormat> formats, List<FacetParameter> facets, DateParameter when, NumericRange<Integer> size, TermParameter folder,
      PrefixParameter prefix) {

    // The formats clause is always built, so each query starts from a match on any selected media
    // type, ANDed with the document type.
    Query query;

    // Formats
    query = toQuery(formats).toQuery();

    // Add only regular documents (no folders)
    query = Queries.and(new Query[]{query, new TermQuery(new Term(TYPE_FIELD, "document"))});

    // Add facets & other parameters to query
    if (!facets.isEmpty() || when != null || size != null || folder != null || prefix != null) {
      // All remaining parameters are required clauses in one boolean query. For example, a folder
      // plus a prefix keeps only images under that ancestor whose title starts with the prefix.
      BooleanQuery fq = new BooleanQuery();
      for (FacetParameter f : facets) {
        fq.add(f.toQuery(), BooleanClause.Occur.MUST);
      }
      if (when != null) {
        fq.add(when.toQuery(), BooleanClause.Occur.MUST);
      }
      if (size != null) {
        fq.add(size.toQuery(), BooleanClause.Occur.MUST);
      }
      if (folder != null) {
        fq.add(folder.toQuery(), BooleanClause.Occur.MUST);
      }
      if (prefix != null) {
        fq.add(prefix.toQuery(), BooleanClause.Occur.MUST);
      }
      query = query != null ? Queries.and(new Query[]{query, fq}) : fq;
    }
    return query;
  }

  /**
   * Return a parameter matching any of the given image formats (all formats if none given).
   *
   * @param formats Image formats
   *
   * @return The parameter matching the media types of the formats.
   */
  private static AnyTermParameter toQuery(EnumSet<ImageFormat> formats) {

    // One term per format on the media type field, in the set's iteration order; a document
    // matches when it has any of them.
    List<Term> terms = new ArrayList<>();
    if (formats.size() == 0) {
      for (ImageFormat f : ImageFormat.values()) {
        terms.add(f.toTerm());
      }
    } else {
      for (ImageFormat f : formats) {
        terms.add(f.toTerm());
      }
    }
    return new AnyTermParameter(terms);
  }

  /**
   * The builder for this query.
   *
   */
  public static final class Builder implements GenericBuilder<GraphicsQuery> {

    /**
     * The folder value given to the builder becomes a term on this field.
     */
    protected static final String FOLDER_FIELD = "psancestor";

    protected static final String TITLE_FIELD = "pstitle";

    /**
     * Also the field for the date range; addSortField treats sorting on it as a special case.
     */
    protected static final String LASTMODIFIED_FIELD = "psmodifieddate-numeric";

    protected static final String SIZE_FIELD = "pssize";

    private String _prefix = null;

    private String _folder = null;

    private final List<ImageFormat> _formats = new ArrayList<>();

    private final List<String> _fields = new ArrayList<>();

    private List<FacetParameter> _facets = null;

    private List<SortField> _sort = null;

    private Date _from = null;
    private Date _to = null;
    private Integer _minSize = null;
    private Integer _maxSize = null;

    public Builder prefix(String prefix) {
      this._prefix = prefix;
      return this;
    }

    public Builder folder(String folder) {
      this._folder = folder;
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

    public Builder addFormat(ImageFormat format) {
      if (format != null)
        this._formats.add(format);
      return this;
    }

    public Builder addSortField(String field) {
      if (Fields.isValidName(field)) {
        if (this._sort == null) this._sort = new ArrayList<>();
        // The last-modified field sorts as a reversed long, so the largest values come first;
        // every other valid field sorts ascending as a string.
        if (field.equals(LASTMODIFIED_FIELD)) {
          this._sort.add(new SortField(field, SortField.Type.LONG, true));
        } else {
          this._sort.add(new SortField(field, SortField.Type.STRING));
        }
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
      if (!fp.isEmpty())
        this._facets.add(fp);
      return this;
    }

    @Override
    public GraphicsQuery build() {
      // Add facets
      List<FacetParameter> facets = null;
      // Snapshot copy, so later addFieldFacet calls on the builder leave the built query
      // unchanged.
      if (this._facets != null && !this._facets.isEmpty()) {
        facets = Collections.unmodifiableList(new ArrayList<>(this._facets));
      } else {
        facets = Collections.emptyList();
      }
      // Produce sort field
      Sort sort = Sort.RELEVANCE;
      if (this._sort != null && !this._sort.isEmpty()) {
        sort = new Sort(this._sort.toArray(new SortField[this._sort.size()]));
      }
      // Add from/to as range
      DateParameter when = null;
      if (this._from != null || this._to != null) {
        // Either bound alone makes an open-ended range; dates are handled at minute resolution.
        when = new DateParameter(LASTMODIFIED_FIELD, this._from, this._to, DateTools.Resolution.MINUTE, true);
      }
      // Add size as range
      NumericRange<Integer> size = null;
      if (this._minSize != null || this._maxSize != null) {
        // Example: maxSize(500000) with no minSize gives an int range on pssize with only an upper
        // bound.
        size = NumericRange.newIntRange(SIZE_FIELD, this._minSize, this._maxSize, true, true);
      }
      // Folder
      TermParameter folder = null;
      if (this._folder != null) {
        folder = new TermParameter(FOLDER_FIELD, this._folder);
      }
      // Prefix
      PrefixParameter prefix = null;
      if (this._prefix != null) {
        // Lowercased with the default locale before it is matched as a title prefix.
        prefix = new PrefixParameter(TITLE_FIELD, this._prefix.toLowerCase());
      }

      // The formats list is passed as is; the constructor copies it into an EnumSet, so reusing
      // the builder does not alter this query.
      return new GraphicsQuery(this._formats, facets, when, size, folder, prefix, sort);
    }
  }
}
