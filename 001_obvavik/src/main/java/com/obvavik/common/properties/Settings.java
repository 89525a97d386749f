package com.obvavik.common.properties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;

import com.obvavik.base.web.XTemplateDoc;
import com.obvavik.common.util.Rules;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The settings of the web app: one properties file per name in <code>WEB-INF/config/</code>
 * (see {@link SettingsFile}), loaded when the web app starts and again on a reload.
 */
public final class Settings {

  private static final Logger LOGGER = LoggerFactory.getLogger(Settings.class);

  /**
   * The template settings, merged into the global settings and offered to layouts.
   */
  public static final String[] TEMPLATE_PROPERTY_NAMES = {
    "webSiteScheme", "webSiteAddress", "webSitePort", "sitePrefix", "servletPrefix",
    "customFolder", "emailDomain", "adminEnable", "publicEnable"
  };

  /**
   * The version of the search indexes this build writes.
   */
  public static final int CURRENT_INDEX_VERSION = 1;

  /**
   * The page that shows a message to the user.
   */
  public static XTemplateDoc messagePage = new XTemplateDoc("messagepage/MessagePage.xsl");

  /**
   * The version of this build.
   */
  private static final String VERSION = "6.10";

  /** The folder of the settings files, relative to the web app. */
  private static final String CONFIG = "WEB-INF" + File.separator + "config";

  /** Settings loaded so far, by name. */
  private static final Map<String, Properties> STORES = new ConcurrentHashMap<>();

  private static ServletContext context;

  private static String contextPath;

  private Settings() {
  }

  /**
   * Keeps the servlet context and (re)loads every settings file.
   *
   * @param ctx     the servlet context of the web app
   * @param startup <code>true</code> when the web app starts, <code>false</code> for a reload
   */
  public static synchronized void init(ServletContext ctx, boolean startup) {
    context = ctx;
    String path = ctx.getRealPath("/");
    contextPath = path.endsWith(File.separator) || path.endsWith("/") ? path : path + File.separator;
    STORES.clear();
    for (SettingsFile f : SettingsFile.values()) {
      load(f.filename());
    }
    LOGGER.info("Settings {} from {}", startup ? "loaded" : "reloaded", contextPath + CONFIG);
  }

  /**
   * @return the folder of the web app, ending with a separator; <code>null</code> before {@link #init}.
   */
  public static String getContextPath() {
    return contextPath;
  }

  /**
   * @return the servlet context of the web app.
   */
  public static ServletContext getServletContext() {
    return context;
  }

  /**
   * @param file the name of the settings file (e.g. "global")
   * @param key  the name of the setting
   * @return its value or <code>null</code>.
   */
  public static String get(String file, String key) {
    Properties p = getProperties(file);
    return p != null ? p.getProperty(key) : null;
  }

  /**
   * @param file the name of the settings file
   * @param key  the name of the setting
   * @param dflt the value when the setting is missing
   * @return its value or the default.
   */
  public static String get(String file, String key, String dflt) {
    String value = get(file, key);
    return value != null ? value : dflt;
  }

  /**
   * @param file the name of the settings file
   * @param key  the name of the setting
   * @param dflt the value when the setting is missing or not a number
   * @return its value as an int or the default.
   */
  public static int get(String file, String key, int dflt) {
    String value = get(file, key);
    if (value == null) return dflt;
    try {
      return Integer.parseInt(value.trim());
    } catch (NumberFormatException ex) {
      return dflt;
    }
  }

  /**
   * @param file the name of the settings file
   * @return the settings of that file or <code>null</code> if there is no such file.
   */
  public static Properties getProperties(String file) {
    Properties p = STORES.get(file);
    return p != null ? p : load(file);
  }

  /**
   * @param file the name of the settings file
   * @return the names of its settings (none for an unknown file).
   */
  public static Enumeration<Object> keys(String file) {
    Properties p = getProperties(file);
    return p != null ? p.keys() : Collections.emptyEnumeration();
  }

  /**
   * @param file the name of the settings file
   * @return the names of its settings or <code>null</code> if the file is unknown.
   */
  public static Collection<Object> keySet(String file) {
    Properties p = getProperties(file);
    return p != null ? p.keySet() : null;
  }

  /**
   * @return the scheme of the web site (<code>webSiteScheme</code>, "http" by default).
   */
  public static String getServerScheme() {
    return GlobalSettings.get("webSiteScheme", "http");
  }

  /**
   * @return the port of the web site (<code>webSitePort</code>, else the default of the scheme).
   */
  public static int getServerPort() {
    return GlobalSettings.get("webSitePort", Rules.getDefaultPort(getServerScheme()));
  }

  /**
   * @return the scheme of the documents' URIs: the one of the web site.
   */
  public static String getDocumentScheme() {
    return getServerScheme();
  }

  /**
   * @return the port of the documents' URIs: the one of the web site.
   */
  public static Integer getDocumentPort() {
    return getServerPort();
  }

  /**
   * @return the folder of the documents: the web app folder followed by <code>sitePrefix</code>.
   */
  public static String getDocumentPath() {
    String prefix = GlobalSettings.get("sitePrefix", "/ps");
    while (prefix.startsWith("/")) prefix = prefix.substring(1);
    return contextPath + prefix.replace('/', File.separatorChar);
  }

  /**
   * @return the version of this build.
   */
  public static String getObvaVikVersion() {
    return VERSION;
  }

  /**
   * Sets a setting in memory; {@link #save(SettingsFile)} writes it.
   */
  static void set(SettingsFile f, String key, String value) {
    Properties p = getProperties(f.filename());
    if (p == null) {
      p = new Properties();
      STORES.put(f.filename(), p);
    }
    p.setProperty(key, value);
  }

  /**
   * Removes a setting in memory; {@link #save(SettingsFile)} writes the change.
   *
   * @param f   the settings file
   * @param key the name of the setting
   */
  public static void remove(SettingsFile f, String key) {
    Properties p = getProperties(f.filename());
    if (p != null) p.remove(key);
  }

  /**
   * Writes the settings of a file, keeping the previous file as a backup (<code>.bak</code>).
   *
   * @param f the settings file
   */
  public static void save(SettingsFile f) {
    Properties p = getProperties(f.filename());
    if (p == null || contextPath == null) return;
    File file = file(f.filename());
    try {
      file.getParentFile().mkdirs();
      if (file.exists()) {
        Files.copy(file.toPath(), backup(f.filename()).toPath(), StandardCopyOption.REPLACE_EXISTING);
      }
      try (OutputStream out = new FileOutputStream(file)) {
        p.store(out, null);
      }
    } catch (IOException ex) {
      LOGGER.error("Unable to save settings {}", file, ex);
    }
  }

  /**
   * Deletes the backup of the database settings, which may hold a password in clear.
   */
  public static void removeBackupDatabaseSettings() {
    if (contextPath == null) return;
    File backup = backup(SettingsFile.DATABASE.filename());
    if (backup.exists() && !backup.delete()) {
      LOGGER.warn("Unable to delete {}", backup);
    }
  }

  /**
   * Copies the template settings missing from the global settings into them, and saves them if
   * any was missing.
   */
  public static void mergeTemplateWithGlobalSettings() {
    Properties template = getProperties(SettingsFile.TEMPLATE.filename());
    if (template == null) return;
    boolean changed = false;
    for (String key : template.stringPropertyNames()) {
      if (GlobalSettings.get(key) == null) {
        set(SettingsFile.GLOBAL, key, template.getProperty(key));
        changed = true;
      }
    }
    if (changed) save(SettingsFile.GLOBAL);
  }

  private static File file(String name) {
    return new File(contextPath + CONFIG, name + ".properties");
  }

  private static File backup(String name) {
    return new File(contextPath + CONFIG, name + ".properties.bak");
  }

  /**
   * Loads a settings file.
   *
   * @return its settings or <code>null</code> when there is no such file.
   */
  private static synchronized Properties load(String name) {
    if (contextPath == null) return null;
    Properties p = STORES.get(name);
    if (p != null) return p;
    File file = file(name);
    if (!file.isFile()) return null;
    p = new Properties();
    try (InputStream in = new FileInputStream(file)) {
      p.load(in);
    } catch (IOException ex) {
      LOGGER.error("Unable to load settings {}", file, ex);
      return null;
    }
    STORES.put(name, p);
    return p;
  }
}
