package com.obvavik.base.permission;

import com.obvavik.base.rule.XLinkRule;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.base.customizable.Permissions;
import com.obvavik.db.Database;

/**
 * Grants access to those who may archive a comment: its author if they may archive their comments (contributors can only archive the comments they submitted), and those who may archive all comments.
 */
public final class ArchiveXLinkCheck extends PermissionCheck {

  /** The comment. */
  private final XLink xlink;

  /**
   * @param g  The group
   * @param u  The document of the comment
   * @param xl The comment
   */
  public ArchiveXLinkCheck(Group g, URI u, XLink xl) {
    this.grp = g;
    this.uri = u;
    this.xlink = xl;
  }

  /**
   * @param u  The document of the comment
   * @param xl The comment
   */
  public ArchiveXLinkCheck(URI u, XLink xl) {
    this.uri = u;
    this.xlink = xl;
  }

  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    return perm.getArchiveAllXLinks() || (perm.getArchiveXLinks() && XLinkRule.isAuthor(this.xlink, perm.getMemberId()));
  }

}
