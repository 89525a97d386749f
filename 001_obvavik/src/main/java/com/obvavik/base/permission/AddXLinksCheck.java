package com.obvavik.base.permission;

import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;
import com.obvavik.base.customizable.Permissions;
import com.obvavik.db.Database;

/**
 * Grants access to those who may comment on a document in a group.
 */
public final class AddXLinksCheck extends PermissionCheck {

  /**
   * @param g The group
   * @param u The document
   */
  public AddXLinksCheck(Group g, URI u) {
    this.grp = g;
    this.uri = u;
  }

  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    return perm.getAddXLinks();
  }

}
