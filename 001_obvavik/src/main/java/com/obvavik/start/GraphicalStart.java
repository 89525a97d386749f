package com.obvavik.start;

import java.awt.GraphicsEnvironment;
import java.io.File;

import javax.swing.SwingUtilities;

/**
 * Starts the launcher window on an install folder.
 *
 * <p>The install folder is the first argument, or the working directory when none is given. It
 * holds <code>webapp/WEB-INF/config/global.properties</code>, <code>instance.ini</code> and the
 * start and stop scripts named in <code>start.properties</code>.
 */
public final class GraphicalStart {

  /** The start properties resource, next to this class. */
  static final String PROPERTIES = "start.properties";

  /**
   * To prevent instantiation from other classes.
   */
  private GraphicalStart() {}

  /**
   * Shows the main frame for the install folder.
   *
   * @param args the install folder, optional.
   *
   * @throws Exception should any errors occur.
   */
  public static void main(String[] args) throws Exception {
    if (GraphicsEnvironment.isHeadless()) {
      System.err.println("The launcher needs a graphical display (none found: set DISPLAY).");
      System.exit(1);
    }
    String root = new File(args.length > 0 ? args[0] : System.getProperty("user.dir")).getAbsolutePath();
    StartProperties prp = StartProperties.make(PROPERTIES, root);
    // MainFrame uses the colour scheme and the background image without checking them.
    if (prp.getColorScheme() == null || prp.getBackgroundImage() == null) {
      System.err.println("The launcher's own resources are missing: " + PROPERTIES + " and its images.");
      System.exit(1);
    }
    SwingUtilities.invokeLater(() -> new MainFrame(prp).setVisible(true));
  }

}
