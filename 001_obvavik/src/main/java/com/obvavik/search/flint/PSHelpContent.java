package com.obvavik.search.flint;

import com.obvavik.common.properties.Settings;

import java.io.File;

/**
 * The built-in help content, indexed in the help index.
 */
public final class PSHelpContent {

  /**
   * The folder of the built-in help documents (PSML): <code>WEB-INF/help</code> of the web app.
   */
  public static final File CONTENT_ROOT = new File(Settings.getContextPath(), "WEB-INF" + File.separator + "help");

  private PSHelpContent() {
  }

}
