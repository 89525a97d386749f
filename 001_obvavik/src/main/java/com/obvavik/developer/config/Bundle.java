package com.obvavik.developer.config;

import com.obvavik.common.io.Kit;

import java.io.File;

import org.obvavik.xmlwriter.XMLWritable;

/**
 * A named set of kit files that belong together.
 *
 */
public interface Bundle extends XMLWritable {

  /**
   * @return The name of this bundle.
   */
  String name();

  /**
   * Finds the files of this bundle.
   *
   * @param kit    The kit through which to find the files.
   * @param webapp The web application folder.
   */
  void load(Kit kit, File webapp);

}
