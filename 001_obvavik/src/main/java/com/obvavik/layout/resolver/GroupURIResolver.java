package com.obvavik.layout.resolver;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.GroupURI;
import com.obvavik.layout.env.VarGroupURI;

import javax.servlet.http.HttpServletRequest;

import org.obvavik.furi.VariableResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolver for group URI ID. The group URI ID is the actual identifier in the database
 * in the format [0 - 9]+
 */
public final class GroupURIResolver extends DBResolverBase<VarGroupURI> implements VariableResolver {

  /** Logger. */
  private static final Logger LOGGER = LoggerFactory.getLogger(GroupURIResolver.class);

  /** the servlet request */
  private final HttpServletRequest _req;

  /**
   * Creates a new group URI resolver.
   */
  public GroupURIResolver(Database db, HttpServletRequest req) {
    super(db);
    this._req = req;
  }

  /**
   * Returns an instance representing the group URI with the specified ID.
   * @see com.obvavik.layout.resolver.DBResolverBase#get(Database, String)
   */
  @Override
  protected VarGroupURI get(Database db, String value) {
    VarGroupURI var = null;
    try {
      LOGGER.debug("Resolving group URI: {}", value);
      // Long.parseLong throws NumberFormatException on null as well, so a null value is logged as
      // not a number. "0012" is read as 12.
      Long id = Long.parseLong(value);
      GroupURI guri = DatabaseQuery.getGroupURIById(db, id);
      if (guri != null) {
        // The instance is created only when the ID matches a group URI.
        var = VarGroupURI.newVarGroupURI(guri, db, this._req);
        var.setOriginal(value);
      }
    } catch (NumberFormatException ex) {
      LOGGER.info("The Group URI ID was not a number: {}", value);
    } catch (QueryFailedException ex) {
      LOGGER.info("Error while looking for Group URI ID '{}' in database: {}", value, ex.getMessage());
    } catch (InstantiationException ex) {
      LOGGER.info("Failed to load permissions for Group URI {}: {}", value, ex.getMessage());
    }
    // Every failure returns null, so exists reports false.
    return var;
  }
}
