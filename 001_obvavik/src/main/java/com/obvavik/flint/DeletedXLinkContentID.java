package com.obvavik.flint;

import org.weborganic.flint.api.Content;
import org.weborganic.flint.api.ContentId;

/**
 * When an XLink was deleted.
 */
public final class DeletedXLinkContentID extends XLinkContentID implements ContentId {

  /**
   * Construct an ID for the specified comment.
   * 
   * @param uriId   The unique ID of the XLink.
   */
  public DeletedXLinkContentID(Long uriId) {
    // Always COMMENT, the same type ContentIDFactory gives live XLinks.
    super(uriId, PSContentType.COMMENT);
  }

  @Override
  public String toString() {
    return "Content deleted for XLink "+getID();
  }

  @Override
  public Content buildContent() {
    // Overrides the parent so a deleted XLink builds DeletedXLinkContent instead of XLinkContent.
    return new DeletedXLinkContent(this);
  }
}
