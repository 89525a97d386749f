package com.obvavik.base;

import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.SettingsFile;

/**
 * The web settings (<code>WEB-INF/config/web.properties</code>).
 */
public final class WebSettings {

  private WebSettings() {
  }

  /**
   * @param key the name of the setting
   * @return its value or <code>null</code>.
   */
  public static String get(String key) {
    return Settings.get(SettingsFile.WEB.filename(), key);
  }

  /**
   * @param key  the name of the setting
   * @param dflt the value when the setting is missing
   * @return <code>true</code> if the value is "true" (any case).
   */
  public static boolean get(String key, boolean dflt) {
    String value = get(key);
    return value != null ? Boolean.parseBoolean(value.trim()) : dflt;
  }
}
