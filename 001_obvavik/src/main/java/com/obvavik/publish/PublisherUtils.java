package com.obvavik.publish;

import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.TemplateConstants;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Where the publisher of this machine is, and whether an administrator has set it up.
 */
public final class PublisherUtils {

  private static final Logger LOGGER = LoggerFactory.getLogger(PublisherUtils.class);

  /** The file recording the set-up, in the web app's settings folder. */
  private static final String SETUP_FILE = "WEB-INF" + File.separator + "config" + File.separator + "publisher.properties";

  private PublisherUtils() {
  }

  /**
   * @return the Publish Engine of the publisher on this machine:
   *         <code>http://localhost:&lt;apiPort|webSitePort&gt;/ps-publisher/PublishEngine</code>.
   */
  public static String getPublisherURL() {
    return "http://localhost:" + GlobalSettings.get("apiPort", TemplateConstants.get("webSitePort", "80")) + "/ps-publisher/PublishEngine";
  }

  /**
   * Records the administrator who set up the publisher (its sessions act for this member).
   *
   * @param adminMemberId the administrator's member ID
   * @param jsessionid    the administrator's session (not kept: sessions expire)
   * @param db            the database
   */
  public static void setup(Long adminMemberId, String jsessionid, Database db) {
    Properties p = new Properties();
    p.setProperty("admin", String.valueOf(adminMemberId));
    File file = new File(Settings.getContextPath(), SETUP_FILE);
    try (OutputStream out = new FileOutputStream(file)) {
      p.store(out, "Publisher set up");
    } catch (IOException ex) {
      LOGGER.error("Unable to record the publisher set-up in {}", file, ex);
    }
  }

  /**
   * @param db the database
   * @return <code>true</code> if the publisher was set up by a member who still exists.
   */
  public static boolean isSetup(Database db) {
    File file = new File(Settings.getContextPath(), SETUP_FILE);
    if (!file.isFile()) return false;
    Properties p = new Properties();
    try (InputStream in = new FileInputStream(file)) {
      p.load(in);
      return DatabaseQuery.getMemberById(db, Long.valueOf(p.getProperty("admin"))) != null;
    } catch (IOException | NumberFormatException | DatabaseException ex) {
      LOGGER.warn("Publisher set-up unreadable: {}", ex.getMessage());
      return false;
    }
  }
}
