package com.obvavik.base.util;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/**
 * Draws a line of text as a PNG image with a transparent background, just large enough for it.
 */
public final class TextImageProducer {

  private Font _font = new Font(Font.SANS_SERIF, Font.PLAIN, 12);

  private Color _color = Color.BLACK;

  /** @param font The font */
  public void setFont(Font font) {
    this._font = font;
  }

  /** @param color The colour of the text */
  public void setColor(Color color) {
    this._color = color;
  }

  /**
   * @param text The text
   * @param out  Where the PNG image is written
   * @throws IOException If it cannot be written
   */
  public void createImage(String text, OutputStream out) throws IOException {
    BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = probe.createGraphics();
    FontMetrics metrics = g.getFontMetrics(this._font);
    int width = Math.max(1, metrics.stringWidth(text));
    int height = Math.max(1, metrics.getHeight());
    g.dispose();
    BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    g = image.createGraphics();
    g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    g.setFont(this._font);
    g.setColor(this._color);
    g.drawString(text, 0, metrics.getAscent());
    g.dispose();
    ImageIO.write(image, "png", out);
  }

}
