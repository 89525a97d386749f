package com.obvavik.common.http;

/**
 * What the conditional HTTP headers are checked against: an entity's date, tag and media type.
 */
public interface EntityInfo {

  /**
   * @return when the entity was last modified, in milliseconds since the epoch.
   */
  long getLastModified();

  /**
   * @return the entity tag, quoted.
   */
  String getETag();

  /**
   * @return the media type of the entity.
   */
  String getMimeType();
}
