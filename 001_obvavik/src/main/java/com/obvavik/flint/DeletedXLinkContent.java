/*
 * Represents a deleted comment for indexing: it has no source, always reports itself deleted, and
 * builds its delete rule from the XLink ID it wraps.
 */
package com.obvavik.flint;

import java.io.InputStream;

import org.weborganic.flint.api.Content;
import org.weborganic.flint.content.DeleteRule;

public final class DeletedXLinkContent implements Content {

  private final XLinkContentID _id;

  public DeletedXLinkContent(XLinkContentID id) {
    _id = id;
  }

  public String getConfigID() {
    return null;
  }

  public XLinkContentID getContentID() {
    return _id;
  }

  @Override
  public InputStream getSource() {
    return null;
  }

  @Override
  public String getMediaType() {
    // Same media type that PSIndexConfig turns into a comment index template name.
    return "application/vnd.obvavik.comment+xml";
  }

  @Override
  public boolean isDeleted() {
    return true;
  }

  public DeleteRule getDeleteRule() {
    // Keyed by the XLink ID, not a URI ID. The ID is a comment's (DeletedXLinkContentID).
    return DeleteRules.newCommentDeleteRule(_id.getXLinkID());
  }

}
