package com.obvavik.common.io;

import java.io.File;
import java.io.IOException;

/**
 * A file served as a whole, its content held in memory.
 */
public final class Resource {

  private final File _file;

  private byte[] _content;

  /**
   * @param file the file of the resource
   */
  public Resource(File file) {
    this._file = file;
  }

  /**
   * Reads the content of the file.
   *
   * @throws IOException if it cannot be read.
   */
  public void loadContent() throws IOException {
    this._content = java.nio.file.Files.readAllBytes(this._file.toPath());
  }

  /**
   * @return the content, <code>null</code> until loaded.
   */
  public byte[] getContent() {
    return this._content;
  }

  /**
   * @param content the new content
   */
  void setContent(byte[] content) {
    this._content = content;
  }
}
