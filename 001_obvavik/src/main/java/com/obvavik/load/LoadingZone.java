package com.obvavik.load;

import com.obvavik.common.properties.Settings;
import com.obvavik.db.Database;
import com.obvavik.db.model.Member;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * The loading zone of a member in a group: the folder
 * <code>WEB-INF/loading/&lt;group&gt;/&lt;member id&gt;[/&lt;upload id&gt;]</code> where files wait
 * until they are loaded into a folder of the group.
 */
public final class LoadingZone {

  /** The group name. */
  private final String groupName;

  /** The owner directory (kit) of the group. */
  private final String ownerDirectory;

  /** The upload ID, may be <code>null</code>. */
  private final String uploadID;

  /** The folder of the zone. */
  private final File base;

  /** The files known in the zone, by path. */
  private final Map<String, IncomingFile> files = new LinkedHashMap<>();

  /**
   * @param groupName      The group name
   * @param ownerDirectory The owner directory of the group
   * @param memberId       The member's ID
   * @param uploadId       The upload ID, may be <code>null</code>
   */
  public LoadingZone(String groupName, String ownerDirectory, Long memberId, String uploadId) {
    this.groupName = groupName;
    this.ownerDirectory = ownerDirectory;
    this.uploadID = uploadId;
    File zone = new File(new File(new File(Settings.getContextPath(), "WEB-INF/loading"), groupName), String.valueOf(memberId));
    this.base = uploadId == null ? zone : new File(zone, new File(uploadId).getName());
  }

  /**
   * The upload ID of a request: the one given, else one made from the comment (XLink) ID of a
   * reused zone, else <code>null</code>.
   *
   * @param uploadidParam The upload ID parameter
   * @param xlinkid       The comment ID parameter
   * @param db            The database
   * @param mem           The member
   * @return the upload ID or <code>null</code>.
   */
  public static String getUploadID(String uploadidParam, String xlinkid, Database db, Member mem) {
    if (uploadidParam != null && uploadidParam.matches("[\\w\\-]+")) return uploadidParam;
    if (xlinkid != null && xlinkid.matches("\\d+")) return "xlink-" + xlinkid;
    return null;
  }

  /**
   * @param path The path of a file in the zone
   * @return the file (known from now on).
   */
  public synchronized IncomingFile newFile(String path) {
    IncomingFile file = new IncomingFile(this, path);
    this.files.put(file.getPath(), file);
    return file;
  }

  /**
   * Adds the files already in the zone's folder.
   */
  public void loadExistingFiles() {
    if (!this.base.isDirectory()) return;
    for (File f : FileUtils.listFiles(this.base, null, true)) {
      String path = this.base.toURI().relativize(f.toURI()).getPath();
      if (!this.files.containsKey(path)) newFile(path);
    }
  }

  /**
   * Removes the zone's folder and its files.
   *
   * @throws IOException If it cannot be removed
   */
  public synchronized void remove() throws IOException {
    FileUtils.deleteDirectory(this.base);
    this.files.clear();
  }

  /**
   * @return the folder of the zone.
   */
  public File baseDirectory() {
    return this.base;
  }

  /**
   * @return the folder of the zone.
   */
  public File getBaseDirectory() {
    return this.base;
  }

  /**
   * @return the files known in the zone, a copy that a loading thread adding files does not change.
   */
  public synchronized Collection<IncomingFile> getIncomingFiles() {
    return new ArrayList<>(this.files.values());
  }

  /**
   * @return the upload ID or <code>null</code>.
   */
  public String uploadID() {
    return this.uploadID;
  }

  /**
   * @return the group name.
   */
  public String getGroupName() {
    return this.groupName;
  }

  /**
   * @return the owner directory of the group.
   */
  public String getOwnerDirectory() {
    return this.ownerDirectory;
  }

}
