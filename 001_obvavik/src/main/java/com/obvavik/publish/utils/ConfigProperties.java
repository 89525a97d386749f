package com.obvavik.publish.utils;

import org.weborganic.berlioz.GlobalSettings;

/**
 * A listing of the configured properties
 *
 */
public final class ConfigProperties {

  /**
   * The ObvaVik host 
   */
  public final static String OBVAVIK_HOST = "bastille.obvavik.host";
  
  /**
   * The ObvaVik port 
   */
  public final static String OBVAVIK_PORT = "bastille.obvavik.port";
  
  /**
   * The ObvaVik website prefix 
   */
  public final static String OBVAVIK_SITE_PREFIX = "bastille.obvavik.siteprefix";
  
  /**
   * The ObvaVik servlet prefix 
   */
  public final static String OBVAVIK_SERVLET_PREFIX = "bastille.obvavik.servletprefix";
  
  /**
   * Utility class
   */
  private ConfigProperties() {
    // just handle the static list
  }
  
  /**
   * Returns the value of the property. 
   * @param propertyName The name of the property.
   * @return the value of the property 
   */
  public static String getProperty(String propertyName) {
    // A null name returns null without looking up the settings.
    if (propertyName == null) return null;
    String val = GlobalSettings.get(propertyName);
    if (val != null) {
      return val;
    }
    // The default is used only when the setting is absent.
    return defaultValue(propertyName);
  }

  /**
   * Returns some default value for the property
   * 
   * @param propertyName The name of the property.
   * @return The default value for the property if any
   */
  private static String defaultValue(String propertyName) {
    // Only the two prefixes have defaults. The host and the port return null when they are not
    // configured.
    if (OBVAVIK_SITE_PREFIX.equals(propertyName)) return "/ps";
    if (OBVAVIK_SERVLET_PREFIX.equals(propertyName)) return "/ps/servlet";
    return null;
  }
  
}
