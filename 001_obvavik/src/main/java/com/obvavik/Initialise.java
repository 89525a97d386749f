/*
 * Starts the web application's services when the servlet context starts and stops them when it is
 * destroyed. Startup loads settings and handles a pending update, which is flagged by
 * WEB-INF/sysconfig/update.txt: it moves log files, deletes the generated JDO package files and
 * runs the update scripts. It then makes sure the JDO package files match the database type and
 * reloads the database. After that it loads organisations and starts mail, background threads, a
 * daily token purge, indexing, webhooks and file cleaners. Any RuntimeException stops the
 * remaining steps and is recorded through Database.setError. Shutdown stops these services in
 * turn, flushes the cache and closes database connections last, apart from the mail server.
 */
package com.obvavik;

import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.logback.XLogConfigurator;
import com.obvavik.base.oauth.model.AccessTokenManager;
import com.obvavik.base.oauth.model.CodeManager;
import com.obvavik.base.organization.OrganizationManager;
import com.obvavik.base.publication.UpdateQueue;
import com.obvavik.base.publication.UpdateThread;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.common.properties.DatabaseSettings;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.SettingsFile;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.oauth.PersistentTokenPurgeThread;
import com.obvavik.mail.IncomingMailHandler;
import com.obvavik.mail.IncomingMailServer;
import com.obvavik.publish.PublishScheduler;
import com.obvavik.publisher.utils.FilesCleanerThread;
import com.obvavik.flint.IndexMaster;
import com.obvavik.search.flint.PSHelpContent;
import com.obvavik.flint.PSRequester;
import com.obvavik.search.help.HelpIndexVersion;
import com.obvavik.search.help.HelpIndexingThread;
import com.obvavik.thread.BackgroundThreadsManager;
import com.obvavik.webhook.manager.WebhookManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.sql.SQLException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import net.sf.ehcache.CacheManager;

import org.obvavik.flint.IndexBatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Initialises ObvaVik when the servlet context starts and releases its resources when it is destroyed.
 */
public final class Initialise implements ServletContextListener {

  private static final Logger LOGGER = LoggerFactory.getLogger(Initialise.class);

  /**
   * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; used both to push the first purge to tomorrow
   * and as the repeat period.
   */
  private static final int TOKEN_PURGE_PERIOD = 24 * 60 * 60 * 1000;

  /**
   * Set only by schedulePersistentTokenPurgeThread; it stays null when startup fails before that
   * step, so contextDestroyed checks it before shutting it down.
   */
  private ScheduledExecutorService _purgeScheduler;

  @Override
  public void contextInitialized(ServletContextEvent event) {
    try {
      // Get the servlet context
      ServletContext context = event.getServletContext();

      // Points at WEB-INF/state/cache/ehcache under the deployed web root, and is set before any
      // other initialisation so later code that reads the property sees this path.
      System.setProperty("obvavik.ehcache", context.getRealPath("/") + "WEB-INF/state/cache/ehcache");

      // Initialise all settings
      Settings.init(context, true);

      // is the application being updated?
      File update = new File(Settings.getContextPath()+"WEB-INF"+File.separator+"sysconfig"+File.separator+"update.txt");
      // update.txt is checked here, before the database reload and before the update scripts; it
      // is deleted only after the scripts succeed, so every check in one startup sees the same
      // state.
      if (update.exists()) {
        try {
          UpdateConfigs.moveLogFiles();
        } catch (IOException e) {
          // Wrapped so the outer catch logs it and the rest of the startup is skipped.
          throw new RuntimeException(e);
        }
      }

      // load the logging configuration
      XLogConfigurator.reload("logback-obvavik.xml");

      // A LoginPassword entry in the database settings is passed to DatabaseSettings.setPassword
      // and then removed from the database settings file, which is saved; backup database settings
      // are removed too. When the entry is absent nothing changes.
      String password = DatabaseSettings.get("LoginPassword");
      if (password != null) {
        DatabaseSettings.setPassword(password);
        Settings.remove(SettingsFile.DATABASE, "LoginPassword");
        Settings.save(SettingsFile.DATABASE);
        Settings.removeBackupDatabaseSettings();
      }

      // Automatically merge template settings with global properties file if any setting is missing
      Settings.mergeTemplateWithGlobalSettings();

      // During an update the package.jdo copies in WEB-INF/classes are deleted, so
      // checkForJDOPackageFile, which keeps existing files, writes fresh copies from the bundled
      // templates. This must run before those calls.
      if (update.exists()) {
        File jdo = new File(context.getRealPath("/"), "WEB-INF/classes/com/obvavik/db/model/package.jdo");
        if (jdo.exists()) {
          if (!jdo.delete()) throw new RuntimeException("package.jdo in classes folder could not be deleted");
        }
        jdo = new File(context.getRealPath("/"), "WEB-INF/classes/com/obvavik/db/oauth/package.jdo");
        if (jdo.exists()) {
          if (!jdo.delete()) throw new RuntimeException("oauth package.jdo in classes folder could not be deleted");
        }
      }

      // An empty DBURL means no database is configured: no JDO files are copied, no reload
      // happens, and the webhook manager is started without a database.
      String dburl = DatabaseSettings.get("DBURL");

      if (!Strings.isEmpty(dburl)) {

        // Make sure the JDO package file exists
        String database_type = DatabaseSettings.get("DatabaseType");
        checkForJDOPackageFile(database_type, "/com/obvavik/db/model", context);
        checkForJDOPackageFile(database_type, "/com/obvavik/db/oauth", context);

        // Reload the database
        Database.closeAll();
        Database.reloadConfig();

      }

      // check if the database needs to be updated
      boolean updateDB = update.exists();
      // updateDB is read before update.txt is deleted, so the help index check near the end still
      // knows this was an update start.
      if (updateDB) {
        try {
          Update.runScripts();
          Update.reportToLicenseServer();
          // Deleted only after the scripts and reportToLicenseServer both succeed; if either fails
          // the file stays and the next startup repeats the update path.
          if (!update.delete()) throw new RuntimeException("update.txt in sysconfig folder could not be deleted");
        } catch (SQLException | IOException e) {
          throw new RuntimeException(e);
        }
      }

      // load all organisations
      OrganizationManager.instance().load();

      // A mail server failure is only logged inside initMail and does not stop initialisation.
      initMail();

      // start threads
      startBackgroundThreads(context);

      // Schedule persistent token purge thread
      schedulePersistentTokenPurgeThread();

      // Delete left over index lock files
      deleteIndexLockFiles(context);

      // Create indexes on the file system
      IndexMaster.initialise(new File(context.getRealPath("/")));

      // Load default security config
      SecurityUtils.loadPasswordConfig();

      if (Strings.isEmpty(dburl)) {

        // no database configured
        WebhookManager manager = WebhookManager.getInstance();
        manager.start();

      } else {

        // Start webhook manager, and notify webhooks;
        Database db;
        try {
          db = Database.open();
        } catch (OpenDatabaseException ex) {
          throw new RuntimeException("Failed to open database: " + ex.getMessage(), ex);
        }

        // The admin group check and the webhook start run in one transaction, committed only when
        // all succeed; the database is closed in the finally block either way.
        Transaction tr = new Transaction(db);
        try {

          Group grp = DatabaseQuery.getGroupByName(db, "admin");
          if (grp == null) {
            // Thrown inside the try, so it reaches the outer catch as "Unable to start webhooks:
            // Admin group not found".
            throw new RuntimeException("Admin group not found");
          }

          WebhookManager manager = WebhookManager.getInstance();
          manager.start(db);
          manager.serverStart(db);

          tr.commit();

        } catch (Exception ex) {
          throw new RuntimeException("Unable to start webhooks: " + ex.getMessage(), ex);
        } finally {
          db.close();
          db = null;
        }

      }

      // Start threads to clean the session and working files
      LOGGER.info("Publisher: Starting file cleaners");
      FilesCleanerThread.startSessionFilesCleaner();
      FilesCleanerThread.startWorkingFilesCleaner();

      // The help index is only checked on update starts, after the index master has been
      // initialised above.
      if (updateDB) updateHelpIndex();

      // Create document folder, if it does not exist
      File documentsPath = new File(Settings.getDocumentPath());
      if (!documentsPath.exists()) {
        documentsPath.mkdirs();
      }

    } catch (RuntimeException e) {
      // Only RuntimeExceptions are caught; the steps after the failing one do not run, and the
      // message is kept through Database.setError.
      LOGGER.error("Failed to initialise ObvaVik", e);
      Database.setError("Failed to initialise ObvaVik: " + e.getMessage());
    }
  }

  /**
   * UpdateQueue is registered as a change listener before UpdateThread starts. The publish
   * scheduler reloads its events from WEB-INF before its thread is started.
   */
  private void startBackgroundThreads(ServletContext context) {
    // Start update thread
    BackgroundThreadsManager bm = BackgroundThreadsManager.getInstance();
    ChangesManager.registerListener(UpdateQueue.singleton());
    bm.start(new UpdateThread());

    // Start publish scheduler
    PublishScheduler.reloadAllEvents(new File(context.getRealPath("/WEB-INF")));
    bm.start(PublishScheduler.getInstance().getThread());

    // Any value other than exactly "false", including a missing setting, starts the notification
    // thread.
    if (!"false".equals(GlobalSettings.get("notifyProcess", "true"))) bm.start(new NotificationThread());
  }

  /**
   * Schedules task which purges the persistent tokens daily at 3am.
   */
  private void schedulePersistentTokenPurgeThread() {
    _purgeScheduler = Executors.newScheduledThreadPool(1);
    // Today's 03:00 local time in epoch ms. At 10:00 this is seven hours in the past, so a day is
    // added and the first run is 17 hours away; at 01:00 the delay is two hours.
    long start = LocalDateTime.of(LocalDate.now(), LocalTime.of(3, 0))
                              .atZone(ZoneOffset.systemDefault()).toInstant().toEpochMilli();
    // if 3am has already passed then delay by 24 hours
    long now = System.currentTimeMillis();
    if (start < now)
      start += TOKEN_PURGE_PERIOD;
    _purgeScheduler.scheduleAtFixedRate(new PersistentTokenPurgeThread(), start - now, TOKEN_PURGE_PERIOD, TimeUnit.MILLISECONDS);
  }

  /**
   * MySQL, PostgreSQL and an empty type all use package-mysql.jdo; other types are lower-cased, so
   * "Oracle" reads package-oracle.jdo. An existing package.jdo is kept. Every failure becomes an
   * IllegalArgumentException, which contextInitialized catches as a RuntimeException.
   */
  private void checkForJDOPackageFile(String dbtype, String folder, ServletContext context) {
    // Get the right package file names according to database type
    if ("MySQL".equals(dbtype) ||
        "PostgreSQL".equals(dbtype) || Strings.isEmpty(dbtype)) {
      dbtype = "mysql";
    }
    else {
      dbtype = dbtype.toLowerCase();
    }
    InputStream pckFile = getClass().getResourceAsStream(folder+"/package-"+dbtype+".jdo");
    try {
      // available() <= 0 treats an empty or unreadable resource the same as a missing one.
      if (pckFile == null || pckFile.available() <= 0)
        throw new IllegalArgumentException("Failed to locate package file " + folder+"/package-"+dbtype+".jdo");
      // Create destination folder if needed
      String dir = context.getRealPath("/") + "WEB-INF/classes"+folder;
      File currentDir = new File(dir);
      if (!currentDir.exists() && !currentDir.mkdirs())
        throw new IllegalArgumentException("Failed to create folder " + folder);
      File currentfile = new File(currentDir, "package.jdo");
      // Keep an existing package file
      if (currentfile.exists()) return;
      // Create destination file
      if (!currentfile.createNewFile())
       throw new IllegalArgumentException("Failed to create new package file " + folder+"/package.jdo");
      // Read and copy file
      FileOutputStream fos = new FileOutputStream(currentfile);
      try {
        // Copies the resource in 4096-byte chunks until read returns -1, and closes the output in
        // every case.
        int bufferSize = 4096;
        byte[] buffer = new byte[bufferSize];
        int read;
        while ((read = pckFile.read(buffer)) != -1)
          fos.write(buffer, 0, read);
      } finally {
        fos.close();
      }
    } catch (IOException ex) {
      throw new IllegalArgumentException("Could not create "+folder+"/package.jdo file: " + ex.getMessage());
    } finally {
      // Runs on every exit path, including the early return when package.jdo already exists.
      if (pckFile != null) try {
        pckFile.close();
      } catch (IOException ex) { /* ignore */ }
    }
  }

  /**
   * Deletes files ending in ".lock" in each subdirectory of WEB-INF/state/index; it runs before
   * IndexMaster.initialise. A missing folder yields null and is skipped by the loop conditions,
   * and a file that cannot be deleted is only logged as a warning.
   */
  private void deleteIndexLockFiles(ServletContext context) {

    // Delete lock files if any
    File[] indexes = new File(context.getRealPath("/"),"/WEB-INF/state/index").listFiles();
    for (int i = 0; indexes != null && i < indexes.length; i++) {
      File index = indexes[i];
      if (index.isDirectory()) {
        File[] locks = index.listFiles((dir, name) -> name.endsWith(".lock"));
        for (int j = 0; locks != null && j < locks.length; j++) {
          if (!locks[j].delete()) {
            LOGGER.warn("Could not delete index lock file for group {} (File is {}).",
                index.getName(), locks[j].getAbsolutePath());
          }
        }
      }
    }
  }

  /**
   * Any exception from starting the server is logged and not rethrown.
   */
  public static void initMail() {
    // Start mail server
    try {
      IncomingMailServer.getInstance().start();
    } catch (Exception ex) {
      LOGGER.error("Unable to start the mail server", ex);
    }
  }

  public static void initMail(ServletContext context) {
    initMail();
  }

  public static void stopMail() {
    try {
      IncomingMailServer.getInstance().stop();
    } catch (Exception ex) {
      LOGGER.error("Unable to shut down the mail server", ex);
    }
  }

  @Override
  public void contextDestroyed(ServletContextEvent event) {

    // Stop incoming mail hanlder thread
    IncomingMailHandler.shutdown = true;

    // close webhook threads
    WebhookManager.getInstance().stop();
    LOGGER.info("Webhook threads stopped");

    // Stop access token manager
    AccessTokenManager.singleton().destroy();
    CodeManager.singleton().destroy();

    // shutdown stops further periodic purges; a purge already running is not interrupted.
    if (_purgeScheduler != null) {
      _purgeScheduler.shutdown();
    }

    // Stop file cleaner
    LOGGER.info("Publisher: Stopping file cleaners");
    FilesCleanerThread.stopAllFilesCleaner();
    LOGGER.info("Publisher: File cleaners stopped");

    // close background threads
    BackgroundThreadsManager.getInstance().shutdown();

    IndexMaster.getInstance().destroy();
    LOGGER.info("Index threads stopped");

    // stop all process threads
    ProcessManager.getInstance().shutdown();
    LOGGER.info("Process threads stopped");

    // Shutdown ehcache and flushes entries to disk
    LOGGER.info("Flushing cache to disk");
    // Flushed before Database.closeAll; the background and index threads that might use the cache
    // have already been stopped above.
    CacheManager.getInstance().shutdown();
    LOGGER.info("Completed flushing cache to disk");

    // close all DB connections
    Database.closeAll();

    // The mail server is stopped unless mailServer is exactly "false"; a missing setting counts as
    // "true".
    if (!"false".equals(GlobalSettings.get("mailServer", "true"))) {
      stopMail();
      LOGGER.info("Mail server stopped");
    }

  }

  /**
   * Rebuilds the help index if the help files are newer than the index.
   */
  private void updateHelpIndex() {
    // Check that help index need to be updated
    Instant currentVersion = HelpIndexVersion.getHelpIndexVersion();
    // With no recorded index version, no rebuild is attempted.
    if (currentVersion  != null) {
      Path helpRoot = PSHelpContent.CONTENT_ROOT.toPath();
      Instant filesVersion = lastHelpModified(helpRoot);
      // Rebuilds only if the newest help file is more than five minutes newer than the index
      // version. With the index at 10:00, a file dated 10:04 is skipped and one dated 10:06
      // triggers a rebuild.
      if (currentVersion .plus(5, ChronoUnit.MINUTES).isBefore(filesVersion)) {
        // Update help index
        long before = System.currentTimeMillis();
        LOGGER.info("Generating Help Index");
        IndexMaster master = IndexMaster.getInstance();
        List<String> paths = HelpIndexingThread.listPSMLFiles(helpRoot);
        // The batch count is paths.size() + 1, matching the clear request plus one request per
        // listed document.
        IndexBatch batch = new IndexBatch("help/help/ObvaVik Initialise - index built-in help content",
            paths.size() + 1);
        master.clearHelpIndex(batch, new PSRequester("ObvaVik Initialise - clear built-in help index"));
        PSRequester requester = new PSRequester("ObvaVik Initialise - index built-in help content");
        for (String path : paths) {
          // A document that fails is logged and the loop goes on with the rest.
          if (!master.indexHelpDocument(path, batch, requester)) {
            LOGGER.warn("Failed to add {} to help index", path);
          }
        }
        LOGGER.info("Help Index Content added {} documents to indexing queue in {}ms", paths.size(),
            System.currentTimeMillis() - before);
      }
    }
  }

  /**
   * Returns the newest file modification time under root. If the walk fails it logs and returns
   * the newest time found so far, or the epoch if none, which never triggers a rebuild.
   */
  private static Instant lastHelpModified(Path root) {
    MostRecent visitor = new MostRecent();
    try {
      Files.walkFileTree(root, visitor);
    } catch (IOException ex) {
      LOGGER.error("Unable to walk tree to check of help has changed {}", ex.getMessage(), ex);
      LOGGER.error("YOU NEED TO INDEX THE HELP MANUALLY");
    }
    return visitor.get();
  }

  /**
   * Keeps the greatest last-modified time among the visited files, starting at the epoch so any
   * real file time replaces it.
   */
  private static class MostRecent extends SimpleFileVisitor<Path> {

    FileTime mostRecent = FileTime.from(Instant.EPOCH);

    @Override
    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
      FileTime lastModified = Files.getLastModifiedTime(file);
      if (lastModified.compareTo(mostRecent) > 0) {
        mostRecent = lastModified;
      }
      return FileVisitResult.CONTINUE;
    }

    public final Instant get() {
      return mostRecent.toInstant();
    }
  }
}
