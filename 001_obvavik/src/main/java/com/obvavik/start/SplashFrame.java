/*
 * A Swing launcher window for a local server. It shows a picture, a status line and buttons to
 * start, stop or open the setup page, plus an overlay box for editing the port and, when none is
 * installed, choosing a database driver jar. The constructor builds every widget once and picks
 * the stopped or running layout by probing the configured port. Start and stop clicks hand a
 * Runnable to a thread pool; it runs a platform script (.bat on Windows, .sh otherwise), polls the
 * port while advancing the progress bar, then swaps layouts. The visibility of the Start label is
 * the shared signal that the server is stopped. The quitting flag, set on every exit path, ends
 * the polling loops.
 */
package com.obvavik.start;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.OverlayLayout;
import javax.swing.filechooser.FileFilter;

/**
 * Every widget is kept in a field so that the three layout methods can move the same component
 * instances between panels instead of building new ones.
 */
public final class SplashFrame extends JFrame {

  /**
   * Progress bar range; increaseProgressBar wraps back to MIN once a step would pass MAX.
   */
  private static final int MIN = 0;
  private static final int MAX = 100;

  private final ColorScheme colors;

  private JLabel text;
  private JPanel southPanel;
  private JPanel buttons;
  private JProgressBar pb;
  private JLabel exit;
  private JLabel startServer;
  private JLabel stopServer;
  private JLabel setupPage;
  private JLabel config;
  private JLabel saveConfig;
  private JPanel configPanel;

  private JTextField portField;
  private JLabel dbdriverField = null;
  private JTextArea console;

  /**
   * Running progress value shared by the worker tasks; startServer and stopServer reset it to 0
   * before submitting their task.
   */
  private int total;

  private StartProperties startPrp;

  /**
   * Set just before every System.exit call; the polling loops in the worker tasks check it and
   * stop waiting once it is true.
   */
  private boolean quitting = false;

  /**
   * Cached pool, so each start or stop click gets a thread and the script run and port polling
   * stay off the event thread.
   */
  private final ExecutorService threadPool;

  public SplashFrame(StartProperties prp, ImageIcon img, ColorScheme colors) {
    super(prp.getTitle());
    this.startPrp = prp;
    this.threadPool = Executors.newCachedThreadPool();

    this.colors = colors;

    this.setBackground(colors.getLight());

    // Closing the window ends the whole JVM; quitting is set first so a worker still polling exits
    // instead of changing the layout.
    this.addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        quitting = true;
        System.exit(0);
      }

      @Override
      public void windowClosed(WindowEvent e) {
        quitting = true;
        System.exit(0);
      }
    });

    JPanel pan = (JPanel) this.getContentPane();
    this.text = new JLabel("Welcome!", JLabel.CENTER);
    this.text.setFont(new java.awt.Font("Arial", 0, 12));
    this.text.setOpaque(true);
    this.text.setBackground(this.colors.getLight());
    this.text.setForeground(this.colors.getDark());

    this.southPanel = new JPanel();
    this.southPanel.setLayout(new BorderLayout());

    this.buttons = new JPanel();
    this.buttons.setOpaque(true);
    this.buttons.setBackground(this.colors.getLight());
    this.buttons.setBorder(BorderFactory.createEmptyBorder(10, 30, 10, 30));
    this.buttons.setLayout(new BorderLayout());
    // Must run before createConfigPanel below, which places the wrench label that createButtons
    // creates; in the other order a null label would reach the panel.
    createButtons();

    this.pb = new JProgressBar(MIN, MAX);
    this.pb.setBorder(BorderFactory.createEmptyBorder(10, 30, 10, 30));
    this.pb.setBackground(this.colors.getLight());
    this.pb.setForeground(this.colors.getDark());

    this.console = new JTextArea();
    this.console.setEditable(false);
    this.console.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    this.console.setPreferredSize(new Dimension(310, 200));

    // The buttons start in CENTER; the layout methods later put the progress bar in that slot in
    // their place.
    this.southPanel.add(this.text, BorderLayout.NORTH);
    this.southPanel.add(this.buttons, BorderLayout.CENTER);

    JPanel main = new JPanel();
    // OverlayLayout stacks both children in one area, and the one added first is painted on top,
    // so the config box covers the picture; both use alignment 0,0 so their top-left corners line
    // up.
    main.setLayout(new OverlayLayout(main));
    JLabel pix = img == null ? new JLabel() : new JLabel(img);
    pix.setAlignmentX(0.0f);
    pix.setAlignmentY(0.0f);
    main.add(createConfigPanel());
    main.add(pix);

    pan.setLayout(new BorderLayout());
    pan.add(main, BorderLayout.CENTER);
    pan.add(this.southPanel, BorderLayout.SOUTH);

    // A port of -1 means none is configured, so the settings box is opened at once; otherwise a
    // probe of the port decides which layout to show.
    if (this.startPrp.getPort() == -1) {
      this.configPanel.setVisible(true);
      stoppedLayout(false);
    } else {
      if (ServerUtils.serverRunning(this.startPrp.getPort()))
        runningLayout(false);
      else
        stoppedLayout(false);
    }

    // The layout methods above called pack, so getSize is the packed size. Example: a 1920x1080
    // screen and a 400x300 frame give x=760, y=390, and the bounds become 390x290.
    Dimension size = this.getSize();
    Dimension scr = Toolkit.getDefaultToolkit().getScreenSize();
    int x = (scr.width - size.width) / 2;
    int y = (scr.height - size.height) / 2;
    setBounds(x, y, size.width - 10, size.height - 10);
  }

  /**
   * Builds a transparent wrapper: the wrench sits top-right, 20px transparent fillers pad the left
   * and right sides, and the white settings box is in the centre. The box is stored in configPanel
   * and the wrapper is returned for the overlay.
   */
  private JPanel createConfigPanel() {
    JPanel mainPanel = new JPanel(new BorderLayout());
    mainPanel.setOpaque(false);
    mainPanel.setAlignmentX(0.0f);
    mainPanel.setAlignmentY(0.0f);
    JPanel configNorthPanel = new JPanel(new BorderLayout());
    configNorthPanel.setOpaque(false);
    configNorthPanel.setAlignmentX(0.0f);
    configNorthPanel.setAlignmentY(0.0f);
    configNorthPanel.add(this.config, BorderLayout.EAST);
    JPanel filler1 = new JPanel();
    filler1.setOpaque(false);
    filler1.setPreferredSize(new Dimension(20, 20));
    mainPanel.add(filler1, BorderLayout.EAST);
    JPanel filler2 = new JPanel();
    filler2.setOpaque(false);
    filler2.setPreferredSize(new Dimension(20, 20));
    mainPanel.add(filler2, BorderLayout.WEST);

    mainPanel.add(configNorthPanel, BorderLayout.NORTH);

    this.configPanel = new JPanel();
    this.configPanel.setBackground(Color.white);
    this.configPanel.setAlignmentX(0.5f);
    this.configPanel.setAlignmentY(0.5f);
    // Hidden until the wrench is clicked or the constructor finds no port configured.
    this.configPanel.setVisible(false);
    this.configPanel.setBorder(BorderFactory.createLineBorder(this.colors.getDark()));
    this.configPanel.setLayout(new BoxLayout(this.configPanel, BoxLayout.Y_AXIS));

    JLabel settings = new JLabel("Current settings");
    settings.setForeground(this.colors.getDark());
    JPanel settingsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    settingsPanel.setOpaque(false);
    settingsPanel.setPreferredSize(new Dimension(100, 20));
    settingsPanel.add(settings);
    this.configPanel.add(settingsPanel);

    JPanel portPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    portPanel.setOpaque(false);
    JLabel portLabel = new JLabel("Server port: ");
    portLabel.setForeground(this.colors.getDark());
    portLabel.setPreferredSize(new Dimension(69, 20));
    portLabel.setFont(new Font("Arial", Font.BOLD, 11));
    this.portField = new JTextField();
    // With no port configured the field stays empty instead of showing -1.
    if (this.startPrp.getPort() != -1)
      this.portField.setText(String.valueOf(this.startPrp.getPort()));
    this.portField.setPreferredSize(new Dimension(50, 20));
    portPanel.add(portLabel);
    portPanel.add(this.portField);
    this.configPanel.add(portPanel);

    // In a vertical BoxLayout the add order is the row order, so a driver row, when added, sits
    // between the port row and the buttons.
    addDBDriverStuff();

    this.saveConfig = new JLabel(" Save ", JLabel.CENTER);
    this.saveConfig.setFont(new Font("Arial", Font.BOLD, 11));
    this.saveConfig.setOpaque(true);
    this.saveConfig.setBackground(this.colors.getLight());
    this.saveConfig.setForeground(this.colors.getDark());
    this.saveConfig.setMinimumSize(new Dimension(100, 20));
    this.saveConfig.setBorder(BorderFactory.createEtchedBorder());

    this.saveConfig.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseEntered(MouseEvent e) {
        saveConfig.setBackground(colors.getOk());
      }

      @Override
      public void mouseExited(MouseEvent e) {
        saveConfig.setBackground(colors.getLight());
      }

      @Override
      public void mouseClicked(MouseEvent e) {
        // The box closes only on a successful save; on failure it stays open next to the error
        // dialog.
        if (saveSettings())
          configPanel.setVisible(false);
      }
    });

    JLabel cancel = new JLabel(" Close ", JLabel.CENTER);
    cancel.setFont(new Font("Arial", Font.BOLD, 11));
    cancel.setOpaque(true);
    cancel.setBackground(this.colors.getLight());
    cancel.setForeground(this.colors.getDark());
    cancel.setMinimumSize(new Dimension(100, 20));
    cancel.setBorder(BorderFactory.createEtchedBorder());

    cancel.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseEntered(MouseEvent e) {
        cancel.setBackground(colors.getOk());
      }

      @Override
      public void mouseExited(MouseEvent e) {
        cancel.setBackground(colors.getLight());
      }

      @Override
      public void mouseClicked(MouseEvent e) {
        configPanel.setVisible(false);
      }
    });

    JPanel buttonsConfigPanel = new JPanel();
    buttonsConfigPanel.setPreferredSize(new Dimension(100, 20));
    buttonsConfigPanel.setOpaque(false);
    buttonsConfigPanel.add(this.saveConfig);
    buttonsConfigPanel.add(cancel);
    this.configPanel.add(buttonsConfigPanel);

    mainPanel.add(this.configPanel, BorderLayout.CENTER);

    return mainPanel;
  }

  /**
   * When drivers are already installed, dbdriverField stays null, and saveSettings skips the
   * driver step.
   */
  private void addDBDriverStuff() {
    // The driver picker is only offered when no database driver is installed yet
    if (ServerUtils.hasDBDrivers(this.startPrp.getObvavikInstallDirectory())) return;

    JPanel dbdriverPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    dbdriverPanel.setOpaque(false);
    JLabel dbdriverLabel = new JLabel("DB driver: ");
    dbdriverLabel.setForeground(this.colors.getDark());
    dbdriverLabel.setPreferredSize(new Dimension(56, 15));
    dbdriverLabel.setFont(new Font("Arial", Font.BOLD, 11));

    JLabel dbdriverButton = new JLabel("Choose...");
    dbdriverButton.setFont(new Font("Arial", Font.BOLD, 11));
    dbdriverButton.setOpaque(true);
    dbdriverButton.setBackground(this.colors.getLight());
    dbdriverButton.setForeground(this.colors.getDark());
    dbdriverButton.setMinimumSize(new Dimension(80, 15));
    dbdriverButton.setBorder(BorderFactory.createEtchedBorder());

    dbdriverButton.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseEntered(MouseEvent e) {
        dbdriverButton.setBackground(colors.getOk());
      }

      @Override
      public void mouseExited(MouseEvent e) {
        dbdriverButton.setBackground(colors.getLight());
      }

      @Override
      public void mouseClicked(MouseEvent e) {
        pickDatabaseDriver();
      }
    });

    // The text shows the chosen jar's file name, while the tooltip carries its absolute path;
    // saveSettings reads the path from the tooltip.
    this.dbdriverField = new JLabel("");
    this.dbdriverField.setFont(new Font("Arial", Font.BOLD, 11));
    dbdriverLabel.setForeground(this.colors.getDark());
    this.dbdriverField.setOpaque(false);
    this.dbdriverField.setPreferredSize(new Dimension(120, 15));
    this.configPanel.add(dbdriverPanel);
    dbdriverPanel.add(dbdriverLabel);
    dbdriverPanel.add(dbdriverButton);
    dbdriverPanel.add(this.dbdriverField);
  }

  /**
   * Each label acts as a button: its background changes on hover and a mouse listener performs the
   * action on click.
   */
  private void createButtons() {
    this.exit = new JLabel("  Quit  ", JLabel.CENTER);
    this.exit.setFont(new Font("Arial", Font.BOLD, 11));
    this.exit.setOpaque(true);
    this.exit.setBackground(this.colors.getLight());
    this.exit.setForeground(this.colors.getDark());
    this.exit.setMinimumSize(new Dimension(200, 70));
    this.exit.setBorder(BorderFactory.createEtchedBorder());

    this.exit.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseEntered(MouseEvent e) {
        exit.setBackground(colors.getExit());
      }

      @Override
      public void mouseExited(MouseEvent e) {
        exit.setBackground(colors.getLight());
      }

      @Override
      public void mouseClicked(MouseEvent e) {
        quitting = true;
        System.exit(0);
      }
    });

    // The two wrench images swap on hover; the "-hover" image is the one shown at rest.
    this.config = new JLabel(StartProperties.resourceImageIcon("/wrench-20-hover.png"), JLabel.CENTER);
    this.config.setToolTipText("View/Edit Settings");
    this.config.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    this.config.setFont(new Font("Arial", Font.BOLD, 11));
    this.config.setOpaque(false);
    this.config.setForeground(this.colors.getDark());
    this.config.setPreferredSize(new Dimension(30, 30));

    this.config.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseEntered(MouseEvent e) {
        config.setIcon(StartProperties.resourceImageIcon("/wrench-20.png"));
      }

      @Override
      public void mouseExited(MouseEvent e) {
        config.setIcon(StartProperties.resourceImageIcon("/wrench-20-hover.png"));
      }

      @Override
      public void mouseClicked(MouseEvent e) {
        // Save is offered only while Start is visible, that is while the server is stopped; the
        // click toggles the box open or closed.
        saveConfig.setVisible(startServer.isVisible());
        configPanel.setVisible(!configPanel.isVisible());
      }
    });

    this.startServer = new JLabel("Start Server", JLabel.CENTER);
    this.startServer.setFont(new Font("Arial", Font.BOLD, 11));
    this.startServer.setOpaque(true);
    this.startServer.setBackground(this.colors.getLight());
    this.startServer.setForeground(this.colors.getDark());
    this.startServer.setMinimumSize(new Dimension(200, 50));
    this.startServer.setBorder(BorderFactory.createEtchedBorder());

    this.startServer.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseEntered(MouseEvent e) {
        startServer.setBackground(colors.getOk());
      }

      @Override
      public void mouseExited(MouseEvent e) {
        startServer.setBackground(colors.getLight());
      }

      @Override
      public void mouseClicked(MouseEvent e) {
        startServer();
      }
    });
    this.setupPage = new JLabel("Setup Page", JLabel.CENTER);
    this.setupPage.setFont(new Font("Arial", Font.BOLD, 11));
    this.setupPage.setOpaque(true);
    this.setupPage.setBackground(this.colors.getLight());
    this.setupPage.setForeground(this.colors.getDark());
    this.setupPage.setMinimumSize(new Dimension(200, 50));
    this.setupPage.setBorder(BorderFactory.createEtchedBorder());

    this.setupPage.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseEntered(MouseEvent e) {
        setupPage.setBackground(colors.getOk());
      }

      @Override
      public void mouseExited(MouseEvent e) {
        setupPage.setBackground(colors.getLight());
      }

      @Override
      public void mouseClicked(MouseEvent e) {
        // Opens the configured setup page in a browser.
        if (SplashFrame.this.startPrp != null) {
          Browser.displayURL(SplashFrame.this.startPrp.getSetupPageURL());
        }
      }
    });

    this.stopServer = new JLabel("Stop Server", JLabel.CENTER);
    this.stopServer.setFont(new Font("Arial", Font.BOLD, 11));
    this.stopServer.setOpaque(true);
    this.stopServer.setBackground(this.colors.getLight());
    this.stopServer.setForeground(this.colors.getDark());
    this.stopServer.setMinimumSize(new Dimension(200, 50));
    this.stopServer.setBorder(BorderFactory.createEtchedBorder());

    this.stopServer.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseEntered(MouseEvent e) {
        stopServer.setBackground(colors.getOk());
      }

      @Override
      public void mouseExited(MouseEvent e) {
        stopServer.setBackground(colors.getLight());
      }

      @Override
      public void mouseClicked(MouseEvent e) {
        stopServer();
      }
    });
  }

  /**
   * Shows Start and Quit, removes the progress bar, and shows the console below only when
   * addConsole is true, which the workers pass after a failed script so its output is visible.
   */
  private void stoppedLayout(boolean addConsole) {
    setText("ObvaVik Server is stopped");
    this.config.setVisible(true);
    // Cleared first because runningLayout placed Setup and Stop in the same WEST and EAST slots.
    this.buttons.removeAll();
    this.startServer.setVisible(true);
    this.buttons.add(this.startServer, BorderLayout.WEST);
    this.buttons.add(this.exit, BorderLayout.EAST);
    this.southPanel.remove(this.pb);
    this.southPanel.add(this.buttons, BorderLayout.CENTER);
    if (addConsole)
      this.southPanel.add(this.console, BorderLayout.SOUTH);
    else
      this.southPanel.remove(this.console);
    this.southPanel.repaint();
    pack();
  }

  /**
   * Puts the progress bar in place of the buttons. Hiding Start here also makes saveSettings
   * refuse while a start or stop is in progress.
   */
  protected void loadingLayout(String action) {
    setText("ObvaVik Server is " + action);
    this.config.setVisible(false);
    this.startServer.setVisible(false);
    this.southPanel.add(this.pb, BorderLayout.CENTER);
    this.southPanel.remove(this.buttons);
    this.southPanel.remove(this.console);
    this.southPanel.repaint();
    pack();
  }

  /**
   * Replaces Start and Quit with Setup and Stop. Start is hidden, which the wrench and
   * saveSettings read as the server running.
   */
  protected void runningLayout(boolean addConsole) {
    setText("ObvaVik Server is running");
    this.startServer.setVisible(false);
    this.buttons.removeAll();
    this.buttons.add(this.setupPage, BorderLayout.WEST);
    this.buttons.add(this.stopServer, BorderLayout.EAST);
    this.southPanel.remove(this.pb);
    this.southPanel.add(this.buttons, BorderLayout.CENTER);
    if (addConsole)
      this.southPanel.add(this.console, BorderLayout.SOUTH);
    else
      this.southPanel.remove(this.console);
    pack();
  }

  public void setText(String txt) {
    this.text.setText(txt);
    this.text.repaint();
  }

  /**
   * Adds level and wraps to MIN when the sum would pass MAX. Example: total 96 + 4 = 100, which is
   * kept; on the next step 104 > 100, so total becomes 0 and the bar starts over.
   */
  public void increaseProgressBar(int level) {
    this.total = (this.total + level <= MAX ? this.total + level : MIN);
    this.pb.setValue(this.total);
  }

  /**
   * Created on first use and then reused, so the chooser keeps its last folder between picks.
   */
  private JFileChooser fc = null;
  /**
   * Directories are accepted so the user can browse through them; files match by a lower-cased
   * ".jar" ending.
   */
  private FileFilter jarFileFilter = new FileFilter() {
    @Override
    public String getDescription() {
      return "All JAR files";
    }

    @Override
    public boolean accept(File f) {
      if ((f.isDirectory()) || (f.getName().toLowerCase().endsWith(".jar")))
        return true;
      return false;
    }
  };

  private void pickDatabaseDriver() {
    if (this.fc == null) {
      this.fc = new JFileChooser();
      this.fc.setAcceptAllFileFilterUsed(false);
      this.fc.setFileFilter(this.jarFileFilter);
      // The chooser first opens at the install directory.
      this.fc.setSelectedFile(new File(this.startPrp.getObvavikInstallDirectory()));
    }
    int returnVal = this.fc.showDialog(this, "Choose");
    // 0 is JFileChooser.APPROVE_OPTION. An approved choice that is not an existing file leaves the
    // previous choice shown; cancelling clears both the name and the path.
    if (returnVal == 0) {
      File file = this.fc.getSelectedFile();
      if ((file.exists()) && (file.isFile())) {
        this.dbdriverField.setText(file.getName());
        this.dbdriverField.setToolTipText(file.getAbsolutePath());
      }
    } else {
      this.dbdriverField.setText("");
      this.dbdriverField.setToolTipText("");
    }
  }

  /**
   * Runs three steps in order: refuse while the server is not stopped, copy any chosen driver,
   * then apply the port. A driver problem returns false before the port is touched.
   */
  private boolean saveSettings() {
    int port = this.startPrp.getPort();
    if (!this.startServer.isVisible()) {
      // Message type 0 is JOptionPane.ERROR_MESSAGE. The field is reset to the stored port, which
      // drops the edit.
      JOptionPane.showMessageDialog(this, "Cannot update settings when the server is running!", "Error", 0);

      this.portField.setText(String.valueOf(port));
      return false;
    }
    if (this.dbdriverField != null) {
      String absPath = this.dbdriverField.getToolTipText();
      if ((absPath != null) && (absPath.length() > 0)) {
        File driver = new File(absPath);
        if ((!driver.exists()) || (!driver.isFile())) {
          JOptionPane.showMessageDialog(this, "Invalid database driver: " + absPath, "Error", 0);
          this.dbdriverField.setText("");
          this.dbdriverField.setToolTipText("");
          return false;
        }
        try {
          ServerUtils.copyDBDriver(driver, this.startPrp.getObvavikInstallDirectory());
          // The path is cleared once the copy succeeds, so a second Save does not copy the jar
          // again; the file name stays shown.
          this.dbdriverField.setToolTipText("");
        } catch (IOException e) {
          JOptionPane.showMessageDialog(this, "Failed to copy database driver: " + e.getMessage(), "Error", 0);
          return false;
        }
      }
    }
    try {
      int newPort = Integer.parseInt(this.portField.getText());
      // setNewPortValue is called only when the value changed. When it returns false the field
      // goes back to the old value: with 8080 stored, 9090 typed and rejected, the field shows
      // 8080 again.
      if (port != newPort) {
        if (!ServerUtils.setNewPortValue(newPort, this.startPrp))
          this.portField.setText(String.valueOf(port));
      }
    } catch (NumberFormatException e) {
      // Text that is not a number is not reported: the field goes back to the stored port, or to
      // empty when none is set, and the method still returns true.
      if (port != -1)
        this.portField.setText(String.valueOf(port));
      else
        this.portField.setText("");
    }
    return true;
  }

  /**
   * The task first probes the port and switches straight to the running layout if the server
   * already answers. Otherwise it checks the script file, shows the loading layout, runs the
   * script with its output captured in a StringWriter, and polls. A missing script or a failed run
   * shows the message in the console under the stopped layout.
   */
  private void startServer() {
    this.total = 0;
    Runnable starter = new Runnable() {
      @Override
      public void run() {
        int port = SplashFrame.this.startPrp.getPort();

        boolean ready = ServerUtils.serverRunning(port);
        if (ready) {
          SplashFrame.this.runningLayout(false);
        } else {
          String script = SplashFrame.this.startPrp.getServerStartScript();
          String extension = Browser.isWindows() ? ".bat" : ".sh";

          File fileScript = new File(script + extension);
          if ((!fileScript.exists()) || (!fileScript.isFile())) {
            SplashFrame.this.console.setText("Invalid script file: " + fileScript.getAbsolutePath());
            SplashFrame.this.stoppedLayout(true);
            return;
          }
          SplashFrame.this.loadingLayout("starting");
          // The first step of 4 happens before the script runs. Each 200 ms poll adds 4 more, so
          // after 24 polls the total reaches 100 and the next poll wraps it to 0.
          SplashFrame.this.increaseProgressBar(4);

          StringWriter sw = new StringWriter();
          boolean isStarted = ServerUtils.runScript(fileScript.getAbsolutePath(), SplashFrame.this.startPrp
              .getObvavikInstallDirectory(), sw);
          if (!isStarted) {
            SplashFrame.this.console.setText(sw.toString());
            SplashFrame.this.stoppedLayout(true);
            return;
          }
          try {
            // Only the port answering, the quitting flag or an exception ends this loop; it has no
            // round limit.
            while (!SplashFrame.this.quitting) {
              Thread.sleep(200L);
              if (ServerUtils.serverRunning(port)) break;
              SplashFrame.this.increaseProgressBar(4);
            }
          } catch (Exception ex) {
            SplashFrame.this.console.setText(ex.getMessage());
            SplashFrame.this.stoppedLayout(true);
            return;
          }
          // If the user quit while the task was waiting, the process exits here and the running
          // layout is never applied.
          if (SplashFrame.this.quitting) System.exit(0);

          SplashFrame.this.runningLayout(false);
        }
      }
    };
    this.threadPool.execute(starter);
  }

  /**
   * The loading layout is set on the calling thread before the task is submitted, so the
   * progress bar appears immediately.
   */
  private void stopServer() {
    this.total = 0;
    Runnable th = new Runnable() {
      @Override
      public void run() {
        int port = SplashFrame.this.startPrp.getPort();
        try {
          // When the server is not running, the script and the loop are both skipped and the task
          // goes straight to the stopped layout.
          boolean running = ServerUtils.serverRunning(port);
          SplashFrame.this.increaseProgressBar(4);
          if (running) {
            String script = SplashFrame.this.startPrp.getServerStopScript();
            String extension = Browser.isWindows() ? ".bat" : ".sh";

            File fileScript = new File(script + extension);
            if ((!fileScript.exists()) || (!fileScript.isFile())) {
              SplashFrame.this.console.setText("Invalid script file: " + fileScript.getAbsolutePath());
              SplashFrame.this.stoppedLayout(true);
              return;
            }
            StringWriter sw = new StringWriter();
            boolean isStopped = ServerUtils.runScript(fileScript.getAbsolutePath(), SplashFrame.this.startPrp
                .getObvavikInstallDirectory(), sw);
            // A failed stop script returns to the running layout with the script output in the
            // console, since the server is assumed to be still up.
            if (!isStopped) {
              SplashFrame.this.console.setText(sw.toString());
              SplashFrame.this.runningLayout(true);
              return;
            }
          }
          // Polls every 500 ms, adding 4 each round, until the port no longer answers or the user
          // quits.
          while ((running) && (!SplashFrame.this.quitting)) {
            Thread.sleep(500L);
            running = ServerUtils.serverRunning(port);
            SplashFrame.this.increaseProgressBar(4);
          }

        } catch (Exception ex) {
          // Errors here are only printed; the task still goes on to the stopped layout below.
          System.err.println(ex.getMessage());
        }
        if (SplashFrame.this.quitting) System.exit(0);

        SplashFrame.this.stoppedLayout(false);
      }
    };
    loadingLayout("stopping");

    this.threadPool.execute(th);
  }
}
