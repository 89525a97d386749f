package com.obvavik;

import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.SettingsTest;
import com.obvavik.db.Database;

import java.io.File;

/**
 * Gives the test server's web app back its own settings and database after a test that changed them.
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

}
