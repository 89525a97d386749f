package com.obvavik.start;

import java.awt.Color;
import java.io.Serializable;
import java.util.Properties;

/**
 * Theme colors for the application.
 * 
 */
public final class ColorScheme implements Serializable {

  /** As per Serializable */
  private static final long serialVersionUID = 1L;

  /** Color specs. */
  private Color font = Color.black;
  private Color main = Color.white;
  private Color background = Color.white;
  private Color button = Color.gray;
  private Color exit = Color.red;

  /**
   * To prevent instantiation from other classes.
   */
  private ColorScheme() {}

  // ----------------------------------------------------------------------------

  /**
   * Gets button color.
   * 
   * @return button color.
   */
  public Color getButton() {
    return button;
  }

  /**
   * Gets exit button color.
   * 
   * @return exit button color.
   */
  public Color getExit() {
    return exit;
  }

  /**
   * Gets font color.
   * 
   * @return font color.
   */
  public Color getFont() {
    return font;
  }

  /**
   * Gets main color.
   * 
   * @return main color.
   */
  public Color getMain() {
    return main;
  }

  /**
   * Gets background color.
   * 
   * @return background color.
   */
  public Color getBackground() {
    return background;
  }

  /**
   * Gets the light color (the background color).
   *
   * @return light color.
   */
  public Color getLight() {
    return background;
  }

  /**
   * Gets the dark color (the font color).
   *
   * @return dark color.
   */
  public Color getDark() {
    return font;
  }

  /**
   * Gets the color of a button about to be pressed (the button color).
   *
   * @return ok color.
   */
  public Color getOk() {
    return button;
  }

  /**
   * Builds a color scheme.
   * 
   * @param p the properties with the color names.
   * @param theme the theme used as prefix for the property names.
   * 
   * @return the corresponding scheme.
   */
  public static ColorScheme make(Properties p, String theme) {
    ColorScheme schema = new ColorScheme();
    // Keys are the theme prefix plus a fixed suffix, e.g. theme "blue" reads
    // "blue.color.background"; a missing key keeps that field's default.
    schema.background = makeColor(p, theme + ".color.background", schema.background);
    schema.font = makeColor(p, theme + ".color.font", schema.font);
    schema.button = makeColor(p, theme + ".color.button", schema.button);
    schema.main = makeColor(p, theme + ".color.main", schema.main);
    schema.exit = makeColor(p, theme + ".color.exit", schema.exit);
    return schema;
  }

  /**
   * Makes a color using the property name, or default if not available.
   * 
   * @param p the properties.
   * @param name the name of the property, it will load its color.
   * @param def the default value.
   * 
   * @return the color.
   */
  private static Color makeColor(Properties p, String name, Color def) {
    // Null properties, a missing key or a value Color.decode rejects all yield the default, so
    // make never fails on bad color input.
    if (p == null) return def;
    String rgb = p.getProperty(name);
    if (rgb == null) return def;
    try {
      return Color.decode(rgb);
    } catch (NumberFormatException ex) {
      return def;
    }
  }

}
