package com.obvavik.common.io;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * Manages the revision history of files within a kit.
 */
public final class KitHistory {

  public static final String HISTORY_FOLDER = ".history";
  private static final String EXTENSION_PREFIX = ".r";

  private final KitResources _resources;

  /**
   * Creates a new file manager for the specified kit.
   *
   * @param kit the kit
   * @param webapp the root directory of the webapp
   */
  public KitHistory(Kit kit, File webapp) {
    _resources = new KitResources(kit, webapp);
  }

  /**
   * Create a new file manager for the specified resources manager.
   *
   * @param resources The resources manager
   */
  public KitHistory(KitResources resources) {
    // Shares the given resources, so the history follows that instance's kit and webapp.
    _resources = Objects.requireNonNull(resources);
  }

  /**
   * Backup a file within specified zone. Will fail if file is not found or location points to a directory
   * @param zone The zone specified
   * @param location the location
   * @return true if backup successful
   * @throws IOException
   */
  public boolean backup(KitZone zone, String location) throws IOException {
    File file = _resources.get(zone, location);
    if (file != null && file.exists() && !file.isDirectory()) {
      return backup(file, zone, location);
    }
    return false;
  }

  /**
   * Backup a file, will fail if the zone cannot be determined
   * @param location the location of the file from webapp eg /WEB-INF/config/template/my_template/file.txt
   * @return true if backup successful
   * @throws IOException
   */
  public boolean backup(String location) throws IOException {
    File file = _resources.get(location);
    KitZone zone = _resources.getZone(location);
    if (zone != null && file != null) {
      // Strips the kit's zone folder to get a zone-relative path. For kit "my_template",
      // "/WEB-INF/config/template/my_template/file.txt" becomes "/file.txt".
      String rel = location.substring(zone.folder(_resources.kit()).length());
      return backup(file, zone, rel);
    }
    return false;
  }

  /**
   * Restore a file.
   *
   * @param zone the zone sepcified
   * @param location the location
   * @param revision the revision to restore
   *
   * @throws IOException
   */
  public void restore(KitZone zone, String location, int revision) throws IOException {
    File file = _resources.get(zone, location);
    // A missing backup file makes the NIO copy below throw an IOException; the current file is
    // replaced only on success.
    if (file == null) throw new IllegalArgumentException("Unable to get file at this location");
    String name = Locations.getFilename(location);
    File folder = getHistoryFolder(zone, location);
    // Backups are named file name + ".r" + revision, e.g. "file.txt.r3" in the history folder
    // mirroring the file's folder.
    File backup = new File(folder, name+EXTENSION_PREFIX+revision);
    java.nio.file.Files.copy(backup.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
  }

  public void clear(KitZone zone) throws IOException {
    File history = _resources.get(zone, HISTORY_FOLDER);
    // Removes every revision of every file in the zone.
    if (history != null) Files.deleteFolder(history);
  }

  public int getLastRevision(KitZone zone, String location) {
    File folder = getHistoryFolder(zone, location);
    String name = Locations.getFilename(location);
    // Returns -1 when no revision exists, including when the history folder is missing.
    return Revisions.last(folder, name);
  }

  public List<File> getHistory(String location) {
    KitZone zone = _resources.getZone(location);
    if (zone == null) return Collections.emptyList();
    // Same prefix stripping as in backup(String); an unknown zone gives an empty list.
    String rel = location.substring(zone.folder(_resources.kit()).length());
    return getHistory(zone, rel);
  }

  public List<File> getHistory(KitZone zone, String location) {
    File folder = getHistoryFolder(zone, location);
    String name = Locations.getFilename(location);
    return Revisions.files(folder, name);
  }

  private boolean backup(File file, KitZone zone, String location) throws IOException {
    if (file != null && file.exists() && !file.isDirectory()) {
      String name = Locations.getFilename(location);
      File folder = getHistoryFolder(zone, location);
      // Next number is highest found plus one, so the first backup is revision 0 and numbers only
      // grow while old revisions are kept.
      int r = Revisions.last(folder, name) + 1;
      File next = new File(folder, name+EXTENSION_PREFIX+r);
      Files.copy(file, next);
      return true;
    }
    return false;
  }

  private File getHistoryFolder(KitZone zone, String location) {
    File history = _resources.get(zone, HISTORY_FOLDER);
    if (history == null) throw new IllegalArgumentException("Unable to get history folder at this location");
    String path = Locations.getFolder(location);
    // A file at the zone root has an empty folder and its revisions sit directly in the history
    // folder.
    return path.length() > 0? new File(history, path) : history;
  }

  /**
   * Used for internal use only.
   */
  private static class Revisions implements FileFilter {

    private final static Comparator<File> REVISION_COMPARATOR = (f1, f2) -> {
      // The +2 skips the ".r" separator; the number is taken after its last occurrence.
      int r1 = Integer.parseInt(f1.getName().substring(f1.getName().lastIndexOf(EXTENSION_PREFIX)+2));
      int r2 = Integer.parseInt(f2.getName().substring(f2.getName().lastIndexOf(EXTENSION_PREFIX)+2));
      return r1 - r2;
    };

    /**
     * The name of the original file.
     */
    private final String _name;

    /**
     * The last revision found.
     */
    private transient int last = -1;

    /**
     * Creates a new file filter keeping track of the last revision number.
     *
     * @param name The name of the original file.
     */
    public Revisions(String name) {
      // A filter instance is stateful and records the highest revision it sees, so each scan needs
      // a new one.
      this._name = name;
    }

    @Override
    public boolean accept(File f) {
      String name = f.getName();
      boolean isRevision = false;
      if (name.startsWith(_name+EXTENSION_PREFIX)) {
        // For name "file.txt", "file.txt.r12" yields "12"; suffixes that are not integers, like
        // "file.txt.rx", are not revisions.
        String r = name.substring(_name.length()+2);
        try {
          int i = Integer.parseInt(r);
          if (i > this.last) {
            this.last = i;
          }
          isRevision = true;
        } catch (NumberFormatException ex) {
          isRevision = false;
        }
      }
      return isRevision;
    }

    public int last() {
      return this.last;
    }

    public static int last(File folder, String name) {
      Revisions revisions = new Revisions(name);
      // The listing is discarded; it runs only so the filter can record the highest revision.
      folder.listFiles(revisions);
      return revisions.last();
    }

    public static List<File> files(File folder, String name) {
      Revisions revisions = new Revisions(name);
      List<File> files = new ArrayList<>();
      // A missing history folder gives an empty list rather than an error.
      if (folder.exists()) {
        File[] revs = folder.listFiles(revisions);
        if (revs != null) files.addAll(Arrays.asList(revs));
      }
      // Sorted by numeric revision, so "r10" comes after "r9", unlike name order.
      files.sort(REVISION_COMPARATOR);
      return files;
    }
  }

}
