package com.obvavik.base.permission;

import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;
import com.obvavik.db.util.URIs;
import com.obvavik.base.customizable.Permissions;
import com.obvavik.db.Database;

/**
 * Grants access to those who may add edits to a document: the editors of the group; when internal only is asked, the document must also be on this server.
 */
public final class AddEditXLinksCheck extends PermissionCheck {

  /** Whether the document must be internal. */
  private final boolean internal;

  /**
   * @param g The group
   * @param u The document
   */
  public AddEditXLinksCheck(Group g, URI u) {
    this(g, u, false);
  }

  /**
   * @param g        The group
   * @param u        The document
   * @param internal Whether the document must be on this server (not an external URL)
   */
  public AddEditXLinksCheck(Group g, URI u, boolean internal) {
    this.grp = g;
    this.uri = u;
    this.internal = internal;
  }

  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    if (this.internal && this.uri != null && URIs.isExternal(this.uri)) return false;
    return perm.getAddEditXLinks();
  }

}
