package com.obvavik.base.permission;

import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;
import com.obvavik.base.customizable.Permissions;
import com.obvavik.db.Database;

/**
 * Grants access to those who may add a version to a document: the editors of the group.
 */
public final class AddVersionCheck extends PermissionCheck {

  /**
   * @param g The group
   * @param u The document
   */
  public AddVersionCheck(Group g, URI u) {
    this.grp = g;
    this.uri = u;
  }

  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    return perm.getAddEditXLinks();
  }

}
