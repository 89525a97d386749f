package com.obvavik.layout.resolver;

import com.obvavik.base.rule.HostRule;
import com.obvavik.common.net.URLCoder;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.TemplateConstants;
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
 * Resolver for document path: &lt;path/to/document.psml&gt; based on its path in Ventura.
 */
public final class DocPathResolver extends DBResolverBase<VarURI> implements VariableResolver {

  /** Logger. */
  private static final Logger LOGGER = LoggerFactory.getLogger(DocPathResolver.class);

  /** Database transaction. */
  private final Transaction _tr;

  /** the document group */
  private final String _group;

  /** servlet request to get all information from the context */
  private final HttpServletRequest _req;

  /** set to false to consider that document path do not start with the group name. */
  private boolean _fullpath;

  /**
   * Creates a new document path resolver.
   */
  public DocPathResolver(Database db, Transaction tr, HttpServletRequest req, String group) {
    super(db);
    this._tr = tr;
    this._req = req;
    this._group = group;
    // When a group is given, the path is taken by default to already start with the group name.
    this._fullpath = group != null;
  }

  /**
   * Creates a new document path resolver.
   */
  public DocPathResolver(Database db, Transaction tr, HttpServletRequest req, String group, boolean fullpath) {
    super(db);
    this._tr = tr;
    this._req = req;
    this._group = group;
    // Without a group the flag is forced to false. toPath then builds the same path either way.
    this._fullpath = group != null ? fullpath : false;
  }

  /**
   * Set this flag to false if the arg path provided does not start with the group name.
   * <p>If no group is specified (<code>null</code>), there is no effect.
   * @param fullpath TRUE if the path is full (starts with the group), FALSE otherwise (e.g. &lt;ventura&gt;).
   */
  public void setFullpath(boolean fullpath) {
    // Without a group the flag cannot be changed, because toPath ignores it.
    if (this._group != null) {
      this._fullpath = fullpath;
    } else {
      LOGGER.warn("Cannot change the fullpath flag if the group is not available - ignored");
    }
  }

  /**
   * Returns the document associated with the specified path.
   *
   * @param db The database to use
   * @param value The identifier (document/uri path) to resolve into an Instance.
   */
  @Override
  public VarURI get(Database db, String value) {
    VarURI var = null;
    // The path is built outside the try block, so a failure from TemplateConstants is not caught
    // here.
    String path = toPath(value, this._group, this._fullpath);
    LOGGER.debug("Resolving document path: {}", path);
    try {
      // Get all components to find the URI
      String scheme = Settings.getDocumentScheme();
      String host = HostRule.resolveAlias(db, this._req.getServerName());
      Integer port = Settings.getDocumentPort();
      // Encode the path and all characters (needed for cns for example)
      String encpath = URLCoder.encode(path).replaceAll("%2F", "/");
      // Get the corresponding URI
      URI uri = DatabaseQuery.getURIBySchemeHostPortPath(db, scheme, host, port, encpath);
      if (uri == null) {
        LOGGER.info("URI not found: {}", path);
      } else {
        // create a VarURI object
        var = VarURI.newVarURI(uri, db, this._req, this._group);
      }
    } catch (DatabaseException | InstantiationException ex) {
      // Error while looking for DocPath in database - log
      LOGGER.warn("Error while looking for DocPath '{}' in database: {}", path, ex.getMessage());
    }
    // Set original value
    if (var != null) {
      // The value as given is kept, not the prefixed path.
      var.setOriginal(value);
    }
    return var;
  }

  /**
   * @param value the document/uri path to resolve into an Instance.
   * @param group the document group.
   * @param fullpath TRUE if the path is full (starts with the group), FALSE otherwise (e.g. &lt;ventura&gt;).
   * @return the resolved path.
   */
  private static String toPath(String value, String group, boolean fullpath) {
    // For example, with prefix P, group "acme-docs" and value "a/b.psml", this gives "P/a/b.psml"
    // when fullpath is true and "P/acme/docs/a/b.psml" when it is false.
    if (fullpath) return TemplateConstants.get("sitePrefix")+'/'+value;
    else if (group != null) return TemplateConstants.get("sitePrefix")+'/'+group.replace('-', '/')+'/'+value;
    else return TemplateConstants.get("sitePrefix")+'/'+value;
  }

}
