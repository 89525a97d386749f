package com.obvavik.publisher.utils;

import com.obvavik.common.properties.Settings;

import java.io.File;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cleans the temporary folders of publishing: every hour, the folders in
 * <code>WEB-INF/session</code> (session files) or <code>WEB-INF/working</code> (working files) that
 * are empty or were last modified more than 24 hours ago are deleted with their content.
 */
public final class FilesCleanerThread implements Runnable {

  private static final Logger LOGGER = LoggerFactory.getLogger(FilesCleanerThread.class);

  /** What 24 hours means, in milliseconds. */
  private static final long MAX_AGE = 24 * 60 * 60 * 1000L;

  private static ScheduledExecutorService cleaners;

  /** The folder whose sub-folders are cleaned. */
  private final File _root;

  private FilesCleanerThread(File root) {
    this._root = root;
  }

  /**
   * Starts cleaning <code>WEB-INF/session</code> every hour.
   */
  public static void startSessionFilesCleaner() {
    start("session");
  }

  /**
   * Starts cleaning <code>WEB-INF/working</code> every hour.
   */
  public static void startWorkingFilesCleaner() {
    start("working");
  }

  /**
   * Stops every cleaner.
   */
  public static synchronized void stopAllFilesCleaner() {
    if (cleaners != null) {
      cleaners.shutdownNow();
      cleaners = null;
    }
  }

  private static synchronized void start(String folder) {
    if (cleaners == null) {
      cleaners = Executors.newScheduledThreadPool(1, r -> {
        Thread t = new Thread(r, "obvavik-files-cleaner");
        t.setDaemon(true);
        return t;
      });
    }
    File root = new File(Settings.getContextPath(), "WEB-INF" + File.separator + folder);
    cleaners.scheduleAtFixedRate(new FilesCleanerThread(root), 0, 1, TimeUnit.HOURS);
  }

  @Override
  public void run() {
    long limit = System.currentTimeMillis() - MAX_AGE;
    File[] dirs = this._root.listFiles(File::isDirectory);
    for (int i = 0; dirs != null && i < dirs.length; i++) {
      File[] content = dirs[i].listFiles();
      if (dirs[i].lastModified() < limit || content == null || content.length == 0) {
        delete(dirs[i]);
        LOGGER.debug("Deleted old folder {}", dirs[i]);
      }
    }
  }

  private static void delete(File f) {
    File[] all = f.listFiles();
    for (int i = 0; all != null && i < all.length; i++) {
      delete(all[i]);
    }
    if (!f.delete()) LOGGER.warn("Unable to delete {}", f);
  }

}
