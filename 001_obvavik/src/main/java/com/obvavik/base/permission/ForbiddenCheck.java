/*
 * Refuses every user in every context; refused anonymous users get 401, since no register URL is
 * given.
 */
package com.obvavik.base.permission;


import com.obvavik.base.customizable.Permissions;
import com.obvavik.db.Database;

/**
 * Refuses access to anyone.
 */
public final class ForbiddenCheck extends PermissionCheck {

  public ForbiddenCheck() {
  }

  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    // Permissions are ignored, so administrators are refused too.
    return false;
  }

}
