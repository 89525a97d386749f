package com.obvavik.publish.utils;

import java.io.File;
import java.io.FileFilter;

/**
 * A helper class to clean the files in a session folder.
 * 
 *
 */
public final class SessionFilesCleaner {

  /**
   * Last time the session folder was cleaned up. 
   */
  private static Long lastCleanUpDate = null;

  /**
   * What 24 hours means, in milliseconds. 
   */
  private static final long PLUS_24_HOURS = 24*60*60*1000;

  /**
   * The main folder.
   */
  private final File root;

  /**
   * A FileFilter to retrieve the old files.
   *
   */
  private final static class OldFiles implements FileFilter {

    /**
     * See {@link #accept(File)}.
     */
    private final long limitDate;

    /**
     * Initialises the filter.
     * 
     * @param d All files will be assumed to be old if their last time modification is before this value  
     */
    public OldFiles(long d) {
      this.limitDate = d;
    }

    @Override
    public boolean accept(File file) {
      // Only directories are accepted, and only if they are older than the limit or empty.
      String[] names = file.list();
      if (file.isDirectory() && (file.lastModified() < this.limitDate || names != null && names.length == 0)) 
        return true;

      return false;
    }

  }

  /**
   * @param f The main folder to clean up.
   */
  public SessionFilesCleaner(File f) {
    this.root = new File(f, "session");
  }

  /**
   * Will clean up the session folder if the last time it was more than 24 hours.
   * 
   */
  public void cleanup() {

    // get the current date
    long now = System.currentTimeMillis();

    // lastCleanUpDate is static, so cleanup runs at most once every 24 hours per JVM, whichever
    // instance or root calls it.
    if (lastCleanUpDate == null || lastCleanUpDate + PLUS_24_HOURS < now) {
      // The limit is 24 hours before now, so only directories not modified since then qualify. Plain
      // files directly in the session folder are never selected.
      File[] toDelete = this.root.listFiles(new OldFiles(now - PLUS_24_HOURS));
      if (toDelete != null) {
        for (File dir : toDelete) {
          deleteDir(dir);
        }
      }

      // update the date of the last cleanup
      lastCleanUpDate = now;
    }

  }

  /**
   * Deletes the directory and its content.
   * 
   * @param dir The directory to delete. 
   */
  private void deleteDir(File dir) {
    File[] all = dir.listFiles();
    if (all == null) return;
    // Contents are deleted depth-first so each directory is empty before its own delete. Failed
    // deletes are ignored.
    for (File f : all) {
      if (f.isFile())
        f.delete();
      else 
        deleteDir(f);
    }

    dir.delete();
  }

}
