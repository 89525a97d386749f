package com.obvavik.layout.core;

/**
 * A collection of constants used for configuring the user interface.
 *
 */
public final class UIConstants {

  private UIConstants() { /* this class cannot be instantiated */ }

  /**
   * The default view.
   */
  public static final String DEFAULT_VIEW = "standard";

  /**
   * The default layout.
   */
  public static final String DEFAULT_LAYOUT = "default";

  /**
   * The name of the UI configuration file.
   */
  public static final String CONFIG_FILENAME = "config.xml";

  /**
   * The directory of the layout configuration.
   */
  public static final String LAYOUT_DIRECTORY = "layout";

}
