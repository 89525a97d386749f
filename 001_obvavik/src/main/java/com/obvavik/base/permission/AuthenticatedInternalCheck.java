package com.obvavik.base.permission;


import com.obvavik.base.customizable.Permissions;
import com.obvavik.db.Database;

/**
 * Grants access to any logged in member that is not an external user.
 */
public final class AuthenticatedInternalCheck extends PermissionCheck {

  public AuthenticatedInternalCheck() {
  }

  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    return perm.getMemberId() != null && perm.getExternalUserId() == null;
  }

}
