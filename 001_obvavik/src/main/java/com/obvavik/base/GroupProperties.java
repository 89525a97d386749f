package com.obvavik.base;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Properties;

import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.SettingsFile;
import com.obvavik.db.Database;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;

/**
 * The properties of a group: the defaults (<code>groupDefault</code>), overridden by the
 * site-wide group settings (<code>group</code>), overridden by those of the group itself, which are
 * kept in <code>WEB-INF/config/groups/{group}.properties</code>.
 *
 * <p>Every value is a real entry of the properties returned (no defaults chain), as callers read
 * them with {@link Properties#get(Object)}.
 */
public final class GroupProperties {

  private GroupProperties() {
  }

  /**
   * @param db    the database
   * @param group the group
   * @return all the properties of the group.
   * @throws QueryFailedException if the group cannot be read.
   * @throws IOException if its properties cannot be read.
   */
  public static Properties get(Database db, Group group) throws QueryFailedException, IOException {
    Properties p = copy(SettingsFile.GROUP_DEFAULT);
    p.putAll(copy(SettingsFile.GROUP));
    p.putAll(getOverwritten(db, group));
    return p;
  }

  /**
   * @param db    the database
   * @param group the group
   * @return the properties set for the group itself (none if it has none).
   * @throws IOException if they cannot be read.
   */
  public static Properties getOverwritten(Database db, Group group) throws IOException {
    Properties p = new Properties();
    File file = file(group);
    if (file.exists()) {
      try (InputStream in = new FileInputStream(file)) {
        p.load(in);
      }
    }
    return p;
  }

  /**
   * @param db    the database
   * @param group the group
   * @return the properties of projects (<code>projectDefault</code>).
   */
  public static Properties getProject(Database db, Group group) {
    return copy(SettingsFile.PROJECT_DEFAULT);
  }

  /**
   * Stores the properties of the group itself, replacing those it had.
   *
   * @param db         the database
   * @param group      the group
   * @param properties its own properties
   * @throws IOException if they cannot be written.
   */
  public static void set(Database db, Group group, Properties properties) throws IOException {
    File file = file(group);
    file.getParentFile().mkdirs();
    try (OutputStream out = new FileOutputStream(file)) {
      properties.store(out, group.getName());
    }
  }

  /**
   * Removes the properties of the group itself, so that it has the defaults.
   *
   * @param db    the database
   * @param group the group
   * @throws IOException if they cannot be removed.
   */
  public static void remove(Database db, Group group) throws IOException {
    Files.deleteIfExists(file(group).toPath());
  }

  private static File file(Group group) {
    return new File(Settings.getContextPath() + "WEB-INF" + File.separator + "config" + File.separator + "groups", group.getName() + ".properties");
  }

  private static Properties copy(SettingsFile f) {
    Properties p = new Properties();
    Properties settings = Settings.getProperties(f.filename());
    if (settings != null) p.putAll(settings);
    return p;
  }
}
