package com.obvavik.base.permission;

import com.obvavik.db.model.Group;
import com.obvavik.base.customizable.Permissions;
import com.obvavik.db.Database;

/**
 * Grants access to those who may list the members of a group: its members and administrators.
 */
public final class ViewMembersCheck extends PermissionCheck {

  /**
   * @param g The group
   */
  public ViewMembersCheck(Group g) {
    this.grp = g;
  }

  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    return perm.getViewMembers();
  }

}
