package com.obvavik.common.properties;

/**
 * The template settings: read from the global settings, into which they are merged, and else from
 * <code>WEB-INF/config/template.properties</code>.
 */
public final class TemplateConstants {

  private TemplateConstants() {
  }

  /**
   * @param key the name of the setting
   * @return its value or <code>null</code>.
   */
  public static String get(String key) {
    String value = GlobalSettings.get(key);
    return value != null ? value : Settings.get(SettingsFile.TEMPLATE.filename(), key);
  }

  /**
   * @param key  the name of the setting
   * @param dflt the value when the setting is missing
   * @return its value or the default.
   */
  public static String get(String key, String dflt) {
    String value = get(key);
    return value != null ? value : dflt;
  }
}
