package com.obvavik.base.permission;


import com.obvavik.base.customizable.Permissions;
import com.obvavik.db.Database;

/**
 * Grants access to anyone, logged in or not.
 */
public final class NoCheck extends PermissionCheck {

  public NoCheck() {
  }

  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    return true;
  }

}
