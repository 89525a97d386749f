package com.obvavik.base.permission;

import com.obvavik.base.rule.XLinkRule;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.base.customizable.Permissions;
import com.obvavik.db.Database;

/**
 * Grants access to those who may delete a comment: its author if they may delete their comments, and those who may delete all comments.
 */
public final class DeleteXLinkCheck extends PermissionCheck {

  /** The comment. */
  private final XLink xlink;

  /**
   * @param u  The document of the comment
   * @param xl The comment
   */
  public DeleteXLinkCheck(URI u, XLink xl) {
    this.uri = u;
    this.xlink = xl;
  }

  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    return perm.getDeleteAllXLinks() || (perm.getDeleteXLinks() && XLinkRule.isAuthor(this.xlink, perm.getMemberId()));
  }

}
