/*
 * Checks launcher settings read from a temporary install folder, the theme written back to the
 * instance file, and the probe that tells whether a local port is in use.
 */
package com.obvavik.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The launcher's rules (headless): settings read from an install folder, theme saved, port probe.
 */
public class LauncherTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Lays out the minimum install: a global properties file under the web app config folder and an
   * instance file with the given text.
   */
  private File install(String ini) throws Exception {
    File root = tmp.getRoot();
    File config = new File(root, "webapp/WEB-INF/config");
    config.mkdirs();
    Files.write(new File(config, "global.properties").toPath(), "webSitePort=8099\n".getBytes(StandardCharsets.UTF_8));
    Files.write(new File(root, "instance.ini").toPath(), ini.getBytes(StandardCharsets.UTF_8));
    return root;
  }

  @Test
  public void themeChangeSavedToInstanceIni() throws Exception {
    File root = install("[Instance]\nname=test\ntheme=blue\n");
    // Reads the settings from the install root; close writes the changed theme back to the
    // instance file.
    StartProperties prp = StartProperties.make(GraphicalStart.PROPERTIES, root.getPath());
    prp.setTheme("red");
    prp.close();
    String saved = new String(Files.readAllBytes(new File(root, "instance.ini").toPath()), StandardCharsets.UTF_8);
    // Splitting with a limit of -1 keeps trailing empty parts, so parts minus one is the number of
    // section headers; exactly one means saving did not add a second one.
    assertEquals(1, saved.split("\\[Instance\\]", -1).length - 1);
    // The section header line is read as a key of its own, so the name and theme keys still load.
    Properties p = new Properties();
    try (FileInputStream in = new FileInputStream(new File(root, "instance.ini"))) {
      p.load(in);
    }
    assertEquals("red", p.getProperty("theme"));
    assertEquals("test", p.getProperty("name"));
  }

  @Test
  public void portProbe() throws Exception {
    int port;
    // Port 0 lets the system pick a free port, which the socket holds open while the probe runs.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
      assertTrue(ServerUtils.serverRunning(port));
    }
    // Once the socket is closed, nothing listens on the port and the probe must say so.
    assertFalse(ServerUtils.serverRunning(port));
    // Port 0 is never taken as a running server.
    assertFalse(ServerUtils.serverRunning(0));
  }

}
