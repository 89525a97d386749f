package com.obvavik.common.http;

import java.io.File;

/**
 * The information about a file served over HTTP; its entity tag comes from its length and date.
 */
public final class FileEntityInfo implements EntityInfo {

  private final File _file;

  private final String _mimeType;

  public FileEntityInfo(File file, String mimeType) {
    this._file = file;
    this._mimeType = mimeType;
  }

  public File getFile() {
    return this._file;
  }

  @Override
  public long getLastModified() {
    // HTTP dates have a precision of one second
    return this._file.lastModified() / 1000 * 1000;
  }

  @Override
  public String getETag() {
    return "\"" + Long.toHexString(this._file.length()) + "-" + Long.toHexString(getLastModified()) + "\"";
  }

  public long getContentLength() {
    return this._file.length();
  }

  @Override
  public String getMimeType() {
    return this._mimeType;
  }
}
