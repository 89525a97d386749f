package com.obvavik.layout.resolver;

import com.obvavik.base.rule.HostRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.common.net.URLCoder;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.URI;
import com.obvavik.layout.env.VarURI;

import javax.servlet.http.HttpServletRequest;

import org.obvavik.furi.VariableResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolver for document filter &lt;FilterDoc:path&gt; based on its URI.
 */
public final class DocFilterResolver extends DBResolverBase<VarURI> implements VariableResolver {

  /**
   * HTTP Default Port (80)
   */
  private static final Integer DEFAULT_HTTP_PORT = Integer.valueOf(80);

  /** Logger. */
  private static final Logger LOGGER = LoggerFactory.getLogger(DocFilterResolver.class);

  /** Database transaction. */
  private final Transaction _tr;

  /** servlet request to get all information from the context */
  private final HttpServletRequest _req;

  /**
   * Group for this resolver instance, or null if the request is on a URI (as opposed to a publication)
   */
  private final String _group;

  /**
   * Creates a new document filter resolver.
   */
  public DocFilterResolver(Database db, Transaction tr, HttpServletRequest req, String group) {
    super(db);
    this._req = req;
    this._tr = tr;
    this._group = group;
  }

  /**
   * Returns the document associated with the specified path.
   *
   * @param db The database to use to retrieve the URI
   * @param value The identifier to resolve into an Instance.
   *
   * @see com.obvavik.layout.resolver.DBResolverBase#get(com.obvavik.db.Database, java.lang.String)
   */
  @Override
  public VarURI get(Database db, String value) {
    VarURI var = null;
    try {
      // The value must not be null. A NullPointerException from startsWith below is not among the
      // caught exceptions.
      LOGGER.debug("Resolving Document filter: {}", value);
      // Get all components to find the URI
      String scheme = this._req.getScheme();
      String host = HostRule.resolveAlias(db, this._req.getServerName());
      // The port is 80 whatever the scheme, unless the value starts with a ":<port>/" prefix.
      Integer port = DEFAULT_HTTP_PORT;
      String path = value;

      // does the filter contains the port?
      // INCPORT format is ':<port>/doc-path'
      if (path.startsWith(":")) {
        // For example, ":8080/docs/a.html" gives port 8080 and path "/docs/a.html". With no slash
        // after the colon, the path keeps its colon and the port stays 80.
        int i = path.indexOf("/", 1);
        if (i != -1) {
          try {
            // If the port is not a number, the port stays 80, but the prefix is still stripped
            // below.
            port = Integer.valueOf(path.substring(1, i));
          } catch (NumberFormatException ex) {
          // This happens if the path is 'http://host:/path/to/file.html'
          // This cannot happen with the including resource system as a '/' is present
            LOGGER.warn("The filter port is not a number: {}", ex.getMessage());
          }
          path = path.substring(i);
        }
      }
      // Add query string to specified path!
      path = URIRule.normalizeQueryString(path, this._req.getQueryString());
      // Encode the path and all characters (needed for cns for example)
      path = URLCoder.encode(URLCoder.decode(path)).replaceAll("%2F", "/");
      // Get the corresponding URI
      URI uri = DatabaseQuery.getURIBySchemeHostPortPath(db, scheme, host, port, path);
      if (uri == null) {
        LOGGER.info("URI not found: {}", path);
      } else {
        // create a VarURI object
        var = VarURI.newVarURI(uri, db, this._req, this._group);
      }
    } catch (InstantiationException ex) {
      // Error while creating a varURI - log
      LOGGER.warn("Error while instantiating VarURI: {}", ex.getMessage());
    } catch (DatabaseException ex) {
      // Error while looking for filter doc in database - log
      LOGGER.info("Error while looking for filter doc '{}' in database: {}", value, ex.getMessage());
    }
    // Set original value
    if (var != null) {
      // The original filter value is stored as given, not the normalised and encoded path.
      var.setOriginal(value);
    }
    return var;
  }

}
