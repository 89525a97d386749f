package com.obvavik.base.permission;

import com.obvavik.base.rule.AdminRule;

import javax.servlet.http.HttpServletRequest;

import com.obvavik.base.customizable.Permissions;
import com.obvavik.db.Database;

/**
 * Grants access to administrators; with a request, only on a server name the system knows.
 */
public final class AdminSystemCheck extends PermissionCheck {

  /** The request whose server name is checked, may be <code>null</code>. */
  private final HttpServletRequest req;

  public AdminSystemCheck() {
    this.req = null;
  }

  /**
   * @param r The request whose server name must be one of the system's hosts
   */
  public AdminSystemCheck(HttpServletRequest r) {
    this.req = r;
  }

  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    if (this.req != null && !AdminRule.checkServerName(db, this.req)) return false;
    return perm.getAdminSystem();
  }

}
