package com.obvavik.search.queries;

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
import org.obvavik.flint.query.Queries;
import org.obvavik.flint.query.SearchQuery;
import org.obvavik.flint.query.TermParameter;
import org.obvavik.flint.search.Facet;
import org.obvavik.flint.util.Fields;
import org.obvavik.xmlwriter.XMLWriter;

@Deprecated
public final class GraphicsQuery implements SearchQuery {

  /**
   * Describes the name of the field for image types.
   */
  protected static final String TYPE_FIELD = "pstype";

  /**
   * The collection of mime types.
   */
  private final EnumSet<ImageFormat> _formats;

  /**
   * The category facets.
   */
  private final List<FacetParameter> _facets;

  /**
   * The range of dates to search. 
   */
  private final DateParameter _when;

  /**
   * The size of the documents in bytes.
   */
  private final NumericRange<Integer> _size;

  /**
   * The prefix to search in titles.
   */
  private final PrefixParameter _prefix;

  /**
   * The folder to search in.
   */
  private final TermParameter _folder;

  /**
   * How to sort the results.
   */
  private final Sort _sort;

  /**
   * The Lucene search query.
   */
  private final Query _query;

  /**
   * Enumeration of supported image formats. 
   */
  public enum ImageFormat {

    JPEG("image/jpeg"),

    GIF("image/gif"),

    PNG("image/png"),

    BMP("image/bmp"),

    SVG("image/svg+xml");

    /**
     * The mime type associated with this format.
     */
    private String _mediatype;

    ImageFormat(String mediatype) {
      this._mediatype = mediatype;
    }

    public String mediatype() {
      return this._mediatype;
    }

    public Term toTerm() {
      // Matches the psmediatype field by the exact mime string, e.g. "image/svg+xml" for SVG.
      return new Term("psmediatype", this._mediatype);
    }
  }

  /**
   * Private constructor
   * 
   * @param formats    The formats to search for
   * @param facets     The individual facets
   * @param when       The range of dates to search
   * @param size       The size of documents
   * @param folder     The folder to search in
   * @param prefix     The prefix to search for
   * @param sort       How to sort the results
   */
  private GraphicsQuery(Collection<ImageFormat> formats,
                  List<FacetParameter> facets, DateParameter when, NumericRange<Integer> size,
                  TermParameter folder, PrefixParameter prefix, Sort sort) {
    // Formats, facets and sort are required; a null date range, size, folder or prefix means no
    // constraint on that aspect.
    if (formats == null)
      throw new NullPointerException("formats");
    if (facets == null)
      throw new NullPointerException("facets");
    if (sort == null)
      throw new NullPointerException("sort");

    // No formats means all formats
    this._formats = formats.isEmpty() ? EnumSet.allOf(ImageFormat.class) : EnumSet.copyOf(formats);
    this._facets = facets;
    this._sort = sort;
    this._when = when;
    this._size = size;
    this._folder = folder;
    this._prefix = prefix;

    // The query is built once here from the copied format set, so later changes to the builder do
    // not alter it.
    this._query = toQuery(this._formats, facets, when, size, folder, prefix);
  };

  /**
   * Returns how to sort the results.
   * 
   * @return the sorting rule; never <code>null</code>.
   */
  public Sort getSort() {
    return this._sort;
  }

  @Override
  public boolean isEmpty() {
    // The query counts as empty only when no Lucene query was produced.
    return this._query == null;
  }

  @Override
  public Query toQuery() {
    return this._query;
  }

  /**
   * Returns this query as an XML fragment.
   * 
   * <p>This method is made available to help transform parameters using XSLT templates.
   * 
   * <p>This document may resemble something like:
   * 
   * <pre>{@code
   * <graphic-query empty='false' query='...'>
   *   <image-formats>
   *     <format name='JPEG' mediatype='image/jpeg'/>
   *     <format name='PNG' mediatype='image/png'/>
   *     <format name='GIF' mediatype='image/gif'/>
   *   </image-formats>
   *   <facet field='lucene-document-field'>facet-value</facet>
   *   <facet field='lucene-document-field'>facet-value</facet>
   *   <sort by="fields">
   *     <sortfield field='pstitle' type='STRING' reverse='false'/>
   *     <sortfield field='pssize' type='STRING' reverse='false'/>
   *     <sortfield field='psmodifieddate' type='STRING' reverse='true'/>
   *   </sort>
   * </graphic-query>
   * }</pre>
   * 
   * @param xml The XML writer
   * @throws IOException if there is a problem writing XML
   */
  public void toXML(XMLWriter xml) throws IOException {
    xml.openElement("graphic-query", true);
    xml.attribute("empty", Boolean.toString(isEmpty()));
    // An empty query writes only its empty attribute and no child elements.
    if (!isEmpty()) {
      xml.attribute("query", this._query.toString());
      // formats
      xml.openElement("image-formats");
      // EnumSet iterates in declaration order, so formats are written as JPEG, GIF, PNG, BMP, SVG
      // whatever order they were added in.
      for (ImageFormat f : this._formats) {
        xml.openElement("format");
        xml.attribute("name", f.name());
        xml.attribute("mediatype", f.mediatype());
        xml.closeElement();
      }
      xml.closeElement();
      // facets
      for (FacetParameter f : this._facets) {
        f.toXML(xml);
      }
      // when
      if (this._when != null) {
        this._when.toXML(xml);
      }
      // size
      if (this._size != null) {
        this._size.toXML(xml);
      }
      // folder
      if (this._folder != null) {
        this._folder.toXML(xml);
      }
      // prefix
      if (this._prefix != null) {
        this._prefix.toXML(xml);
      }
      // sort
      xml.openElement("sort", this._sort != Sort.RELEVANCE);
      // This is an identity test; build() uses the Sort.RELEVANCE constant itself when no sort
      // fields were added.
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
      xml.closeElement(); // </sort>
    }
    xml.closeElement();
  }

  /**
   * Returns the query corresponding to the specified parameters.
   * 
   * @param formats   The formats to search for
   * @param facets    The individual facets to take into account
   * @param when      The range of dates to search in
   * @param size      The size of documents
   * @param folder    The folder to search in
   * @param prefix    The prefix to search for in titles
   * 
   * @return The corresponding query
   */
  private static Query toQuery(EnumSet<ImageFormat> formats, List<FacetParameter> facets, DateParameter when,
                  NumericRange<Integer> size, TermParameter folder, PrefixParameter prefix) {
    // The terms query
    Query query = toQuery(formats).toQuery();
    // Whatever formats are chosen, results are also restricted to entries whose pstype field is
    // "document".
    query = Queries.and(new Query[]{query, new TermQuery(new Term(TYPE_FIELD, "document"))});
    // add the others if not empty
    if (!facets.isEmpty() || when != null || size != null || folder != null || prefix != null) {
      // Every extra constraint is a MUST clause, so a result has to satisfy all of them as well as
      // the format query.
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
      // When the format query is null, the extra constraints alone become the query.
      query = query != null ? Queries.and(new Query[]{query, fq}) : fq;
    }
    return query;
  }

  /**
   * Returns the terms query parameter.
   * 
   * @param formats - The formats to search for
   * 
   * @return The corresponding query parameter
   */
  private static AnyTermParameter toQuery(EnumSet<ImageFormat> formats) {
    List<Term> terms = new ArrayList<>();
    if(formats.size() == 0) {
      for (ImageFormat f : ImageFormat.values()) {
        terms.add(f.toTerm());
      }
    } else {
      for (ImageFormat f : formats) {
        terms.add(f.toTerm());
      }
    }
    // A result matches if its media type equals any one of these terms.
    return new AnyTermParameter(terms);
  }

  /**
   * Builds a Graphics query.
   */
  public static final class Builder implements GenericBuilder<GraphicsQuery> {

    /**
     * Folder field.
     */
    protected static final String FOLDER_FIELD = "psancestor";

    /**
     * Title field.
     */
    protected static final String TITLE_FIELD = "pstitle";

    /**
     * The modification date.
     */
    protected static final String LASTMODIFIED_FIELD = "psmodifieddate";

    /**
     * The size of the document in bytes.
     */
    protected static final String SIZE_FIELD = "pssize";

    /**
     * The prefix to search in titles.
     */
    private String _prefix = null;

    /**
     * The folder to search in.
     */
    private String _folder = null;

    /**
     * The collection of mime types.
     */
    private final List<ImageFormat> _formats = new ArrayList<>();

    /**
     * List of fields to search.
     */
    private final List<String> _fields = new ArrayList<>();

    /**
     * The category facets.
     */
    private List<FacetParameter> _facets = null;

    /**
     * How to sort the results.
     */
    private List<SortField> _sort = null;

    /**
     * The range of dates to search. 
     */
    private Date _from = null;

    /**
     * The range of dates to search. 
     */
    private Date _to = null;

    /**
     * The minimum size of the documents in bytes.
     */
    private Integer _minSize = null;

    /**
     * The maximum size of the documents in bytes.
     */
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
      // Null formats are ignored; with none added, all formats are searched.
      if (format != null) {
        this._formats.add(format);
      }
      return this;
    }

    public Builder addSortField(String field) {
      // Names that Fields rejects are dropped without error.
      if (Fields.isValidName(field)) {
        if (this._sort == null) {
          this._sort = new ArrayList<SortField>();
        }
        // Modification dates sort in reverse, newest first; every field, including pssize, is
        // compared as a string.
        if (field.equals("psmodifieddate"))
          this._sort.add(new SortField(field, SortField.Type.STRING, true));
        else
          this._sort.add(new SortField(field, SortField.Type.STRING));
      }
      return this;
    }

    public Builder addSearchField(String field) {
      this._fields.add(field);
      return this;
    }

    public Builder addFieldFacet(Facet facet, String value) {
      if (this._facets == null) {
        this._facets = new ArrayList<FacetParameter>();
      }
      FacetParameter fp = new FacetParameter(facet, value);
      // Facet parameters that report themselves empty are not added.
      if (!fp.isEmpty()) {
        this._facets.add(fp);
      }
      return this;
    }

    @Override
    public GraphicsQuery build() {
      // Compute the resulting values
      List<FacetParameter> facets = null;
      if (this._facets != null && !this._facets.isEmpty()) {
        // Facets are copied into an unmodifiable list so later builder calls cannot change a built
        // query.
        facets = Collections.unmodifiableList(new ArrayList<>(this._facets));
      } else {
        facets = Collections.emptyList();
      }
      Sort sort = Sort.RELEVANCE;
      if (this._sort != null && !this._sort.isEmpty()) {
        // Sort fields apply in the order they were added, so the first one added is the primary
        // key.
        sort = new Sort(this._sort.toArray(new SortField[this._sort.size()]));
      }
      DateParameter when = null;
      if (this._from != null || this._to != null) {
        // explicitly set DateTools.Resolution.MINUTE to use yyyyMMddHHmm
        when = new DateParameter(LASTMODIFIED_FIELD, this._from, this._to, DateTools.Resolution.MINUTE, false);
      }
      NumericRange<Integer> size = null;
      if (this._minSize != null || this._maxSize != null) {
        // Both bounds are inclusive and either may be null; min 100 and max 500 match sizes 100
        // through 500 bytes.
        size = NumericRange.newIntRange(SIZE_FIELD, this._minSize, this._maxSize, true, true);
      }
      TermParameter folder = null;
      if (this._folder != null) {
        folder = new TermParameter(FOLDER_FIELD, this._folder);
      }
      PrefixParameter prefix = null;
      if (this._prefix != null) {
        // The prefix is lowercased before matching, so "Logo" searches for the prefix "logo".
        prefix = new PrefixParameter(TITLE_FIELD, this._prefix.toLowerCase());
      }
      // The constructor copies the builder's formats into an EnumSet, so duplicates collapse and
      // later addFormat calls do not affect this query.
      return new GraphicsQuery(this._formats, facets, when, size, folder, prefix, sort);
    }
  }
}
