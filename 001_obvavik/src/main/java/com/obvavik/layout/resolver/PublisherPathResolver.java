package com.obvavik.layout.resolver;

import com.obvavik.db.Database;
import com.obvavik.layout.env.VarPublisherFile;

import javax.servlet.http.HttpServletRequest;

import org.obvavik.furi.VariableResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolver for document path: &lt;path/to/any/file&gt; based on its path in the file system.
 */
public final class PublisherPathResolver extends DBResolverBase<VarPublisherFile> implements VariableResolver {

  /** Logger. */
  private static final Logger LOGGER = LoggerFactory.getLogger(PublisherPathResolver.class);

  /** the document group */
  private final String _group;

  /** servlet request to get all information from the context */
  private final HttpServletRequest _req;

  /**
   * Creates a new document path resolver.
   */
  public PublisherPathResolver(Database db, HttpServletRequest req, String group) {
    super(db);
    this._req = req;
    this._group = group;
  }

  /**
   * Returns the document associated with the specified path.
   * @see com.obvavik.layout.resolver.DBResolverBase#get(Database, String)
   */
  @Override
  public VarPublisherFile get(Database db, String value) {
    // resolve can call get with a null value when nothing is cached, which this check covers.
    if (value != null) {
      try {
        // create a VarPublisherFile object
        return VarPublisherFile.newVarPublisherFile(value, this._req, db, this._group);
      } catch (InstantiationException ex) {
        // Error while creating the publisher file - log
        LOGGER.warn("Error while looking for publisher file with path '{}': {}", value, ex.getMessage());
      }
    }
    // Null is returned both for a null path and when creating the instance fails.
    return null;
  }
}
