package com.obvavik.base.permission;

import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.URI;
import com.obvavik.base.customizable.Permissions;
import com.obvavik.db.Database;

/**
 * Grants access to those who may see a document: the members of one of its groups (or of the group given), and anyone for a public group.
 */
public final class ViewURICheck extends PermissionCheck {

  /**
   * @param u The document
   */
  public ViewURICheck(URI u) {
    this.uri = u;
  }

  /**
   * @param guri The folder (its path is matched against the folders of the member's groups)
   */
  public ViewURICheck(GroupURI guri) {
    this.uriString = guri.getPath();
  }

  /**
   * @param g The group
   * @param u The document
   */
  public ViewURICheck(Group g, URI u) {
    this.grp = g;
    this.uri = u;
  }

  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    return perm.getViewURI();
  }

}
