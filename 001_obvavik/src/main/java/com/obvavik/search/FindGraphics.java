/*
 * Answers a graphics search by writing a "graphics-search" XML element that holds index results
 * for the request's group. getPermissionCheck denies access when the request has no group and
 * otherwise requires view access to that group. process reads the prefix, folder, page and results
 * parameters and rejects out-of-range paging with a bad-request error before any XML is opened. It
 * then queries the index only when the group is indexable, adding just the filters that were
 * given.
 */
package com.obvavik.search;

import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorException;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.ForbiddenCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewGroupCheck;
import com.obvavik.PublicAPI;
import com.obvavik.utils.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.model.Group;
import com.obvavik.flint.IndexMaster;
import com.obvavik.search.queries.GraphicsQuery;

import java.io.IOException;

import org.obvavik.flint.IndexException;
import org.obvavik.flint.query.SearchResults;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * Simple search for graphics; this is implemented according to the standard interface.
 */
@Deprecated
@Requires(group=true, database=true)
@PublicAPI
public final class FindGraphics implements Generator, SingleCheck {

  /**
   * Page size used when the request has no results parameter.
   */
  public static final int DEFAULT_MAX_RESULTS = 20;
  /**
   * Largest accepted page size: results=1024 passes, while 1025 is rejected in process.
   */
  public static final int MAX_PERMISSIBLE_RESULTS = 1024;

  @ContentPermission(ViewGroupCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    Group group = req.getGroup();
    if (group == null) return new ForbiddenCheck();
    return new ViewGroupCheck(group);
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws GeneratorException, IOException {
    Group group = req.getGroup();
    Database db = req.getDatabase();

    String prefix = req.getParameter(StandardParameters.prefix, "");
    String folder = req.getParameter(StandardParameters.folder, "");
    Long page = req.getParameter(StandardParameters.page, 1L);
    Long pageSize = req.getParameter(StandardParameters.results, (long) DEFAULT_MAX_RESULTS);
    // Page is narrowed with intValue at the search call, so larger values are refused here rather
    // than allowed to wrap.
    if (page > Integer.MAX_VALUE) {
      res.setError(GeneratorStatus.BAD_REQUEST, "page number must be less than "+Integer.MAX_VALUE);
      return;
    }
    if (pageSize > MAX_PERMISSIBLE_RESULTS) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Max results per page must be less than "+MAX_PERMISSIBLE_RESULTS);
      return;
    }

    XMLWriter xml = res.getXMLWriter();
    xml.openElement("graphics-search");

    IndexMaster master = IndexMaster.getInstance();
    // A group that is not indexable yields an empty graphics-search element rather than an error.
    if (master.isIndexable(db, group)) {
      try {
        GraphicsQuery.Builder builder = new GraphicsQuery.Builder();
        // Both filters default to empty strings, so only filters the caller supplied reach the
        // builder.
        if (!prefix.isEmpty()) builder.prefix(prefix);
        if (!folder.isEmpty()) builder.folder(folder);

        GraphicsQuery query = builder.build();

        SearchResults results = master.search(db, group, query, pageSize.intValue(), page.intValue());
        results.toXML(xml);

      } catch (IndexException ex) {
        // Index failures are wrapped so that process throws only GeneratorException or
        // IOException.
        throw new GeneratorException(ex);
      }
    }

    xml.closeElement();
  }

}
