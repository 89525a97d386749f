package com.obvavik.base.rule;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.HostAlias;

/**
 * Rules on hosts.
 */
public final class HostRule {

  private HostRule() {
  }

  /**
   * @param db   The database
   * @param name A host name
   * @return the name of the host this name is an alias of, or the name itself if it is no alias.
   * @throws DatabaseException If the alias cannot be looked up
   */
  public static String resolveAlias(Database db, String name) throws DatabaseException {
    if (name == null) return null;
    HostAlias alias = DatabaseQuery.getHostAliasByName(db, name);
    return alias != null && alias.getHost() != null ? alias.getHost().getName() : name;
  }

}
