package com.obvavik.flint;

import org.weborganic.flint.api.Content;
import org.weborganic.flint.api.ContentType;

/**
 * The unique identifier for the content of a comment (XLink typically).
 * 
 * <h4>Content information</h4>
 * <table border="1" summary="Content information for a comment content ID">
 *   <tr><th>Information</th>      <th>Value</th></tr>
 *   <tr><td>Type</td>             <td>{@link PSContentType#COMMENT}</td></tr>
 *   <tr><td>ID</td>               <td>String value of the XLink ID</td></tr>
 * </table>
 *  
 * @see XLinkContent
 */
public class XLinkContentID extends PSContentID {

  /**
   * Define the unique identifier for this content.
   */
  private final Long _id;

  /**
   * Create a new content ID with the specified XLink ID and type.
   */
  public XLinkContentID(Long xlinkId, ContentType type) throws IllegalArgumentException {
    // The type comes from the caller. ContentIDFactory and DeletedXLinkContentID always pass
    // COMMENT.
    super(type);
    if (xlinkId == null) throw new IllegalArgumentException("xlinkId is null.");
    this._id = xlinkId;
  }

  @Override
  public final String getID() {
    // XLink ID 42 gives "42", the same string as URI ID 42. Only the content type tells them
    // apart.
    return this._id.toString();
  }

  public final Long getXLinkID() {
    return this._id;
  }

  @Override
  public Content buildContent() {
    // DeletedXLinkContentID overrides this to build deletion content.
    return new XLinkContent(this);
  }


}
