/*
 * Builds the launcher window: instance name, port, server status and a theme picker on top, a
 * console and a progress bar in the middle, and Start, Stop, Setup and Quit buttons at the bottom,
 * all placed on a BackgroundPanel content pane. Colors come from the ColorScheme of
 * StartProperties; setTheme swaps the images and calls updateColors, which repaints every label
 * and button kept in the components list. Start and stop each run as one task on a thread pool
 * that polls ServerUtils.serverRunning and sends every UI change back through
 * SwingUtilities.invokeLater. The status label text also serves as the state that close() reads.
 */
package com.obvavik.start;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * The Main frame.
 * 
 */
public final class MainFrame extends JFrame {

  /** As per Serializable */
  private static final long serialVersionUID = 1L;

  /** Progress bar range. */ 
  private static final int MIN = 0;
  /**
   * The bar runs from 0 to 100; increaseProgressBar wraps against the literal 100, which equals
   * this value.
   */
  private static final int MAX = 100;

  /** Background area where images and progress bar are painted. */
  private BackgroundPanel background = null;

  /** The heading to show the instance name. */
  private JLabel heading = null;

  /** Server status label. */
  private JLabel status;

  /** Progression bar. */
  private JProgressBar progressbar;

  /** The quit button. */
  private JButton exit;

  /** The start button. */
  private JButton startServer;

  /** The stop button. */
  private JButton stopServer;

  /** The setup button. */
  private JButton setup;

  /** The text area to show the commands output. */
  private JTextArea console; 

  /** A map of buttons for themes. */
  private Map<String, JButton> themeButtons = new HashMap<>();

  /**
   * The list of components whose colors need to be updated.
   */
  private List<Component> components = new ArrayList<>();

  /** Total progress. */
  private int total;

  /** Start properties. */
  private StartProperties startPrp;

  /**
   * Set by close() just before exit; the worker loops check it to stop polling and to skip their
   * final layout change.
   */
  private boolean quitting = false;

  /**
   * A cached pool creates threads on demand; each click on Start or Stop submits one Runnable to
   * it.
   */
  private final ExecutorService threadPool;

  /**
   * Create a new main frame given the current settings.
   *
   * @param prp the properties.
   */
  public MainFrame(StartProperties prp) {
    super(prp.getTitle());

    this.startPrp = prp;
    // Created first so that it exists before any button can be clicked.
    threadPool = Executors.newCachedThreadPool();

    // decide what colors we're using based on the theme
    ColorScheme colors = prp.getColorScheme();
    this.setBackground(colors.getBackground());

    ImageIcon icon = prp.getIconImage();
    // The window icon is optional; when the properties give none, the default icon stays.
    if (icon != null) this.setIconImage(icon.getImage());

    // Add the middle panel
    JPanel properties = new JPanel(new GridLayout(4, 2, 0, 6));
    properties.setOpaque(false);
    properties.add(createPropertyLabel("Instance name: ", false));
    properties.add(createPropertyLabel(prp.getInstanceName(), true));
    properties.add(createPropertyLabel("Instance port: ", false));
    properties.add(createPropertyLabel(String.valueOf(prp.getPort()), true));
    properties.add(createPropertyLabel("Server status: ", false));
    this.status = createPropertyLabel("stopped", true);
    // createPropertyLabel registers every label for recoloring. The status label is taken out
    // again so that updateColors cannot overwrite the red, green or orange foreground that
    // setStatus gives it.
    this.components.remove(this.status);
    properties.add(this.status);
    properties.add(createPropertyLabel("Theme: ", false));
    // The theme swatches fill the right cell of the fourth grid row, beside the "Theme: " caption.
    properties.add(createThemePanel());

    // Create buttons
    JPanel buttons = new JPanel();
    buttons.setOpaque(false);
    buttons.setBorder(BorderFactory.createEmptyBorder(10, 30, 10, 30));
    buttons.setLayout(new BorderLayout());
    // Fills the startServer, stopServer, setup and exit fields. This must happen before setTheme
    // and the layout methods run, because both use those buttons.
    createButtons(buttons);

    // Add progress bar and console
    this.progressbar = new JProgressBar(MIN, MAX);
    this.progressbar.setBackground(colors.getBackground());
    this.progressbar.setForeground(colors.getFont());

    this.console = new JTextArea();
    this.console.setEditable(false);
    this.console.setOpaque(false);
    JScrollPane scroller = new JScrollPane(this.console);
    scroller.setOpaque(false);
    scroller.getViewport().setOpaque(false);

    JPanel middle = new JPanel(new BorderLayout());
    middle.setOpaque(false);
    middle.add(properties, BorderLayout.NORTH);
    JPanel progress = new JPanel(new BorderLayout(0, 2));
    progress.setOpaque(false);
    progress.setBorder(BorderFactory.createEmptyBorder(10, 30, 10, 30));
    progress.add(scroller, BorderLayout.CENTER);
    progress.add(this.progressbar, BorderLayout.SOUTH);
    middle.add(progress, BorderLayout.CENTER);

    // Add background image
    ImageIcon logoImg = this.startPrp.getBackgroundImage();
    ImageIcon headingImg = this.startPrp.getHeadingImage();
    this.background = new BackgroundPanel(logoImg.getImage(), 2);
    this.background.setBackground(colors.getBackground());

    // With no heading image the label starts empty; setTheme later sets an icon on it if the theme
    // has one.
    this.heading = headingImg == null ? new JLabel() : new JLabel(headingImg);

    this.heading.setAlignmentY(Component.TOP_ALIGNMENT);
    this.background.add(this.heading, BorderLayout.NORTH);

    this.background.add(middle, BorderLayout.CENTER);
    this.background.add(buttons, BorderLayout.SOUTH);
    this.setContentPane(this.background);

    // At construction the old and new themes are equal, so this only outlines the current theme's
    // swatch, loads its images and applies its colors.
    setTheme(this.startPrp.getInstanceTheme());

    // Set frame size and position
    Dimension size = new Dimension(400, 400);
    this.setPreferredSize(size);
    Dimension scr = Toolkit.getDefaultToolkit().getScreenSize();
    int x = (scr.width - size.width) / 2;
    int y = (scr.height - size.height) / 2;
    // Centers a 400x400 window; for example, a 1920x1080 screen gives x=760 and y=340. pack()
    // later resizes the window to its 400x400 preferred size and keeps this location.
    this.setBounds(x, y, size.width - 10, size.height - 10);

    this.setResizable(true);

    // Add close listener
    this.addWindowListener(new WindowAdapter() {

      @Override
      public void windowClosing(WindowEvent windowEvent) {
        close();
      }
    });
    // The window system does nothing by itself, so every close goes through close(), which can ask
    // for confirmation.
    this.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

    // prepare and show
    pack();

    // A port of -1 skips the live check. Otherwise the first layout reflects whether something
    // already answers on localhost at that port.
    if (this.startPrp.getPort() != -1 && ServerUtils.serverRunning(this.startPrp.getPort()))
      runningLayout(false);
    else
      stoppedLayout(false);
  }

  // ----------------------------------------------------------------------------

  /**
   * Create label for property.
   *
   * @param text the text of the label.
   * @param left true if the text should be left.
   * 
   * @return the corresponding label.
   */
  private JLabel createPropertyLabel(String text, boolean left) {
    // Captions (left=false) are right-aligned and plain, and values (left=true) are left-aligned
    // and bold, so each row reads "caption | value".
    JLabel label = new JLabel(text, left ? SwingConstants.LEFT : SwingConstants.RIGHT);
    label.setFont(new Font("Arial", left ? Font.BOLD : Font.PLAIN, 14));
    label.setOpaque(false);
    this.components.add(label);
    return label;
  }

  /**
   * Creates the Theme panel.
   * 
   * @return the corresponding panel.
   */
  private JPanel createThemePanel() {
    JPanel themes = new JPanel(new GridBagLayout());
    themes.setOpaque(false);
    GridBagConstraints c = new GridBagConstraints();
    c.fill = GridBagConstraints.HORIZONTAL;
    c.gridy = 0;
    c.gridwidth = 1;
    c.gridheight = 1;
    c.gridx = 0;
    c.ipadx = 15;
    c.ipady = 15;
    c.insets = new Insets(0,0,0,10);
    c.anchor = GridBagConstraints.PAGE_START;
    // The four theme names are fixed here and placed in grid columns 0 to 3 of one row; the last
    // one is anchored to PAGE_END.
    themes.add(createThemeButton("blue"), c);
    c.gridx = 1;
    themes.add(createThemeButton("lime"), c);
    c.gridx = 2;
    themes.add(createThemeButton("red"), c);
    c.gridx = 3;
    c.anchor = GridBagConstraints.PAGE_END;
    themes.add(createThemeButton("brick"), c);
    JPanel p = new JPanel(new BorderLayout());
    p.setOpaque(false);
    p.add(themes, BorderLayout.WEST);
    return p;
  }

  /**
   * Creates a theme button.
   * @param theme the button theme.
   * 
   * @return the corresponding button.
   */
  private JButton createThemeButton(final String theme) {
    AbstractAction action = new AbstractAction() {
      /** As per Serializable. */
      private static final long serialVersionUID = 1L;

      @Override
      public void actionPerformed(ActionEvent e) {
        setTheme(theme);
      }
    };
    JButton button = new JButton(action);
    // An 8x8 swatch filled with that theme's main color, whatever the current theme is. It is not
    // put in components, so updateColors leaves the swatches untouched.
    button.setPreferredSize(new Dimension(8, 8));
    button.setContentAreaFilled(false);
    button.setOpaque(true);
    button.setFocusPainted(false);
    button.setBackground(this.startPrp.getColorScheme(theme).getMain());
    button.setCursor(new Cursor(Cursor.HAND_CURSOR));
    // setTheme looks the buttons up by theme name here to move the black outline.
    this.themeButtons.put(theme, button);
    return button;
  }

  /**
   * Create buttons.
   *
   * @param buttons the panel where the buttons are to be added.
   */
  private void createButtons(JPanel buttons) {
    this.startServer = createButton(new AbstractAction("Start") {
      /** As per Serializable. */
      private static final long serialVersionUID = 1L;

      @Override
      public void actionPerformed(ActionEvent e) {
        startServer();
      }
    }, false);

    this.stopServer = createButton(new AbstractAction("Stop") {
      /** As per Serializable. */
      private static final long serialVersionUID = 1L;

      @Override
      public void actionPerformed(ActionEvent e) {
        stopServer();
      }
    }, false);

    this.setup = createButton(new AbstractAction("Setup") {
      /** As per Serializable. */
      private static final long serialVersionUID = 1L;

      @Override
      public void actionPerformed(ActionEvent e) {
        gotoSetup();
      }
    }, false);

    this.exit = createButton(new AbstractAction("Quit") {
      /** As per Serializable. */
      private static final long serialVersionUID = 1L;

      @Override
      public void actionPerformed(ActionEvent e) {
        close();
      }
    }, true);

    JPanel west = new JPanel(new BorderLayout(4, 0));
    west.setOpaque(false);
    west.add(this.startServer, BorderLayout.WEST);
    west.add(this.stopServer, BorderLayout.CENTER);
    west.add(this.setup, BorderLayout.EAST);
    buttons.add(west, BorderLayout.WEST);
    buttons.add(this.exit, BorderLayout.EAST);
  }

  /**
   * Creates a button.
   *
   * @param action the action of the button.
   * @param exit the button is the exit button.
   *
   * @return the corresponding button.
   */
  private JButton createButton(AbstractAction action, boolean exit) {
    JButton button = new JButton(action);
    button.setFont(new Font("Arial", Font.BOLD, 11));
    // The Quit button is 60 px wide and the others are 80 px.
    button.setPreferredSize(new Dimension(exit ? 60 : 80, 20));
    button.setMinimumSize(new Dimension(220, 60));
    button.setCursor(new Cursor(Cursor.HAND_CURSOR));
    button.setContentAreaFilled(false);
    button.setOpaque(true);
    button.setFocusPainted(false);
    // Registered so that updateColors gives it the inverted theme colors and the gray disabled
    // look.
    this.components.add(button);
    return button;
  }

  /**
   * Updates the theme.
   * 
   * @param theme the new theme.
   */
  private void setTheme(String theme) {
    // Read before setTheme replaces it, so that the previous swatch's outline can be cleared
    // below.
    String oldTheme = this.startPrp.getInstanceTheme();
    this.startPrp.setTheme(theme);
    ImageIcon img = this.startPrp.getBackgroundImage();
    // Each image is replaced only if the new theme supplies one; otherwise the image of the
    // previous theme stays on screen.
    if (img != null) this.background.setImage(img.getImage());
    img = this.startPrp.getHeadingImage();
    if (img != null) this.heading.setIcon(img);
    img = this.startPrp.getIconImage();
    if (img != null) this.setIconImage(img.getImage());

    JButton jb = this.themeButtons.get(theme);
    if (jb != null) jb.setBorder(BorderFactory.createLineBorder(Color.BLACK));

    // When the theme is unchanged, as in the constructor call, this is skipped so the outline just
    // drawn is not cleared. The empty 1 px border keeps the swatch the same size as the outlined
    // one.
    if (!theme.equals(oldTheme)) { // Not initialising nor same theme
      jb = this.themeButtons.get(oldTheme);
      if (jb != null) jb.setBorder(BorderFactory.createEmptyBorder(1,1,1,1));
    }

    updateColors();
  }

  /**
   * Updates colors for all components.
   */
  private void updateColors() {
    ColorScheme colors = this.startPrp.getColorScheme();
    this.setBackground(colors.getBackground());
    this.background.setBackground(colors.getBackground());
    // Only JLabel and JButton entries are recolored; any other component type in the list is
    // skipped.
    for (Component c : this.components) {
      Color font = colors.getFont();
      if (c instanceof JLabel) {
        c.setForeground(font);
      } else if (c instanceof JButton) {
        // A disabled button uses light gray for both its fill and its border. That is why each
        // layout method calls updateColors after changing which buttons are enabled.
        if (!c.isEnabled())
          font = Color.LIGHT_GRAY;
        // Colors are inverted for buttons: the fill takes the font color and the text takes the
        // background color.
        c.setBackground(font);
        c.setForeground(colors.getBackground());
        ((JButton)c).setBorder(BorderFactory.createLineBorder(font, 1));
      }
    }
    this.repaint();
  }

  // ----------------------------------------------------------------------------


  private void stoppedLayout(boolean showConsole) {
    // Start is the only server button enabled; the progress bar is hidden.
    setStatus("stopped");
    this.startServer.setEnabled(true);
    this.stopServer.setEnabled(false);
    this.setup.setEnabled(false);
    this.progressbar.setVisible(false);
    updateColors();
  }

  /**
   * All three server buttons are disabled while a start or stop runs; Quit stays enabled. The
   * action string becomes the status text, which close() compares.
   */
  protected void loadingLayout(String action) {
    setStatus(action);
    this.progressbar.setVisible(true);
    this.startServer.setEnabled(false);
    this.stopServer.setEnabled(false);
    this.setup.setEnabled(false);
    updateColors();
  }

  /**
   * Stop and Setup are enabled; Start is disabled because the server answers already.
   */
  protected void runningLayout(boolean showConsole) {
    setStatus("running");
    this.progressbar.setVisible(false);
    this.startServer.setEnabled(false);
    this.stopServer.setEnabled(true);
    this.setup.setEnabled(true);
    updateColors();
  }

  /**
   * Sets server status in GUI.
   *
   * @param txt the new status.
   */
  public void setStatus(String txt) {
    this.status.setText(txt);
    // Only "stopped" and "running" get their own colors; any other text, such as "starting" or
    // "stopping", is shown in orange.
    if ("stopped".equals(txt)) {
      status.setForeground(Color.RED);
    } else if ("running".equals(txt)) {
      status.setForeground(Color.GREEN);
    } else {
      status.setForeground(Color.ORANGE);
    }
    this.status.repaint();
  }

  /**
   * Updates process bar according to current total.
   * 
   * @param level the value to add.
   */
  public void increaseProgressBar(int level) {
    // Adds the step and wraps to 0 once the sum would pass 100. For example, total 96 plus 4 gives
    // 100, and the next 4 would give 104, so total becomes 0 and the bar starts over.
    this.total = this.total + level <= 100 ? this.total + level : 0;
    this.progressbar.setValue(this.total);
  }

  /**
   * Close the Frame.
   */
  private void close() {
    // Asks for confirmation only in these three states; when stopped, the window closes at once.
    if ("running".equals(this.status.getText()) 
        || "stopping".equals(this.status.getText()) 
        || "starting".equals(this.status.getText())) {
      // Server running a request something.
      String mess = "Are you sure you want to close this window, ObvaVik server is still running?";
      String title = "Confirm Closing";
      int n = JOptionPane.showConfirmDialog(this, mess, title, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
      if (n != JOptionPane.YES_OPTION) return;
    }
    // Set before exit so that any worker still polling leaves its loop and posts no further layout
    // change.
    this.quitting  = true;
    // The properties are closed before the JVM ends.
    this.startPrp.close();
    System.exit(0);
  }

  /**
   * Open ObvaVik setup page in default browser.
   */
  private void gotoSetup() {
    StringWriter sw = new StringWriter();
    // The writer collects the command's output, or a stack trace, and the console then shows it.
    ServerUtils.openSetupURL(this.startPrp.getObvavikInstallDirectory(), sw);
    this.console.append(sw.toString() + '\n');
  }

  /**
   * Invoke the ps-start.bat file to start the Tomcat server.
   */
  private void startServer() {
    // The loading layout and the reset of total happen on the event thread before the task is
    // queued, so the bar starts at 0.
    loadingLayout("starting");
    this.console.append("Starting server...\n");
    this.total = 0;

    Runnable starter = () -> {
      int port = startPrp.getPort();
      // If the port already answers, no script runs and the window goes straight to the running
      // layout.
      boolean ready = ServerUtils.serverRunning(port);
      if (ready) {
        SwingUtilities.invokeLater(() -> runningLayout(false));
        return;
      }

      // The existence check uses the path from getServerStartScript, while runTomcat builds its
      // own command from the install directory.
      String script = startPrp.getServerStartScript();
      File fileScript = new File(script);
      if (!fileScript.exists() || !fileScript.isFile()) {
        SwingUtilities.invokeLater(() -> console.append("Invalid script file: " + fileScript.getAbsolutePath() + '\n'));
        SwingUtilities.invokeLater(() -> stoppedLayout(true));
        return;
      }

      SwingUtilities.invokeLater(() -> increaseProgressBar(4));
      StringWriter sw = new StringWriter();
      String id = startPrp.getObvavikInstallDirectory();
      // Returns false when no Java home is found or the script exits with a nonzero code; sw then
      // holds the message for the console.
      boolean isStarting = ServerUtils.runTomcat(true, id, sw);
      if (!isStarting) {
        SwingUtilities.invokeLater(() -> console.append(sw + "\n"));
        SwingUtilities.invokeLater(() -> stoppedLayout(true));
        return;
      }

      // Wait for server to start
      try {
        // Polls every 200 ms and adds 4 per poll, so the bar wraps after 25 polls, about 5
        // seconds. The loop leaves early when the server answers or quitting is set.
        while (!quitting) {
          Thread.sleep(200);
          // Check again if server is running before updating UI
          if (ServerUtils.serverRunning(port)) break;
          SwingUtilities.invokeLater(() -> increaseProgressBar(4));
        }
        // This message is also posted when the loop ends because quitting was set.
        SwingUtilities.invokeLater(() -> console.append("Server was successfully started.\n"));
      } catch (Exception ex) {
        // Reached if the sleep is interrupted, among other failures; the window goes back to the
        // stopped layout.
        SwingUtilities.invokeLater(() -> console.append(ex.getMessage() + '\n'));
        SwingUtilities.invokeLater(() -> stoppedLayout(true));
        return;
      }
      if (!quitting) {
        SwingUtilities.invokeLater(() -> runningLayout(false));
      }
    };

    // Start process
    threadPool.execute(starter);
  }

  /**
   * Invoke the ps-stop.bat file to stop the Tomcat server.
   */
  private void stopServer() {
    // Unlike startServer, the message is appended before the layout changes; total is reset in the
    // same way.
    this.console.append("Stopping server...\n");
    loadingLayout("stopping");
    this.total = 0;
    Runnable th = new Runnable() {

      @Override
      public void run() {
        int port = startPrp.getPort();
        try {
          // If nothing answers, no script runs: the wait loop below is skipped and success is
          // reported directly.
          boolean running = ServerUtils.serverRunning(port);
          SwingUtilities.invokeLater(() -> increaseProgressBar(4));
          if (running) {
            String script = startPrp.getServerStopScript();
            File fileScript = new File(script);
            if (!fileScript.exists() || !fileScript.isFile()) {
              SwingUtilities.invokeLater(() -> console.append("Invalid script file: " + fileScript.getAbsolutePath() + '\n'));
              SwingUtilities.invokeLater(() -> stoppedLayout(true));
              return;
            }
            StringWriter sw = new StringWriter();
            String id = startPrp.getObvavikInstallDirectory();
            boolean isStopping = ServerUtils.runTomcat(false, id, sw);
            if (!isStopping) {
              SwingUtilities.invokeLater(() -> console.append(sw.toString() + '\n'));
              // If the stop script fails, the server is taken to be still up and the running
              // layout is restored.
              SwingUtilities.invokeLater(() -> runningLayout(true));
              return;
            }
          }

          // Polls every 500 ms until the port stops answering; each poll adds 4 to the bar.
          while (running && !quitting) {
            Thread.sleep(500);
            // Check again if server is running before updating UI
            running = ServerUtils.serverRunning(port);
            SwingUtilities.invokeLater(() -> increaseProgressBar(4));
          }
          SwingUtilities.invokeLater(() -> console.append("Server was successfully stopped.\n"));
        } catch (Exception ex) {
          // After an exception the code still falls through to the stopped layout, unless the
          // window is quitting.
          SwingUtilities.invokeLater(() -> console.append(ex.getMessage() + '\n'));
        }
        if (!quitting)
          SwingUtilities.invokeLater(() -> stoppedLayout(false));
      }
    };
    this.threadPool.execute(th);
  }

}
