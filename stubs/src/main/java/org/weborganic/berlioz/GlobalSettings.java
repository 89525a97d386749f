// Stands in for the publisher web framework that cannot be had: a small replacement written from its
// callers in this project.
package org.weborganic.berlioz;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;

/**
 * The settings of the web application: the XML properties file <code>WEB-INF/config/config.xml</code>
 * of the repository (the <code>WEB-INF</code> folder), set on start by
 * {@link org.weborganic.berlioz.servlet.InitListener}.
 */
public final class GlobalSettings {

  /** The repository (<code>WEB-INF</code>). */
  private static volatile File repository;

  /** The properties loaded, empty until loaded. */
  private static volatile Properties properties = new Properties();

  /** Static only. */
  private GlobalSettings() {
  }

  /**
   * Sets the repository and loads the settings from it.
   *
   * @param dir The <code>WEB-INF</code> folder of the web application.
   */
  public static void setRepository(File dir) {
    repository = dir;
    load();
  }

  /**
   * @return The <code>WEB-INF</code> folder of the web application.
   */
  public static File getRepository() {
    return repository;
  }

  /**
   * @return The properties file (XML properties).
   */
  public static File getPropertiesFile() {
    return repository == null ? null : new File(repository, "config" + File.separator + "config.xml");
  }

  /**
   * (Re)loads the settings from the properties file; no file means no settings.
   *
   * @return <code>true</code> if the file was read.
   */
  public static boolean load() {
    Properties p = new Properties();
    File f = getPropertiesFile();
    boolean loaded = false;
    if (f != null && f.isFile()) {
      try (InputStream in = new FileInputStream(f)) {
        p.loadFromXML(in);
        loaded = true;
      } catch (IOException ex) {
        System.err.println("Unable to load settings " + f + ": " + ex.getMessage());
      }
    }
    properties = p;
    return loaded;
  }

  /**
   * @param name The name of the property.
   * @return Its value or <code>null</code>.
   */
  public static String get(String name) {
    return properties.getProperty(name);
  }

  /**
   * @param name The name of the property.
   * @param def  The value returned if the property is absent.
   * @return Its value or the default.
   */
  public static String get(String name, String def) {
    return properties.getProperty(name, def);
  }

  /**
   * @return The names of all properties.
   */
  public static Enumeration<String> propertyNames() {
    return Collections.enumeration(properties.stringPropertyNames());
  }

}
