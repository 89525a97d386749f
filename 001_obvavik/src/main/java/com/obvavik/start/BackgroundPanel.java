package com.obvavik.start;

import java.awt.BorderLayout;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.JPanel;

/**
 * A panel painting its background colour and an image behind its components.
 */
public final class BackgroundPanel extends JPanel {

  /** As per Serializable */
  private static final long serialVersionUID = 1L;

  /** Style: the image scaled to the panel. */
  public static final int SCALED = 1;

  /** Style: the image at its own size, from the top left corner. */
  public static final int ACTUAL = 2;

  /** The image painted. */
  private Image image;

  /** How the image is painted. */
  private final int style;

  /**
   * Creates a panel with a border layout.
   *
   * @param image the image to paint.
   * @param style {@link #SCALED} or {@link #ACTUAL}.
   */
  public BackgroundPanel(Image image, int style) {
    super(new BorderLayout());
    this.image = image;
    this.style = style;
    setOpaque(true);
  }

  /**
   * Replaces the image (as when the theme changes).
   *
   * @param image the new image.
   */
  public void setImage(Image image) {
    this.image = image;
    repaint();
  }

  @Override
  protected void paintComponent(Graphics g) {
    super.paintComponent(g);
    if (this.image == null) return;
    if (this.style == ACTUAL) g.drawImage(this.image, 0, 0, this);
    else g.drawImage(this.image, 0, 0, getWidth(), getHeight(), this);
  }

}
