package com.obvavik.common.properties;

/**
 * The settings files of the web app, each one a properties file in <code>WEB-INF/config/</code>.
 */
public enum SettingsFile {

  /** Global settings (<code>global.properties</code>), template settings merged in. */
  GLOBAL("global"),

  /** Template settings (<code>template.properties</code>). */
  TEMPLATE("template"),

  /** Database connection settings (<code>database.properties</code>). */
  DATABASE("database"),

  /** JDO options (<code>jdo.properties</code>). */
  JDO("jdo"),

  /** Media types by file extension (<code>mime.properties</code>). */
  MIME("mime"),

  /** Web resource options (<code>web.properties</code>). */
  WEB("web"),

  /** Default group properties (<code>groupDefault.properties</code>). */
  GROUP_DEFAULT("groupDefault"),

  /** Site-wide group properties (<code>group.properties</code>). */
  GROUP("group"),

  /** Default project properties (<code>projectDefault.properties</code>). */
  PROJECT_DEFAULT("projectDefault");

  private final String _name;

  SettingsFile(String name) {
    this._name = name;
  }

  /**
   * @return the name of the settings, as used by {@link Settings#get(String, String)}.
   */
  public String filename() {
    return this._name;
  }

  /**
   * @param name the name of a settings file
   * @return the settings file with that name or <code>null</code>.
   */
  public static SettingsFile forName(String name) {
    for (SettingsFile f : values()) {
      if (f._name.equals(name)) return f;
    }
    return null;
  }
}
