package com.obvavik.base.permission;

import com.obvavik.base.rule.XLinkRule;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.base.customizable.Permissions;
import com.obvavik.db.Database;

/**
 * Grants access to those who may see a comment: those who may see its document, when the comment is in one of the groups they see.
 */
public final class ViewXLinkCheck extends PermissionCheck {

  /** The comment. */
  private final XLink xlink;

  /**
   * @param u  The document of the comment (<code>null</code>: only the groups of the comment count)
   * @param xl The comment
   */
  public ViewXLinkCheck(URI u, XLink xl) {
    this.uri = u;
    this.xlink = xl;
  }

  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    if (this.uri != null && !perm.getViewURI()) return false;
    if (perm.getAdminSystem()) return true;
    for (Group g : XLinkRule.getGroups(this.xlink)) {
      if (perm.getDisplayGroups().contains(g.getName())) return true;
    }
    return false;
  }

}
