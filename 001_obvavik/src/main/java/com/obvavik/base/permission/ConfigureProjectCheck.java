package com.obvavik.base.permission;

import com.obvavik.db.model.Group;
import com.obvavik.base.customizable.Permissions;
import com.obvavik.db.Database;

/**
 * Grants access to those who may configure a project: administrators and its managers.
 */
public final class ConfigureProjectCheck extends PermissionCheck {

  /**
   * @param project The project
   */
  public ConfigureProjectCheck(Group project) {
    this.grp = project;
  }

  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    return perm.getConfigProject();
  }

}
