package com.obvavik.base.util;

import java.awt.Color;
import java.awt.Font;

/**
 * The style of a text drawn as an image, set from CSS-like values: <code>color</code> (#rgb,
 * #rrggbb), <code>font-size</code> (points, "px" or "pt" allowed), <code>font-family</code>,
 * <code>font-weight</code> (bold) and <code>font-style</code> (italic).
 */
public final class TextStyle {

  private Color _color = Color.BLACK;

  private int _size = 12;

  private String _family = Font.SANS_SERIF;

  private boolean _bold;

  private boolean _italic;

  /** @param color A colour as <code>#rgb</code> or <code>#rrggbb</code>; others are ignored */
  public void setColor(String color) {
    if (color == null) return;
    String c = color.trim().startsWith("#") ? color.trim().substring(1) : color.trim();
    if (c.length() == 3) c = "" + c.charAt(0) + c.charAt(0) + c.charAt(1) + c.charAt(1) + c.charAt(2) + c.charAt(2);
    if (c.matches("[0-9a-fA-F]{6}")) this._color = new Color(Integer.parseInt(c, 16));
  }

  /** @param size A size in points (1 to 200); others are ignored */
  public void setFontSize(String size) {
    if (size == null) return;
    try {
      int s = (int) Math.round(Double.parseDouble(size.trim().replaceAll("(px|pt)$", "")));
      if (s > 0 && s <= 200) this._size = s;
    } catch (NumberFormatException ex) {
      // ignored
    }
  }

  /** @param family A font family */
  public void setFontFamily(String family) {
    if (family != null && !family.trim().isEmpty()) this._family = family.trim();
  }

  /** @param weight <code>bold</code> (or 600 and more) for bold */
  public void setFontWeight(String weight) {
    if (weight == null) return;
    String w = weight.trim();
    this._bold = "bold".equalsIgnoreCase(w) || "bolder".equalsIgnoreCase(w) || w.matches("[6-9]00");
  }

  /** @param style <code>italic</code> or <code>oblique</code> for italic */
  public void setFontStyle(String style) {
    this._italic = style != null && ("italic".equalsIgnoreCase(style.trim()) || "oblique".equalsIgnoreCase(style.trim()));
  }

  /** @return the font. */
  public Font toFont() {
    return new Font(this._family, (this._bold ? Font.BOLD : 0) | (this._italic ? Font.ITALIC : 0), this._size);
  }

  /** @return the colour. */
  public Color toColor() {
    return this._color;
  }

  /** @return the style as CSS-like text (the same text for the same style). */
  @Override
  public String toString() {
    return String.format("color:#%06x;font-size:%d;font-family:%s;font-weight:%s;font-style:%s",
        this._color.getRGB() & 0xffffff, this._size, this._family, this._bold ? "bold" : "normal",
        this._italic ? "italic" : "normal");
  }

}
