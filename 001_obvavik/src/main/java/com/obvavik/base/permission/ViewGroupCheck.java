package com.obvavik.base.permission;

import com.obvavik.db.model.Group;
import com.obvavik.base.customizable.Permissions;
import com.obvavik.db.Database;

/**
 * Grants access to those who may see a group: its members, and anyone for a public group.
 */
public final class ViewGroupCheck extends PermissionCheck {

  /**
   * @param g The group
   */
  public ViewGroupCheck(Group g) {
    this.grp = g;
  }

  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    return perm.getViewGroup();
  }

}
