package com.obvavik.base.rule;

import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Host;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rules on administration.
 */
public final class AdminRule {

  private static final Logger LOGGER = LoggerFactory.getLogger(AdminRule.class);

  private AdminRule() {
  }

  /**
   * Checks that the request was made to this server under a name it knows: the web site host of
   * the global settings, or a host (or alias of a host) on this server.
   *
   * @param db  The database
   * @param req The request
   * @return whether the server name is known; <code>false</code> if it cannot be checked.
   */
  public static boolean checkServerName(Database db, HttpServletRequest req) {
    String name = req.getServerName();
    if (name == null) return false;
    if (name.equalsIgnoreCase(GlobalSettings.get("webSiteHost", ""))) return true;
    try {
      Host host = DatabaseQuery.getHostByName(db, HostRule.resolveAlias(db, name));
      return host != null && !host.isExternal();
    } catch (DatabaseException ex) {
      LOGGER.error("Unable to check the server name {}", name, ex);
      return false;
    }
  }

}
