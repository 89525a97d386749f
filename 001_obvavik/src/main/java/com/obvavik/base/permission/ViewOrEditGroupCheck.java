package com.obvavik.base.permission;

import com.obvavik.db.model.Group;
import com.obvavik.base.customizable.Permissions;
import com.obvavik.db.Database;

/**
 * Grants access to those who may see or edit a group.
 */
public final class ViewOrEditGroupCheck extends PermissionCheck {

  /**
   * @param g The group
   */
  public ViewOrEditGroupCheck(Group g) {
    this.grp = g;
  }

  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    return perm.getViewGroup() || perm.getEditGroup();
  }

}
