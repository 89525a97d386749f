package com.obvavik;

import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.thread.ProcessStage;
import com.obvavik.common.properties.DatabaseSettings;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.member.ProfilePictureServlet;
import com.obvavik.publication.RepairPublicationsThread;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Updates database.
 *
 */
public final class Update {

  /**
   * Utility classes should not have a public or default constructor.
   */
  private Update() {
  }

  /**
   * Logger.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(Update.class);

  /**
   * Pattern used to extract error message.
   */
  private static final Pattern ERROR_MESSAGE_PATTERN = Pattern.compile("<error\\s+message=\"(.*?)\"");

  /**
   * Current version of the database.
   */
  public static final String CURRENT_DB_VERSION = "6.10";

  /**
   * Checks database version and runs any necessary update scripts.
   *
   * @throws SQLException if an error occurs while running an update script.
   * @throws IOException if an error occurs while reading an update script.
   */
  public static void runScripts() throws SQLException, IOException {
    // With no database URL configured, the update is skipped entirely rather than treated as an
    // error.
    String dbUrl = DatabaseSettings.get("DBURL");
    if (dbUrl == null || dbUrl.isEmpty()) {
      return;
    }
    LOGGER.info("Running Database Update");

    loadDriver();
    try (Connection con = DriverManager.getConnection(dbUrl, DatabaseSettings.get("LoginName"), DatabaseSettings.getPassword())) {
      LOGGER.info("Connected to database");
      ArrayList<String> previousVersions = new ArrayList<>();
      boolean resolvePublications = false;
      // Each pass reads the stored version, applies at most one upgrade step, and reads the
      // version again. The loop ends only when the version equals CURRENT_DB_VERSION.
      while (true) {
        String version = getDBVersion(con);
        LOGGER.info("Found database version {}", version);
        if (CURRENT_DB_VERSION.equals(version)) {
          LOGGER.info("Database is up to date");
          break;
        }
        // A script that leaves the version unchanged would otherwise make this loop run forever,
        // so seeing a version twice aborts the update.
        if (previousVersions.contains(version)) {
          throw new SQLException("Script did not update version correctly");
        }
        previousVersions.add(version);

        if ("5.71".equals(version)) {
          updateVersion571(con);
        } else if ("5.81".equals(version)) {
          LOGGER.warn("PS Standard documents have not been resolved so edits on them will be lost.");
        } else if ("5.82".equals(version)) {
          // A 5.82 database is upgraded with the 5.81 script, because the script lookup below uses
          // this rewritten value.
          version = "5.81";
        } else if ("5.83".equals(version)) {
          updateVersion583();
        } else if ("5.90".equals(version)) {
          updateVersion590(con);
          // These steps write the next version themselves and have no script, so the script lookup
          // below must be skipped.
          continue; // version was set directly, recheck DB version
        } else if ("5.95".equals(version)) {
          updateVersion595(con);
          continue; // version was set directly, recheck DB version
        } else if ("5.96".equals(version)) {
          updateVersion596();
        } else if ("5.97".equals(version)) {
          updateVersion597();
          // Publications are repaired once, after every script has run, so the repair sees the
          // final schema.
          resolvePublications = true;
        } else if ("5.981".equals(version)) {
          updateVersion5981(con);
        } else if ("5.99".equals(version)) {
          updateVersion599();
        } else if ("6.00".equals(version)) {
          updateVersion600(con);
        }

        // update the database.
        File script = findScript(version);
        execScript(con, script);
      }
      // The repair runs synchronously on this thread, so runScripts returns only after it has
      // finished.
      if (resolvePublications) {
        repairPublications();
      }
    }
  }

  /**
   * Report the ObvaVik version to the license server.
   */
  public static void reportToLicenseServer() {
    String hostname = GlobalSettings.get("webSiteAddress", "");
    // Local installations never contact the license server.
    if ("localhost".equals(hostname) || hostname.endsWith(".localhost")) {
      return; // don't report localhost
    }
    try {
      String service = "https://license.vendor.example/public/api/report.xml?hostname="
          + hostname + "&version=" + Settings.getObvaVikVersion();
      LOGGER.debug("License server request: {}", service);
      HttpURLConnection con = (HttpURLConnection) new URL(service).openConnection();
      con.setRequestMethod("POST");
      int code = con.getResponseCode();
      if (code != HttpURLConnection.HTTP_OK) {
        try (InputStream in = con.getErrorStream()) {
          BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
          StringBuilder builder = new StringBuilder();
          int c;
          while ((c = reader.read()) != -1) {
            builder.append((char)c);
          }
          String xml = builder.toString();
          Matcher m = ERROR_MESSAGE_PATTERN.matcher(xml);
          if (m.find()) {
            LOGGER.warn("Unable to report to license server: {}", m.group(1));
          } else {
            LOGGER.warn("Unable to report to license server: HTTP code {}", code);
          }
        }
      }
    } catch (Exception ex) {
      LOGGER.warn("Unable to contact license server: {}", ex.toString());
    }
  }

  /**
   * Loads the database driver.
   *
   * @throws SQLException if an error occurs.
   */
  private static void loadDriver() throws SQLException {
    try {
      // Creating an instance loads the driver class so DriverManager can find it for the
      // connection URL.
      Class.forName(DatabaseSettings.get("DBDriver")).newInstance();
    } catch (InstantiationException|ClassNotFoundException|IllegalAccessException ex) {
      throw new SQLException(ex);
    }
  }

  /**
   * Returns the current database version.
   *
   * @param con The database connection for reading the database version.
   * @return The database version.
   * @throws SQLException if an error occurs.
   */
  private static String getDBVersion(Connection con) throws SQLException {
    try (Statement s = con.createStatement()) {
      ResultSet rs = s.executeQuery("SELECT Version FROM DATABASE_METADATA");
      // Only the first row of DATABASE_METADATA is read.
      if (rs.next()) {
        String version = rs.getString(1);

        // A stored 5.60 is handled as 5.40, so the 5.40 script is looked up and run for it.
        if ("5.60".equals(version)) {
          version = "5.40";
        }
        return version;
      }
      throw new SQLException("Database version not found");
    }
  }

  /**
   * Runs the updates for database version 5.71.
   *
   * @param con The database connection for performing the 5.71 updates.
   * @throws SQLException if an error occurs.
   */
  private static void updateVersion571(Connection con) throws SQLException {
    String sql;
    long locatorid;
    long uriid;
    long prev_locatorid;
    long prev_uriid;
    String fragment;
    String prev_fragment;
    try (Statement s = con.createStatement()) {
      // The results list locators that share a fragment and a URI. They are ordered by URI and
      // fragment, so duplicates arrive next to each other.
      ResultSet rs = s.executeQuery("SELECT DISTINCT t1.fragment, t1.locatorid, u1.uriid FROM LOCATOR t1, LOCATOR t2, LOCATOR_FOR_URI u1, LOCATOR_FOR_URI u2 WHERE t1.fragment = t2.fragment AND t1.locatorid<>t2.locatorid AND t1.locatorid=u1.locatorid AND t2.locatorid=u2.locatorid AND u1.uriid=u2.uriid ORDER BY u1.uriid, t1.fragment;");

      // The starting values can never match a real row, so the first row never counts as a
      // duplicate.
      prev_fragment = "";
      prev_locatorid = -1;
      prev_uriid = -1;
      while (rs.next()) {
        fragment = rs.getString(1);
        locatorid = rs.getLong(2);
        uriid = rs.getLong(3);
        // When a row repeats the previous fragment for the same URI, links are moved from the
        // previous locator to this one first. The previous locator is then renamed.
        if (fragment.equalsIgnoreCase(prev_fragment) && uriid == prev_uriid) {
          sql ="UPDATE LOCATOR_FOR_XLINK SET locatorid=" + locatorid + " WHERE locatorid=" + prev_locatorid;
          try (Statement s2 = con.createStatement()) {
            LOGGER.info("Fixing duplicate fragment: {}", sql);
            int rows = s2.executeUpdate(sql);
            LOGGER.info("Rows updated: {}", rows);
          }
          sql ="UPDATE LOCATOR SET fragment=? WHERE locatorid=" + prev_locatorid;
          try (PreparedStatement s3 = con.prepareStatement(sql)) {
            // The row number keeps renamed fragments unique, for example "intro" at row 7 becomes
            // "intro_old7".
            s3.setString(1, prev_fragment + "_old" + rs.getRow());
            LOGGER.info("Renaming duplicate fragment: {}", sql);
            int rows = s3.executeUpdate();
            LOGGER.info("Rows updated: {}", rows);
          }
        }
        prev_fragment = fragment;
        prev_locatorid = locatorid;
        prev_uriid = uriid;
      }
    }
  }

  /**
   * Runs the updates for version 5.83.
   *
   * @throws IOException if the working directory is not deleted successfully.
   */
  private static void updateVersion583() throws IOException {
    File webapp = new File(Settings.getContextPath());
    File working = new File(webapp, "../ps-publisher/WEB-INF/working");
    LOGGER.info("Deleting {}", working.getCanonicalPath());
    // This directory sits beside the webapp, resolved from the context path.
    FileUtils.deleteDirectory(working);
  }

  /**
   * Runs the updates for version 5.90.
   *
   * @param con The database connection for performing updates.
   *
   * @throws IOException if an error occurs deleting the EHCache directory.
   * @throws SQLException if an error occurs updating other database tables.
   */
  private static void updateVersion590(Connection con) throws IOException, SQLException {
    // Delete EHCache directory.
    String cachePath = System.getProperty("obvavik.ehcache");
    // If the property is missing, the update fails before the version is written, so the next
    // start retries 5.90.
    if (cachePath != null && !cachePath.isEmpty()) {
      File cache = new File(cachePath);
      LOGGER.info("Deleting {}", cache.getCanonicalPath());
      FileUtils.deleteDirectory(cache);
    } else {
      throw new IOException("System property obvavik.ehcache is not set.");
    }

    // Update database to next version.
    try (Statement s = con.createStatement()) {
      // The version jumps straight to 5.92, so no script is run for 5.90.
      String sql = "UPDATE DATABASE_METADATA SET VERSION='5.92'";
      LOGGER.info("Executing: {}", sql);
      int rows = s.executeUpdate(sql);
      LOGGER.info("Rows updated: {}", rows);
    }
  }

  /**
   * Runs the updates for version 5.95.
   *
   * @param con The database connection for performing updates.
   *
   * @throws SQLException if an error occurs updating the database configs.
   */
  private static void updateVersion595(Connection con) throws SQLException {
    // Convert all editor configs.
    UpdateConfigs.convertAllEditorConfigs();

    // Update database to next version.
    try (Statement s = con.createStatement()) {
      String sql = "UPDATE DATABASE_METADATA SET VERSION='5.96'";
      LOGGER.info("Executing: {}", sql);
      int rows = s.executeUpdate(sql);
      LOGGER.info("Rows updated: {}", rows);
    }
  }

  /**
   * Runs the updates for version 5.96.
   *
   * @throws IOException if the config files are not moved successfully.
   */
  private static void updateVersion596() throws IOException {
    UpdateConfigs.moveConfigAndStateFiles();
  }

  /**
   * Runs the updates for version 5.97.
   *
   * @throws IOException if the cache files are not deleted.
   */
  private static void updateVersion597() throws IOException {
    // Missing cache files are ignored, but a missing property fails this step and the version
    // stays at 5.97.
    String cachePath = System.getProperty("obvavik.ehcache");
    if (cachePath != null && !cachePath.isEmpty()) {
      File cache = new File(cachePath);
      LOGGER.info("Deleting publication caches.");
      Files.deleteIfExists(new File(cache, "publication-tocs.data").toPath());
      Files.deleteIfExists(new File(cache, "publication-tocs.index").toPath());
      Files.deleteIfExists(new File(cache, "publication-updates.data").toPath());
      Files.deleteIfExists(new File(cache, "publication-updates.index").toPath());
    } else {
      throw new IOException("System property obvavik.ehcache is not set.");
    }
  }

  /**
   * Runs the updates for version 5.981.
   *
   * @param con The database connection for performing the updates.
   *
   * @throws SQLException if an error occurs updating existing threads.
   */
  private static void updateVersion5981(Connection con) throws SQLException {
    int count = 0;
    try (Statement s = con.createStatement()) {
      // This selects each xlink with at least one Comment, File Attachment or Workflow reply. The
      // inner MAX therefore always has a row to aggregate.
      ResultSet rs = s.executeQuery("SELECT DISTINCT X.XLinkID FROM XLINK X "
          + "INNER JOIN XLINK_FOR_XLINK XFX ON X.XLinkID = XFX.ReplyToID "
          + "INNER JOIN XLINK reply ON reply.XLinkID = XFX.ReplyID "
          + "WHERE reply.ContentRole = 'Comment' OR reply.ContentRole = 'File Attachment' "
          + "OR reply.ContentRole = 'Workflow'");
      while (rs.next()) {
        long xlinkid = rs.getLong(1);
        try (Statement s2 = con.createStatement()) {
          ResultSet rs2 = s2.executeQuery("SELECT MAX(X2.XLinkID) FROM XLINK X2 "
              + "INNER JOIN XLINK_FOR_XLINK XFX2 ON X2.XLinkID = XFX2.ReplyID "
              + "WHERE XFX2.ReplyToID = " + xlinkid + " "
              + "AND (X2.ContentRole = 'Comment' OR X2.ContentRole = 'File Attachment' "
              + "OR X2.ContentRole = 'Workflow')");
          if (rs2.next()) {
            long threadEndId = rs2.getLong(1);
            try (Statement s3 = con.createStatement()) {
              // The thread end becomes the highest reply ID among those replies.
              s3.executeUpdate("UPDATE XLINK SET ThreadEndXLinkID = " + threadEndId + " WHERE XLinkID = " + xlinkid);
            }
            count++;
            // Progress is logged every 1000 xlinks, so long runs stay visible without one log line
            // per row.
            if (count % 1000 == 0) {
              LOGGER.info("Updated thread end ID for {} xlinks.", count);
            }
          }
        }
      }
    }
    LOGGER.info("Updated thread end ID for {} xlinks in total.", count);
  }

  /**
   * Runs the updates for version 5.99.
   */
  private static void updateVersion599() {
    ProfilePictureServlet.clearCache();
  }

  /**
   * Runs the updates for version 6.00.
   *
   * @param con The database connection for performing the updates.
   */
  private static void updateVersion600(Connection con) {
    // Drop Flags column from HOST table
    if ("MySQL".equals(DatabaseSettings.get("DatabaseType"))) {
      try (Statement s = con.createStatement()) {
        String sql = "ALTER TABLE HOST DROP Flags";
        LOGGER.info("Executing: {}", sql);
        int rows = s.executeUpdate(sql);
        LOGGER.info("Rows updated: {}", rows);
      } catch (SQLException ex) {
        // A failed drop, for example when the column is already gone, is logged and does not stop
        // the update.
        LOGGER.info(ex.getMessage());
      }
    }
  }

  /**
   * Finds the script required to update the version.
   *
   * @param version The current version.
   * @return The script file to execute.
   *
   * @throws FileNotFoundException if the script cannot be found.
   */
  private static File findScript(String version) throws FileNotFoundException {
    String dbType = DatabaseSettings.get("DatabaseType");
    // The context path is joined with no separator, so it must already end with one.
    String sqlFolder = Settings.getContextPath() + "WEB-INF" + File.separator + "sql";

    // A missing folder gives null here and leads to FileNotFoundException below.
    File[] files = new File(sqlFolder).listFiles();
    if (files != null) {
      // The dots are removed from the version, so "5.981" looks for files starting "update_5981_"
      // and ending with the database type plus ".sql".
      String prefix = "update_" + version.replace(".", "") + "_";
      for (File script : files) {
        String filename = script.getName();
        if (filename.startsWith(prefix) && filename.endsWith(dbType + ".sql")) {
          // The first match is returned, and listFiles guarantees no order, so only one script per
          // version and database type should match.
          return script;
        }
      }
    }

    throw new FileNotFoundException("Script to update version " + version + " for database " + dbType + " was not found.");
  }

  /**
   * Executes the script.
   *
   * @param con The database connection for executing statements in the script.
   * @param script The script.
   *
   * @throws IOException if an error occurs reading the script.
   * @throws SQLException if an error occurs running the script.
   */
  private static void execScript(Connection con, File script) throws IOException, SQLException {
    LOGGER.info("Executing script {}", script);
    int rows;
    // Scripts are read as ISO-8859-1, so characters outside that set must not be stored in other
    // encodings.
    try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(script), StandardCharsets.ISO_8859_1))) {
      String line;
      while ((line = in.readLine()) != null) {
        StringBuilder sqlBuilder = new StringBuilder();
        // Statements are separated by blank lines. The lines of one statement are joined with no
        // space between them, so each line break must fall where no space is needed.
        while (line != null && !line.trim().isEmpty()) {
          sqlBuilder.append(line);
          line = in.readLine();
        }
        String sql = sqlBuilder.toString();
        // Only one trailing semicolon, at the very end of the statement, is removed before it is
        // run.
        if (sql.endsWith(";")) {
          sql = sql.substring(0, sql.length() - 1);
        }
        if (!sql.trim().isEmpty()) {
          try (Statement s = con.createStatement()) {
            LOGGER.info("Executing: {}", sql);
            rows = s.executeUpdate(sql);
            LOGGER.info("Rows updated: {}", rows);
          }
        }
      }
    }
    LOGGER.info("Script complete.");
  }

  /**
   * Repairs publications.
   */
  private static void repairPublications() {
    LOGGER.info("Repairing publications - to view progress see obvavik/webapp/WEB-INF/state/logs/process/process.xlog");
    RepairPublicationsThread thread = RepairPublicationsThread.newInstance("system", null);
    ProcessManager manager = ProcessManager.getInstance();
    // The thread is registered with the process manager so its progress appears in the process
    // log, and it is cleared afterwards only if it finished.
    manager.prepareForStart(thread, true);
    thread.updateStatus(ProcessStage.Status.INITIALISED, "Starting process");
    thread.process();
    manager.clearIfFinished(thread.getThreadID());
  }

}
