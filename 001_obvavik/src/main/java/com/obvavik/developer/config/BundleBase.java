package com.obvavik.developer.config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A base bundle keeping its name and its files, in the order they were added, each once.
 *
 */
public abstract class BundleBase implements Bundle {

  /**
   * The name of this bundle.
   */
  private final String _name;

  /**
   * The files of this bundle.
   */
  private final List<File> _files = new ArrayList<>();

  /**
   * @param name The name of this bundle.
   */
  public BundleBase(String name) {
    this._name = name;
  }

  @Override
  public final String name() {
    return this._name;
  }

  /**
   * Adds a file to this bundle unless it is already in it.
   *
   * @param file The file to add.
   */
  protected final void add(File file) {
    if (!this._files.contains(file)) {
      this._files.add(file);
    }
  }

  /**
   * @return The files of this bundle.
   */
  public final List<File> files() {
    return this._files;
  }

}
