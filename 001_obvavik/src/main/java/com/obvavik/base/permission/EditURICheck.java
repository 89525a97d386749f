package com.obvavik.base.permission;

import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.URI;
import com.obvavik.base.customizable.Permissions;
import com.obvavik.db.Database;

/**
 * Grants access to those who may edit documents: the editors of the group, of the document's groups or of the groups holding a folder.
 */
public final class EditURICheck extends PermissionCheck {

  /**
   * @param g The group
   */
  public EditURICheck(Group g) {
    this.grp = g;
  }

  /**
   * @param u The document
   */
  public EditURICheck(URI u) {
    this.uri = u;
  }

  /**
   * @param guri The folder
   */
  public EditURICheck(GroupURI guri) {
    this.uriString = guri.getPath();
  }

  /**
   * @param g   The group
   * @param url The URL of the document in the group
   */
  public EditURICheck(Group g, String url) {
    this.grp = g;
    this.uriString = url;
  }

  /**
   * @param path   The path of the document or folder
   * @param folder Whether the path is a folder (the check is the same)
   */
  public EditURICheck(String path, boolean folder) {
    this.uriString = path;
  }

  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    return perm.getEditURI();
  }

}
