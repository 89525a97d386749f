package com.obvavik.base.util;

import java.awt.Color;
import java.awt.Font;

/**
 * The style of a text drawn as an image, given as CSS-like values: <code>color</code> (<code>#rgb</code>
 * or <code>#rrggbb</code>, with or without '#'), <code>font-size</code> (points, "px"/"pt" allowed),
 * <code>font-family</code>, <code>font-weight</code> (<code>bold</code> or 600 and up) and
 * <code>font-style</code> (<code>italic</code>/<code>oblique</code>). A missing or bad value keeps
 * the default: black, 12, SansSerif, normal.
 */
public final class TextStyle {

  private Color _color = Color.BLACK;

  private int _size = 12;

  private String _family = Font.SANS_SERIF;

  private boolean _bold = false;

  private boolean _italic = false;

  /**
   * @param color the colour, e.g. "#336699"
   */
  public void setColor(String color) {
    if (color == null) return;
    String hex = color.startsWith("#") ? color.substring(1) : color;
    if (hex.length() == 3) {
      hex = "" + hex.charAt(0) + hex.charAt(0) + hex.charAt(1) + hex.charAt(1) + hex.charAt(2) + hex.charAt(2);
    }
    if (hex.matches("[0-9a-fA-F]{6}")) this._color = new Color(Integer.parseInt(hex, 16));
  }

  /**
   * @param size the size, e.g. "14" or "14px"
   */
  public void setFontSize(String size) {
    if (size == null) return;
    String n = size.trim().replaceAll("(px|pt)$", "");
    if (n.matches("\\d{1,3}") && Integer.parseInt(n) > 0) this._size = Integer.parseInt(n);
  }

  /**
   * @param family the font family
   */
  public void setFontFamily(String family) {
    if (family != null && !family.trim().isEmpty()) this._family = family.trim();
  }

  /**
   * @param weight "bold", "normal" or a number
   */
  public void setFontWeight(String weight) {
    if (weight == null) return;
    this._bold = "bold".equalsIgnoreCase(weight) || "bolder".equalsIgnoreCase(weight)
        || weight.matches("[6-9]00");
  }

  /**
   * @param style "italic", "oblique" or "normal"
   */
  public void setFontStyle(String style) {
    if (style == null) return;
    this._italic = "italic".equalsIgnoreCase(style) || "oblique".equalsIgnoreCase(style);
  }

  /**
   * @return the font of this style.
   */
  public Font toFont() {
    return new Font(this._family, (this._bold ? Font.BOLD : 0) | (this._italic ? Font.ITALIC : 0), this._size);
  }

  /**
   * @return the colour of this style.
   */
  public Color toColor() {
    return this._color;
  }

  /**
   * @return the style as CSS, which tells two styles apart.
   */
  @Override
  public String toString() {
    return String.format("color:#%06x;font-size:%d;font-family:%s;font-weight:%s;font-style:%s",
        this._color.getRGB() & 0xffffff, this._size, this._family, this._bold ? "bold" : "normal",
        this._italic ? "italic" : "normal");
  }

}
