package com.obvavik.flint;

import org.weborganic.flint.api.Content;
import org.weborganic.flint.api.ContentId;
import org.weborganic.flint.api.ContentType;

/**
 * An abstract implementation for a ObvaVik content ID.
 */
abstract class PSContentID implements ContentId {

  /**
   * The content type
   */
  private final ContentType _type;

  /**
   * Create a new content ID with the specified type.
   * 
   * @param type Specifies the onject content type.
   */
  public PSContentID(ContentType type) {
    // The type is stored as given and null is not rejected here.
    this._type = type;
  }

  @Override
  public final ContentType getContentType() {
    // Final, so every subclass reports the type fixed at construction.
    return this._type;
  }

  // abstract methods
  // ==============================================================================================

  /**
   * Builds the corresponding <code>Content</code> object.
   * 
   * @return a the corresponding <code>Content</code> object.
   */
  public abstract Content buildContent();

}
