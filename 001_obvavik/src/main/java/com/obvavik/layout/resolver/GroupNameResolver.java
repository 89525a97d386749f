package com.obvavik.layout.resolver;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;

import org.obvavik.furi.VariableResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolver for group name: &lt;Group:name&gt;.
 */
public final class GroupNameResolver extends DBResolverBase<Group> implements VariableResolver {

  /** Logger */
  private static final Logger LOGGER = LoggerFactory.getLogger(GroupNameResolver.class);

  /**
   * @param db Database instance to use for queries.
   */
  public GroupNameResolver(Database db) {
    super(db);
  }

  /**
   * Returns the group with the specified name.
   * @param db Database instance to use for queries.
   * @param value The name of the Group.
   * @see com.obvavik.layout.resolver.DBResolverBase#get(Database, String)
   */
  @Override
  protected Group get(Database db, String value) {
    // Only QueryFailedException is caught. Any other failure reaches the caller.
    try {
      return DatabaseQuery.getGroupByName(db, value);
    } catch (QueryFailedException ex) {
      LOGGER.warn("Error while looking for Group '{}' in database: {}", value, ex.getMessage());
    }
    // A failed query gives null, so exists reports false just as for an unknown group name.
    return null;
  }
}
