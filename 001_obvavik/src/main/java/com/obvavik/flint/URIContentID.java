package com.obvavik.flint;

import org.weborganic.flint.api.ContentType;

/**
 * Common implementation for identifier that are based on a URI identifiers.
 * 
 * <p>Instances of this class are immutable and thread-safe.
 */
abstract class URIContentID extends PSContentID {

  /**
   * Define the unique identifier for this content.
   */
  private final Long _id;

  /**
   * Create a new content ID with the specified URI ID and type.
   * 
   * @param uriId   The unique ID of the URI
   * @param type    Specifies the object cotent type.
   * 
   * @throws IllegalArgumentException If uriId is null.
   */
  public URIContentID(Long uriId, ContentType type) throws IllegalArgumentException {
    super(type);
    // Rejecting null here means getID and getUriID never return null and getID never throws.
    if (uriId == null) throw new IllegalArgumentException("uriId is null.");
    this._id = uriId;
  }

  @Override
  public final String getID() {
    // E.g. URI ID 42 gives "42".
    return this._id.toString();
  }

  /**
   * @return this ID of the URI.
   */
  public final Long getUriID() {
    return this._id;
  }

}
