package com.obvavik.layout.resolver;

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
 * Resolver for URI ID: &lt;URI:id&gt;. The URI ID is the actual identifier in the database
 * in the format [0 - 9]+
 */
public final class URIIDResolver extends DBResolverBase<VarURI> implements VariableResolver {

  /** Logger. */
  private static final Logger LOGGER = LoggerFactory.getLogger(URIIDResolver.class);

  /**
   * servlet request to get all information from the context
   */
  private final HttpServletRequest _req;

  /**
   * the document group
   */
  private final String _group;

  /**
   * Creates a new URI ID resolver.
   */
  public URIIDResolver(Database db, HttpServletRequest req, String group) {
    super(db);
    this._req = req;
    this._group = group;
  }

  /**
   * Returns an instance representing the URI with the specified ID.
   * @see com.obvavik.layout.resolver.DBResolverBase#get(Database, String)
   */
  @Override
  protected VarURI get(Database db, String value) {
    try {
      LOGGER.debug("Resolving URI ID: {}", value);
      // A null or non-numeric value throws NumberFormatException and is logged as a warning, for
      // example "12a".
      Long id = Long.parseLong(value);
      URI uri = DatabaseQuery.getURIById(db, id);
      // create a VarURI object
      VarURI var = VarURI.newVarURI(uri, db, this._req, this._group);
      // Set value
      if (var != null) {
        // The ID string as given is kept as the original value.
        var.setOriginal(value);
      }
      return var;
    } catch (InstantiationException ex) {
      // Error while creating a varURI - log
      LOGGER.warn("Error while instantiating VarURI: {}", ex.getMessage());
    } catch (NumberFormatException ex) {
      // The URI Id is not a number - log
      LOGGER.warn("The URI ID was not a number: {}", value);
    } catch (DatabaseException ex) {
      // Error while looking for URI ID in database - log
      LOGGER.warn("Error while looking for URI ID '{}' in database: {}", value, ex.getMessage());
    }
    // Every failure returns null, just like an unknown ID, so exists reports false.
    return null;
  }
}
