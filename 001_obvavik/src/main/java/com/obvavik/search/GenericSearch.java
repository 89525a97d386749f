/*
 * Runs a search over one or more groups and returns one XML document. doPost opens a transaction
 * and resolves groups through getGroups, from either the project or the groups parameter, keeping
 * only groups the caller may view. It then configures one GenericQuery.Builder with types, fields,
 * sort fields, dates, sizes and ranges. Each group gets its own facet selections, suggested
 * alternative questions with counts, facets and a page of results inside a "search" element. The
 * document is buffered and written only after every group succeeds; the transaction is then
 * committed, and the finally block closes the database.
 */
package com.obvavik.search;

import com.obvavik.base.FoundationException;
import com.obvavik.base.permission.AuthenticatedInternalCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.permission.ViewGroupCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.util.Cookies;
import com.obvavik.base.web.WebRequest;
import com.obvavik.base.web.WebUtilities;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.flint.IndexErrorID;
import com.obvavik.flint.IndexMaster;
import com.obvavik.search.GenericQuery;
import com.obvavik.search.Ranges;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.lucene.index.IndexFormatTooOldException;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.SortField;
import org.obvavik.flint.IndexException;
import org.obvavik.flint.catalog.Catalog;
import org.obvavik.flint.catalog.Catalogs;
import org.obvavik.flint.indexing.FlintField;
import org.obvavik.flint.query.Question;
import org.obvavik.flint.query.SearchResults;
import org.obvavik.flint.search.Facet;
import org.obvavik.flint.search.FieldFacet;
import org.obvavik.flint.util.Bucket;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>A simple generator that allows more specific measures on fields through a standardized interface.
 */
@Deprecated
public final class  GenericSearch extends HttpServlet {

  /**
   * Slf4j logger.
   */
  private final static Logger LOGGER = LoggerFactory.getLogger(GenericSearch.class);

  /**
   * Required for Java Serializable interface.
   */
  private static final long serialVersionUID = 477879434556754L;

  /**
   * Num results by default.
   */
  private static final int DEFAULT_MAX_RESULTS = 100;

  /**
   * Maximum facet size by default.
   */
  private static final int DEFAULT_MAX_FACET_SIZE = 100;

  /**
   * Maximum facet size global property.
   */
  private static final String MAX_FACET_SIZE_PROPERTY = "maxFacetSize";

  /**
   * Facet size by default.
   */
  private static final int DEFAULT_FACET_SIZE = 10;

  /**
   * Max suggestions by default.
   */
  private static final int DEFAULT_MAX_SUGGESTIONS = 20;

  // Methods
  // ---------------------------------------------------------------------------------------------

  /**
   * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
   */
  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse res)
      throws ServletException, IOException {
    // GET is served exactly like POST, so parameters work with either method.
    this.doPost(req, res);
  }

  /**
   * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
   */
  @Override
  public void doPost(HttpServletRequest req, HttpServletResponse res)
      throws ServletException, IOException {

    WebRequest wr = new WebRequest(req, res);

    // this is deprecated now, so block it from running
    if (WebUtilities.deprecatedError(req, res)) return;

    Database db = wr.getDatabase();
    // With no database the method returns before the try, so the finally block never closes a null
    // database.
    if (db == null) return;

    // The transaction spans the group lookup, the permission checks and all index queries; each
    // early exit aborts it, and only a fully written response commits it.
    Transaction tr = new Transaction(db);
    try {
      tr.begin();

      // get group(s)
      List<Group> groups = getGroups(wr, db);
      // getGroups may already have sent a permission error through wr, so nothing more is written.
      if (wr.hasError()) {
        tr.abort();
        return;
      }
      // Reached when neither parameter was given, when no id resolved to a group, or when several
      // ids were given and none of them is viewable.
      if (groups.isEmpty()) {
        res.sendError(HttpServletResponse.SC_BAD_REQUEST, "No groups specified or accessible.");
        tr.abort();
        return;
      }
      LOGGER.debug("Groups specified : {}", groups);

      IndexMaster master = IndexMaster.getInstance();
      Catalog catalog = null;
      boolean searchable = false;
      // Only the first indexable group's catalog is kept, and it decides the sort types used for
      // every group.
      for (Group group : groups) {
        if (master.isIndexable(db, group)) {
          searchable = true;
          if (catalog == null)
            catalog = Catalogs.getCatalog(master.getCatalog(group, db));
        } else {
          LOGGER.warn("Attempted to search non searchable group {}", group.getName());
        }
      }
      // Fails only if no group is indexable; with mixed groups the non-indexable ones are just
      // logged here.
      if (!searchable) {
        tr.abort();
        res.sendError(HttpServletResponse.SC_BAD_REQUEST,
            "Not searchable group" + (groups.size() > 1 ? "s" : ""));
        return;
      }

      GenericQuery.Builder builder = new GenericQuery.Builder();

      // add content types
      String[] types = Strings.split(wr.getParameter("types", ""), ',');
      for (String type : types) builder.addType(type);

      // add field to search on
      String[] fields = Strings.split(wr.getParameter("fields", "pstitle,pscontent"), ',');
      // Without a fields parameter the search covers pstitle and pscontent.
      for (String field : fields) builder.addSearchField(field);

      // facets
      String[] facets = Strings.split(wr.getParameter("facets", ""), ',');
      // Select entries without a colon are ignored later, in the per-group loop.
      String[] ranges = Strings.split(wr.getParameter("ranges", ""), ',');
      // selection: field:value1&amp;value2\,avlue1\,value2,field2:value3...
      String[] select = Strings.split(wr.getParameter("select", ""), ',', '\\');

      // search question
      builder.question(req.getParameter("question"));
      builder.database(db);
      // sortby <field>,<field>,...
      // e.g <field-strings>,field-date,field-numbers
      // 
      // We split the field names
      String[] sortby = Strings.split(wr.getParameter("sortby", ""), ',');
      // Each sort field's type comes from the catalog: for example, an INT numeric field gets an
      // INT sort, SORTED_SET gets a set sort and SORTED gets a string sort. Any other doc-values
      // type is logged and dropped, and a numeric type outside the four listed adds nothing. Only
      // psmodifieddate is reversed.
      for (String sf : sortby) {
        if (!sf.isEmpty()) {
          // The only exception for the below is psmodifieddate which sorts descending
          boolean reverse = sf.equals("psmodifieddate");
          // If we have no catalog we can only assume the index is empty and so go for strings
          if (catalog != null) {
            FlintField.DocValuesType dvt = catalog.getDocValuesType(sf);
            if (dvt == FlintField.DocValuesType.SORTED_NUMERIC) {
              FlintField.NumericType num = catalog.getNumericType(sf);
              if (num == FlintField.NumericType.INT) {
                builder.addNumericSortField(sf, SortField.Type.INT, reverse);
              } else if (num == FlintField.NumericType.LONG) {
                builder.addNumericSortField(sf, SortField.Type.LONG, reverse);
              } else if (num == FlintField.NumericType.FLOAT) {
                builder.addNumericSortField(sf, SortField.Type.FLOAT, reverse);
              } else if (num == FlintField.NumericType.DOUBLE) {
                builder.addNumericSortField(sf, SortField.Type.DOUBLE, reverse);
              }
            } else if (dvt == FlintField.DocValuesType.SORTED_SET) {
              builder.addSetSortField(sf, reverse);
            } else if (dvt == FlintField.DocValuesType.SORTED) {
              builder.addSortField(sf, SortField.Type.STRING, reverse);
            } else {
              // Invalid sort field
              LOGGER.warn("Ignoring invalid sort field {} as it is not sortable", sf);
            }
          } else {
            // XXX We should force types to be manually provided
            builder.addSortField(sf, SortField.Type.STRING, reverse);
          }
        }
      }

      // date range
      Date from = wr.getDateParameter("from", false);
      // A malformed from date has already been reported through wr, so processing stops.
      if (wr.hasError()) {
        tr.abort();
        return;
      }
      // last is used only when from is absent: for example, last=3weeks gives the current time
      // minus 21 days.
      if (from == null) from = computeFromDate(wr.getParameter("last"));
      builder.from(from);

      // to has no fallback, so a missing value reaches the builder as null.
      Date to = wr.getDateParameter("to", false);
      if (wr.hasError()) {
        tr.abort();
        return;
      }
      builder.to(to);

      // min-size, max-size
      int minSize = wr.getIntParameter("min-size", false, -1);
      int maxSize = wr.getIntParameter("max-size", false, -1);
      // -1 means the parameter was not given, so a size of -1 can never be requested.
      if (minSize != -1) builder.minSize(minSize);
      if (maxSize != -1) builder.maxSize(maxSize);

      // Add ranges
      for (String range : ranges) {
        // Each comma-separated range is parsed against the catalog chosen above.
        builder.addRange(Ranges.createRange(range, catalog));
      }

      // Pagination
      int page = wr.getIntParameter("page", false, 1);
      int pageSize = wr.getIntParameter("page-size", false, DEFAULT_MAX_RESULTS);
      int facetSize = wr.getIntParameter("facet-size", false, DEFAULT_FACET_SIZE);
      int maxFacetSize = GlobalSettings.get(MAX_FACET_SIZE_PROPERTY, DEFAULT_MAX_FACET_SIZE);
      // Only facet-size is capped, by the maxFacetSize global setting (default 100): with the
      // default, facet-size=150 is rejected.
      if (facetSize > maxFacetSize) {
        res.sendError(HttpServletResponse.SC_BAD_REQUEST,
            "facet-size is larger than maxFacetSize global.property");
        tr.abort();
        return;
      }

      // Buffering the whole document means a failure partway through leaves the response
      // unwritten, so an error can still be sent.
      XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.Yes, true);
      xml.xmlDecl();
      // A single group gives a bare search root, while several are wrapped in searches.
      if (groups.size() > 1) xml.openElement("searches");

      // loop over groups
      for (Group group : groups) {

        // set group
        builder.group(group);
        // reset field selectors
        builder.resetFieldFacets();

        // prepare field selectors / add any facet selections
        for (String s : select) {
          // Selections are rebuilt for each group because FieldFacet.newFacet reads that group's
          // index. The text is split at the first colon, so "type:image" selects field type with
          // value image, and the reader is released right after the facet is built.
          int c = s.indexOf(':');
          if (c >= 0) {
            IndexReader reader = master.getReader(db, group);
            FieldFacet facet = FieldFacet.newFacet(s.substring(0, c), reader);
            master.release(db, group, reader);
            builder.addFieldFacet(facet, s.substring(c + 1));
          }
        }

        xml.openElement("search");
        xml.attribute("groupid", group.getId().toString());
        xml.attribute("groupname", group.getName());
        // Groups reported by GroupIndexReindexing get a reindexing="true" attribute.
        if (GroupIndexReindexing.isReindexing(group.getId()))
          xml.attribute("reindexing", "true");

        // Generate XML
        GenericQuery query = builder.build();

        IndexReader reader = master.getReader(db, group);
        master.release(db, group, reader);

        // Alternative questions
        if (!query.question().isEmpty()) {
          // Compute the similar questions
          Bucket<Question> similar = master.similar(db, group, query.question(), DEFAULT_MAX_SUGGESTIONS);

          xml.openElement("alternative-search", true);
          // iterate over alternative questions
          for (Question q : similar) {

            xml.openElement("suggested", true);
            xml.attribute("question", q.question());
            // count how many results: create generic query
            int count = master.count(db, group, query.newGenericQuery(q).toQuery());
            xml.attribute("cardinality", count);
            xml.closeElement();
          }
          xml.closeElement();
        }

        // An empty query produces no facets or results, only the search element and any
        // suggestions.
        if (!query.isEmpty()) {

          // facet
          xml.openElement("facets");
          for (String facet : facets) {
            // Each requested facet is computed over the full query and limited to facetSize
            // values.
            Facet f = master.computeFieldFacet(db, group, facet, query.toQuery(), facetSize);
            f.toXML(xml);
          }
          xml.closeElement();

          SearchResults results = master.search(db, group, query, pageSize, page);

          // Ensure that these fields are always present in the search results
          // even if the user filtered them out
          for (String field : fields) {
            // Requested search fields are added back for extraction so they appear in every
            // result.
            results.addExtractField(field);
          }

          // time zone taken from the client cookie
          int timezoneOffset = Cookies.getTimezone(req.getCookies());
          int one_minute = 60 * 1000;
          // The cookie offset is treated as milliseconds and converted to minutes: for example,
          // 3600000 becomes 60.
          results.setTimeZone(timezoneOffset / one_minute);

          results.toXML(xml);
        }

        xml.closeElement();

      }

      if (groups.size() > 1) xml.closeElement();
      // The writer is flushed so toString below returns the complete document.
      xml.flush();

      res.setCharacterEncoding("utf-8");
      res.setContentType("text/xml");
      PrintWriter w = res.getWriter();
      w.print(xml.toString());
      w.flush();

      // The commit happens only after the response body has been written.
      tr.commit();

    } catch (StartTransactionException ex) {
      // This failure is reported without calling abort, unlike the other catch blocks.
      LOGGER.error("Transaction error", ex);
      WebRequest.sendError(req, res, ex, this.getServletConfig());
      return;
    } catch (IndexException ex) {
      LOGGER.error("Index Error", ex);
      tr.abort();
      // An index in a format that is too old gets a dedicated error id asking for a re-index
      // instead of the generic error.
      if (ex.getCause() != null && ex.getCause() instanceof IndexFormatTooOldException) {
        new WebRequest(req, res).sendError(IndexErrorID.INDEX_TOO_OLD.id(),
            "Index version is too old, please re-index content.");
        return;
      }
      WebRequest.sendError(req, res, ex, this.getServletConfig());
      return;
    } catch (FoundationException | DatabaseException ex) {
      LOGGER.error("Foundation Error", ex);
      tr.abort();
      WebRequest.sendError(req, res, ex, this.getServletConfig());
      return;
    } finally {
      // Runs on success and on every caught failure, so each path that entered the try closes the
      // database.
      db.close();
      db = null;
    }
  }

  /**
   * Parses last as leading digits followed by the rest of the text: "2months" gives span 2 and
   * unit months, so the result is two months ago. find always succeeds because both groups may be
   * empty, so "weeks" fails in parseInt and "3 days" fails on the unit " days". Both cases are
   * logged and return null, which leaves the search with no lower date bound.
   */
  private Date computeFromDate(String last) {
    if (last == null) return null;
    Matcher matcher = Pattern.compile("(\\d*)(\\D*)").matcher(last);
    if (!matcher.find()) {
      log("Invalid last parameter: ".concat(last));
      return null;
    }
    int span;
    try {
      span = Integer.parseInt(matcher.group(1));
    } catch (NumberFormatException e) {
      log("Invalid last parameter: ".concat(last));
      return null;
    }
    String unit = matcher.group(2);
    Calendar from = Calendar.getInstance();
    if ("years".equals(unit)) {
      from.add(Calendar.YEAR, -1 * span);
    } else if ("months".equals(unit)) {
      from.add(Calendar.MONTH, -1 * span);
    } else if ("weeks".equals(unit)) {
      // A week is applied as seven days back on the day-of-month field, which Calendar rolls
      // across month boundaries.
      from.add(Calendar.DAY_OF_MONTH, -7 * span);
    } else if ("days".equals(unit)) {
      from.add(Calendar.DAY_OF_MONTH, -1 * span);
    } else if ("hours".equals(unit)) {
      from.add(Calendar.HOUR_OF_DAY, -1 * span);
    } else if ("minutes".equals(unit)) {
      from.add(Calendar.MINUTE, -1 * span);
    } else {
      String msg = "Invalid unit in last parameter (" + unit
          + "), only years, months, weeks, days, hours, minutes are supported.";
      log(msg);
      return null;
    }
    return from.getTime();
  }


  // Groups related methods
  // -----------------------------------------------------------------------------------------


  private static List<Group> getGroups(final WebRequest wr, final Database db)
      throws IOException, FoundationException, DatabaseException {
    // When both parameters are present, project takes precedence over groups.
    String g = wr.getParameter("groups");
    String p = wr.getParameter("project");
    Collection<String> ids = null;
    if (p != null)
      ids = getProjectGroups(p, wr, db);
    else if (g != null)
      ids = getGroupsFromParameter(g);
    // Ids are resolved only if reading them did not already send an error.
    if (ids != null && !wr.hasError()) return toGroups(ids, wr, db);
    return Collections.emptyList();
  }

  /**
   * Empty ids and unknown ids are skipped. When several ids are given, a group the caller cannot
   * view is simply dropped. With a single id, the request instead fails with 403 for a known
   * member or 401 otherwise, and the method returns an empty list.
   */
  private static List<Group> toGroups(final Collection<String> ids, final WebRequest wr,
      final Database db) throws IOException, DatabaseException {
    List<Group> groups = new ArrayList<>(ids.size());
    for (String id : ids) {
      if (id.length() == 0) continue;
      Group group = GroupRule.getGroup(db, id);
      if (group == null) {
        LOGGER.info("Unable to identify group: {}", id);
        continue;
      }
      Permissions perm = new Permissions();
      if (!PermissionManager.check(wr.request(), db, perm, new ViewGroupCheck(group))) {
        if (ids.size() > 1) continue;
        int code =
            (perm.getMemberId() != null) ? HttpServletResponse.SC_FORBIDDEN
                : HttpServletResponse.SC_UNAUTHORIZED;
        wr.sendError(code, "You do not have permission to access the group");
        return Collections.emptyList();
      } else {
        groups.add(group);
      }
    }
    return groups;
  }

  /**
   * A value without a comma becomes one id; "a,b" becomes two.
   */
  private static Collection<String> getGroupsFromParameter(final String parameter) {
    if (parameter.indexOf(',') >= 0)
      return Arrays.asList(Strings.split(parameter, ','));
    return Collections.singletonList(parameter);
  }

  /**
   * Requires an authenticated internal caller, then keeps the caller's display groups named with
   * the project and a hyphen: project "proj" keeps "proj-docs" but not "proj" itself.
   */
  private static Collection<String> getProjectGroups(final String project, final WebRequest wr,
      final Database db) throws IOException {
    Permissions perm = new Permissions();
    if (!PermissionManager.check(wr.request(), db, perm, new AuthenticatedInternalCheck())) {
      wr.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Failed permission check.");
      return Collections.emptyList();
    }
    Collection<String> dgroups = perm.getDisplayGroups();
    Collection<String> groups = new ArrayList<>();
    for (String group : dgroups) {
      if (group.startsWith(project + "-"))
        groups.add(group);
    }
    return groups;
  }
}
