package com.obvavik.base.permission;

import com.obvavik.db.model.Group;
import com.obvavik.base.customizable.Permissions;
import com.obvavik.db.Database;

/**
 * Grants access to those who may create a group in a project: administrators and its managers.
 */
public final class CreateGroupCheck extends PermissionCheck {

  /**
   * @param project The project the group is created in (<code>null</code>: administrators only)
   */
  public CreateGroupCheck(Group project) {
    this.grp = project;
  }

  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    return perm.getAdminSystem() || (this.grp != null && perm.getEditGroup());
  }

}
