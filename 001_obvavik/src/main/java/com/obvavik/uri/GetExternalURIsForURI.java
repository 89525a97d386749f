package com.obvavik.uri;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorException;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.utils.StandardParameters;
import com.obvavik.content.xml.URIXMLPrinter;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.GroupForURI;
import com.obvavik.db.model.URI;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * Provide a list of the external URIs of this group matching the scheme, host, port and path
 * of a specific URI.
 *
 * <p>Request parameters:
 *
 * <ul>
 *   <li>group (required): The ID of the group to examine
 *   <li>uri: The ID of a ObvaVik document within the above group (required if url not provided)
 *   <li>url: The URL of an item, used when the uri is not provided
 *   <li>relationship / level: 'children' (default), 'descendants' or 'ancestors'; relationship
 *       takes precedence over level
 *   <li>type: Filter by content-type
 *   <li>archived: Whether to include archived URIs (defaults to false)
 *   <li>archivedfolders: Whether to include archived folders (defaults to false)
 *   <li>page: The page number (defaults to 1)
 *   <li>pagesize: The number of results per page (defaults to 200)
 * </ul>
 */
@Requires(database = true, group = true)
public final class GetExternalURIsForURI implements Generator, SingleCheck {

  private static final int MAX_NB_RESULTS = 200;

  // Generator implementation
  // --------------------------------------------------------------------------------------------

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    URI uri = req.getURI();
    // Check if it is a URI from a URL
    String url = req.getParameter(StandardParameters.url);
    if (uri == null && url != null) {
      try {
        uri = URIRule.getURIByURL(req.getDatabase(), RuleUtils.URLEncodeNormalize(url));
      } catch (MalformedURLException ex) {
        uri = null;
      }
    }
    if (uri == null) return new NoCheck();
    return new ViewURICheck(req.getGroup(), uri);
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res)
      throws GeneratorException, DatabaseException, IOException {
    Database db = req.getDatabase();
    URI uri = req.getURI();
    Long groupid = req.getGroup().getId();
    // Parameter: type
    String type = req.getParameter(StandardParameters.type);
    // Parameter: archived URIs
    boolean includeArchived = req.getParameter(StandardParameters.archived, false);
    boolean includeArchivedFolders = req.getParameter(StandardParameters.archivedfolders, false);
    // Parameter: level
    String level =
        req.getParameter(StandardParameters.relationship,
            req.getParameter(StandardParameters.level, "children"));
    // Parameter: page
    int page = Long.valueOf(req.getParameter(StandardParameters.page, 1L)).intValue();
    // Parameter: pagesize
    int pagesize = Long.valueOf(req.getParameter(StandardParameters.pagesize, MAX_NB_RESULTS)).intValue();
    // Find the URI if not provided
    if (uri == null) {
      String urlString = req.getParameter(StandardParameters.url);
      if (urlString == null) {
        res.setError(GeneratorStatus.BAD_REQUEST, URIErrorID.INVALID_URL, "URL not specified");
        return;
      }
      URL url;
      try {
        url = RuleUtils.URLEncodeNormalize(urlString);
      } catch (MalformedURLException ex) {
        res.setError(
            GeneratorStatus.BAD_REQUEST,
            URIErrorID.INVALID_URL,
            "Invalid URL " + urlString + ": " + ex.getMessage());
        return;
      }
      uri = URIRule.getURIByURL(req.getDatabase(), url);
      // Invalid URI
      if (uri == null) {
        res.setError(GeneratorStatus.NOT_FOUND, URIErrorID.URI_NOT_FOUND);
        return;
      }
    }
    // Get the external URIs with any additional information
    Collection<GroupForURI> gfus =
        DatabaseQuery.getExternalURIsByGroupSchemeHostPortDirectoryType(
            db,
            groupid,
            uri.getScheme(),
            uri.getHost().getName(),
            uri.getPort(),
            uri.getPath(),
            type,
            includeArchived,
            includeArchivedFolders,
            "descendants".equals(level),
            "ancestors".equals(level),
            page,
            pagesize);
    XMLWriter xml = res.getXMLWriter();
    // Add header
    xml.openElement("uris");
    for (GroupForURI gfu : gfus) {
      URIXMLPrinter.toXMLExternal(gfu.getURI(), gfu, xml);
    }
    xml.closeElement();
  }
}
