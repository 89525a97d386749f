package com.obvavik;

import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.SettingsTest;
import com.obvavik.db.Database;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

/**
 * Gives the test server's web app back its own settings and database after a test that changed them, and adds
 * global settings for a test.
 */
public final class TestWebapp {

  private TestWebapp() {
  }

  /**
   * Loads the settings of target/test-webapp again and points the database layer at its database.
   */
  public static void restore() {
    File webapp = new File("target/test-webapp").getAbsoluteFile();
    if (!webapp.isDirectory()) return;
    Settings.init(SettingsTest.context(webapp), true);
    Database.closeAll();
    Database.reloadConfig();
  }

  /**
   * Appends lines to the test server's global settings and loads them.
   *
   * @param lines the settings to add
   * @return the settings file as it was, for {@link #restoreSettings(byte[])}.
   */
  public static byte[] addSettings(String lines) throws Exception {
    Path global = globalSettings();
    byte[] before = Files.readAllBytes(global);
    Files.write(global, ("\n" + lines + "\n").getBytes(StandardCharsets.ISO_8859_1), StandardOpenOption.APPEND);
    Settings.init(TestServer.context().getServletContext(), true);
    return before;
  }

  /**
   * Writes back the test server's global settings and loads them.
   *
   * @param settings the settings file as {@link #addSettings(String)} found it
   */
  public static void restoreSettings(byte[] settings) throws Exception {
    Files.write(globalSettings(), settings);
    Settings.init(TestServer.context().getServletContext(), false);
  }

  private static Path globalSettings() throws Exception {
    return Paths.get(TestServer.context().getServletContext().getRealPath("/WEB-INF/config/global.properties"));
  }

}
