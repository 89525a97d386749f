/*
 * Represents a deleted URI for indexing: it has no source or media type, always reports itself
 * deleted, and turns its DeletedURIContentID into the delete rule matching what was removed.
 */
package com.obvavik.flint;

import java.io.InputStream;

import org.weborganic.flint.IndexException;
import org.weborganic.flint.api.Content;
import org.weborganic.flint.content.DeleteRule;

/**
 * The content of a deleted URI.
 */
public final class DeletedURIContent implements Content {

  /**
   * The ID of the deleted content.
   */
  private final DeletedURIContentID _id;

  /**
   * @param id the ID of the deleted content
   */
  public DeletedURIContent(DeletedURIContentID id) {
    _id = id;
  }

  public String getConfigID() {
    return null;
  }

  @Override
  public InputStream getSource() {
    return null;
  }

  @Override
  public String getMediaType() throws IndexException {
    return null;
  }

  @Override
  public boolean isDeleted() {
    return true;
  }

  /**
   * Folder and URL types are tested before the release, since those constructors of
   * DeletedURIContentID leave the release null; a document with a null release, as
   * ContentIDFactory builds it, removes all releases of the URI.
   */
  public DeleteRule getDeleteRule() {
    if (_id.getContentType() == PSContentType.FOLDER) return DeleteRules.newFolderDeleteRule(_id.getUriID());
    else if (_id.getContentType() == PSContentType.URL) return DeleteRules.newURLDeleteRule(_id.getUriID());
    else if (_id.getReleaseID() != null) return DeleteRules.newDeleteSingleDocumentReleaseQuery(_id.getUriID(), _id.getReleaseID());
    else return DeleteRules.newDeleteAllDocumentReleasesQuery(_id.getUriID());
  }

}
