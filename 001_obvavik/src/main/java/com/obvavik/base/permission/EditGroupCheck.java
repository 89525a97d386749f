package com.obvavik.base.permission;

import com.obvavik.db.model.Group;
import com.obvavik.base.customizable.Permissions;
import com.obvavik.db.Database;

/**
 * Grants access to those who may edit a group: administrators and its managers.
 */
public final class EditGroupCheck extends PermissionCheck {

  /**
   * @param g The group
   */
  public EditGroupCheck(Group g) {
    this.grp = g;
  }

  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    return perm.getEditGroup();
  }

}
