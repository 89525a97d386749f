/*
 * Checks that Settings reads properties files from WEB-INF/config of a web app found through a
 * ServletContext proxy. The static helpers context and webapp are also used by other tests to set
 * up settings. The test replays the startup steps that move the database password out of
 * database.properties, then reloads from the files to check ${webapp} substitution and the
 * template merge.
 */
package com.obvavik.common.properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.servlet.ServletContext;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SettingsTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * @return a servlet context whose real path is the given folder, without a trailing separator.
   */
  public static ServletContext context(File webapp) {
    // getRealPath returns the folder whatever its argument is; every other method returns null.
    return (ServletContext) Proxy.newProxyInstance(SettingsTest.class.getClassLoader(), new Class<?>[] { ServletContext.class },
        (proxy, method, args) -> "getRealPath".equals(method.getName()) ? webapp.getPath() : null);
  }

  /**
   * Makes a web app folder with the given settings files (name, content, name, content...) and
   * loads its settings.
   */
  public static File webapp(File root, String... files) throws IOException {
    File config = new File(root, "WEB-INF/config");
    config.mkdirs();
    // Arguments go in name and content pairs; an odd count makes files[i + 1] throw
    // ArrayIndexOutOfBoundsException.
    for (int i = 0; i < files.length; i += 2) {
      // ISO_8859_1 is the encoding that Properties.load uses for byte streams.
      Files.write(new File(config, files[i] + ".properties").toPath(), files[i + 1].getBytes(StandardCharsets.ISO_8859_1));
    }
    Settings.init(context(root), true);
    return root;
  }

  @Test
  public void startupMovesPasswordAndMergesTemplate() throws IOException {
    File webapp = webapp(this.tmp.getRoot(), "global", "webSitePort=8080\n", "template", "webSitePort=80\nsitePrefix=/ps\n",
        "database", "DBURL=jdbc:h2:file:${webapp}/WEB-INF/data/db\nLoginName=sa\nLoginPassword=s3cret\n");
    // The steps of Initialise at startup
    String password = DatabaseSettings.get("LoginPassword");
    // The password is handed to DatabaseSettings before its key is removed and the file saved, so
    // it is not lost.
    DatabaseSettings.setPassword(password);
    Settings.remove(SettingsFile.DATABASE, "LoginPassword");
    Settings.save(SettingsFile.DATABASE);
    Settings.removeBackupDatabaseSettings();
    // The global webSitePort 8080 is expected to win over the template's 80, and sitePrefix /ps is
    // added from the template.
    Settings.mergeTemplateWithGlobalSettings();

    File config = new File(webapp, "WEB-INF/config");
    String database = new String(Files.readAllBytes(new File(config, "database.properties").toPath()), StandardCharsets.ISO_8859_1);
    assertFalse(database.contains("s3cret"));
    assertFalse(new File(config, "database.properties.bak").exists());
    // Read back from the files
    Settings.init(context(webapp), false);
    assertNull(DatabaseSettings.get("LoginPassword"));
    // The password is still known even though the file no longer holds it.
    assertEquals("s3cret", DatabaseSettings.getPassword());
    // ${webapp} is replaced by the folder path with forward slashes; for example, C:\tmp\w gives
    // jdbc:h2:file:C:/tmp/w/WEB-INF/data/db.
    assertEquals("jdbc:h2:file:" + webapp.getPath().replace(File.separatorChar, '/') + "/WEB-INF/data/db", DatabaseSettings.get("DBURL"));
    assertEquals("8080", GlobalSettings.get("webSitePort"));
    assertEquals("/ps", GlobalSettings.get("sitePrefix"));
  }
}
