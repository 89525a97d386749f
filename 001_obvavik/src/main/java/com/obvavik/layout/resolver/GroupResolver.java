/*
 * Turns a resolver parameter into a VarGroup by looking up the group and then loading its
 * properties, which VarGroup uses for its indexing flag. A value starting with a digit is treated
 * as a numeric ID and anything else as a group name. Failures are logged at warn level and produce
 * null instead of propagating.
 */
package com.obvavik.layout.resolver;

import com.obvavik.base.GroupProperties;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.layout.env.VarGroup;

import java.io.IOException;
import java.util.Properties;

import org.obvavik.furi.VariableResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves a group ID or group name to the expected {@link VarGroup}.
 */
public final class GroupResolver extends DBResolverBase<VarGroup> implements VariableResolver {

  private final static Logger LOGGER = LoggerFactory.getLogger(GroupResolver.class);

  public GroupResolver(Database db) {
    super(db);
  }

  @Override
  protected VarGroup get(Database db, String value) {
    Group group = null;
    Properties props = null;
    // This check must come before charAt(0), which would throw on an empty string.
    if (value == null || value.length() < 1) return null;
    try {
      // Resolve according to the type of parameter
      if (Character.isDigit(value.charAt(0))) {
        // Only the first character is tested, so "12abc" lands here and fails to parse, as does a
        // number beyond the long range. Both cases are caught below.
        Long id = Long.parseLong(value);
        group = DatabaseQuery.getGroupById(db, id);
      } else {
        // assumed to be a group name
        group = DatabaseQuery.getGroupByName(db, value);
      }
      // This line is skipped if the query threw. If it throws an IOException itself, the group is
      // already set, so a VarGroup is still built with null props.
      props = GroupProperties.get(db, group);
    } catch (NumberFormatException ex) {
      LOGGER.warn("Assumed '{}' was a Group ID but it is not a number!", value);
    } catch (QueryFailedException ex) {
      LOGGER.warn("Error while looking for Group '{}' in database: {}", value, ex.getMessage());
    } catch (IOException ex) {
      LOGGER.warn("Error while loading properties for Group '{}': {}", value, ex.getMessage());
    }
    // A missing group, or a failed lookup, gives null.
    return group != null? new VarGroup(group, props) : null;
  }

}
