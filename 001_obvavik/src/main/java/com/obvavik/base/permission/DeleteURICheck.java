package com.obvavik.base.permission;

import com.obvavik.db.model.URI;
import com.obvavik.base.customizable.Permissions;
import com.obvavik.db.Database;

/**
 * Grants access to those who may delete a document: the managers of its groups and administrators.
 */
public final class DeleteURICheck extends PermissionCheck {

  /**
   * @param u The document
   */
  public DeleteURICheck(URI u) {
    this.uri = u;
  }

  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    return perm.getDeleteURI();
  }

}
