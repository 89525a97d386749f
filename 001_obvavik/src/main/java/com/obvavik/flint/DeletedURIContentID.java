package com.obvavik.flint;

import org.weborganic.flint.api.Content;
import org.weborganic.flint.api.ContentId;
import org.weborganic.flint.api.ContentType;

/**
 * When content was deleted.
 * 
 * <p>Used to remotely delete.
 */
public final class DeletedURIContentID extends URIContentID implements ContentId {

  /**
   * The release of the document.
   */
  private final Long releaseID;

  /**
   * Construct an ID for the specified URI and content type, without release.
   *
   * @param uriId   The unique ID of the URI.
   * @param type    The content type
   */
  public DeletedURIContentID(Long uriId, ContentType type) {
    // Used for folder and URL deletions, where no release applies.
    super(uriId, type);
    this.releaseID = null;
  }

  /**
   * Construct an ID for the specified document.
   * 
   * @param uriId     The unique ID of the URI.
   * @param releaseid The release of the document
   */
  public DeletedURIContentID(Long uriId, Long releaseid) {
    // Always DOCUMENT. A null releaseid means every release of the document is deleted.
    super(uriId, PSContentType.DOCUMENT);
    this.releaseID = releaseid;
  }

  @Override
  public String toString() {
    return "Content deleted for URI "+getID();
  }

  @Override
  public Content buildContent() {
    // The resulting delete rule depends on this ID's type and release.
    return new DeletedURIContent(this);
  }

  public Long getReleaseID() {
    return this.releaseID;
  }
}
