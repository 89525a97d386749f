package com.obvavik.base.permission;

import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.base.customizable.Permissions;
import com.obvavik.db.Database;

/**
 * Grants access to those who may moderate the comments of a document: approvers, moderators and administrators.
 */
public final class ModerateXLinksCheck extends PermissionCheck {

  /**
   * @param u  The document of the comment
   * @param xl The comment
   */
  public ModerateXLinksCheck(URI u, XLink xl) {
    this.uri = u;
  }

  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    return perm.getApproveAllXLinks() || perm.getEditAllXLinks();
  }

}
