/*
 * Identifies a folder URI for indexing with the FOLDER type; URIContentID rejects a null ID, and
 * buildContent pairs this ID with a FolderContent.
 */
package com.obvavik.flint;

import com.obvavik.db.model.URI;

import org.weborganic.flint.api.Content;
import org.weborganic.flint.api.ContentId;

public final class FolderContentID extends URIContentID implements ContentId {

  public FolderContentID(URI uri) {
    super(uri.getId(), PSContentType.FOLDER);
  }

  public FolderContentID(Long uriId) {
    super(uriId, PSContentType.FOLDER);
  }

  @Override
  public String toString() {
    return "Folder Content for URI "+getUriID();
  }

  @Override
  public Content buildContent() {
    return new FolderContent(this);
  }
}
