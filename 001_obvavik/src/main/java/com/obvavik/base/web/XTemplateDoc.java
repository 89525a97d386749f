package com.obvavik.base.web;

/**
 * Names the XSL template that an {@link XTemplate} is transformed with, by its path relative to
 * the templates folder of the loader.
 */
public final class XTemplateDoc {

  /** The path of the template. */
  private final String _path;

  /**
   * @param path The path of the XSL template
   */
  public XTemplateDoc(String path) {
    this._path = path;
  }

  /** @return the path of the XSL template. */
  public String getPath() {
    return this._path;
  }

  @Override
  public String toString() {
    return this._path;
  }

}
