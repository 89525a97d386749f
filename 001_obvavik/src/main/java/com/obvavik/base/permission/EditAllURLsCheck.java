package com.obvavik.base.permission;


import com.obvavik.base.customizable.Permissions;
import com.obvavik.db.Database;

/**
 * Grants access to those who may edit every URL (administrators).
 */
public final class EditAllURLsCheck extends PermissionCheck {

  public EditAllURLsCheck() {
  }

  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    return perm.getEditAllURLs();
  }

}
