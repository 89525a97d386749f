package com.obvavik.common.properties;

/**
 * The global settings (<code>WEB-INF/config/global.properties</code>), which hold the template
 * settings too once {@link Settings#mergeTemplateWithGlobalSettings()} has run.
 */
public final class GlobalSettings {

  private GlobalSettings() {
  }

  /**
   * @param key the name of the setting
   * @return its value or <code>null</code>.
   */
  public static String get(String key) {
    return Settings.get(SettingsFile.GLOBAL.filename(), key);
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

  /**
   * @param key  the name of the setting
   * @param dflt the value when the setting is missing or not a number
   * @return its value as an int or the default.
   */
  public static int get(String key, int dflt) {
    String value = get(key);
    if (value == null) return dflt;
    try {
      return Integer.parseInt(value.trim());
    } catch (NumberFormatException ex) {
      return dflt;
    }
  }
}
