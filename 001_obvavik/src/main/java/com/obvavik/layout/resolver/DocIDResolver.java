package com.obvavik.layout.resolver;

import com.obvavik.base.rule.HostRule;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.URI;
import com.obvavik.layout.env.VarURI;

import javax.servlet.http.HttpServletRequest;

import org.obvavik.furi.VariableResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolver for document ID based on the host of the request.
 */
public final class DocIDResolver extends DBResolverBase<VarURI> implements VariableResolver {

  /** Logger */
  private static final Logger LOGGER = LoggerFactory.getLogger(DocIDResolver.class);

  /** servlet request to get all information from the context */
  private final HttpServletRequest _req;

  /** the document group */
  private final String _group;

  /**
   * Creates a new document ID resolver.
   */
  public DocIDResolver(Database db, HttpServletRequest req, String group) {
    super(db);
    this._req = req;
    this._group = group;
  }

  /**
   * Returns the document associated with the specified ID in the host.
   *
   * @param db the database
   * @param value id the ID of the document
   *
   * @see com.obvavik.layout.resolver.DBResolverBase#get(com.obvavik.db.Database, java.lang.String)
   */
  @Override
  protected VarURI get(Database db, String value) {
    // Every failure is logged and returns null, just like a missing document, so exists reports
    // false.
    try {
      LOGGER.debug("Resolving Document ID: {}", value);
      // Resolve the alias of the host name in the request
      String host = HostRule.resolveAlias(db, this._req.getServerName());
      // Get the corresponding URI
      URI uri = DatabaseQuery.getUriByHostDocumentID(db, host, value);

      // create a VarURI object
      VarURI var = VarURI.newVarURI(uri, db, this._req, this._group);

      // Set original value
      if (var != null) {
        // The ID as given is kept as the original value.
        var.setOriginal(value);
      }
      return var;
    } catch (InstantiationException ex) {
      // Error while creating a varURI...
      LOGGER.warn("Error while instantiating VarURI: {}", ex.getMessage());
    } catch (DatabaseException ex) {
      // Error while looking for doc ID in database...
      LOGGER.info("Error while looking for Doc ID '{}' in database: {}", value, ex.getMessage());
    }
    return null;
  }

}
