/*
 * Holds an entity's modification time, media type and tag as given, for checkIfHeaders to test
 * conditional requests against entities that are not files.
 */
package com.obvavik.common.http;

/**
 * The information about an entity given as values.
 */
public final class GenericEntityInfo implements EntityInfo {

  private final long _lastModified;

  private final String _mimeType;

  private final String _etag;

  /**
   * Values are kept unchanged, so the tag must carry its quotes, or it never equals a header tag.
   */
  public GenericEntityInfo(long lastModified, String mimeType, String etag) {
    this._lastModified = lastModified;
    this._mimeType = mimeType;
    this._etag = etag;
  }

  @Override
  public long getLastModified() {
    return this._lastModified;
  }

  @Override
  public String getETag() {
    return this._etag;
  }

  @Override
  public String getMimeType() {
    return this._mimeType;
  }
}
