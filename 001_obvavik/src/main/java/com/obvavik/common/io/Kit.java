package com.obvavik.common.io;

import java.util.Objects;
import java.util.regex.Pattern;

/**
 * A kit: the templates, layouts and web files of an owner (the name of the kit folder), seen from
 * a perspective ("standard" unless a view is named).
 *
 * <p>The default kit is named "default"; its template folder is <code>/WEB-INF/template/default</code>
 * and its web folder <code>/weborganic</code>.
 */
public final class Kit {

  /** The name of the default kit. */
  private static final String DEFAULT_NAME = "default";

  /** The standard perspective. */
  private static final String STANDARD = "standard";

  /** Valid names of kit folders. */
  private static final Pattern VALID_ID = Pattern.compile("[A-Za-z0-9_\\-]+(\\.[A-Za-z0-9_\\-]+)?");

  /** The default kit. */
  public static final Kit DEFAULT = new Kit(DEFAULT_NAME);

  private final String _owner;

  private final String _perspective;

  /**
   * A kit in the standard perspective.
   *
   * @param template the name of the kit folder
   */
  public Kit(String template) {
    this(template, STANDARD);
  }

  /**
   * @param owner       the name of the kit folder
   * @param perspective the perspective, "standard" if <code>null</code> or empty
   */
  public Kit(String owner, String perspective) {
    this._owner = Objects.requireNonNull(owner, "owner");
    this._perspective = perspective == null || perspective.isEmpty() ? STANDARD : perspective;
  }

  /**
   * @return the name of the kit folder.
   */
  public String template() {
    return this._owner;
  }

  /**
   * @return the owner of the kit: the name of its folder.
   */
  public String owner() {
    return this._owner;
  }

  /**
   * @return the perspective of the kit.
   */
  public String perspective() {
    return this._perspective;
  }

  /**
   * @return <code>true</code> for the standard perspective.
   */
  public boolean isStandard() {
    return STANDARD.equals(this._perspective);
  }

  /**
   * @return <code>true</code> for the default kit.
   */
  public boolean isDefault() {
    return isDefault(this._owner);
  }

  /**
   * @return the ID of the kit: its owner, followed by "." and its perspective unless standard.
   */
  public String id() {
    return id(this._owner, this._perspective);
  }

  /**
   * @param name the name of a kit, <code>null</code> meaning none
   * @return <code>true</code> if it is the default kit or none.
   */
  public static boolean isDefault(String name) {
    return name == null || DEFAULT_NAME.equals(name);
  }

  /**
   * @param name the name of a kit folder
   * @return <code>true</code> if it can be the folder of a kit.
   */
  public static boolean isValidID(String name) {
    return name != null && VALID_ID.matcher(name).matches();
  }

  /**
   * @param name the owner of the kit
   * @param view the perspective, standard if <code>null</code>
   * @return the ID of that kit.
   */
  public static String id(String name, String view) {
    return view == null || view.isEmpty() || STANDARD.equals(view) ? name : name + '.' + view;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof Kit)) return false;
    Kit k = (Kit) o;
    return this._owner.equals(k._owner) && this._perspective.equals(k._perspective);
  }

  @Override
  public int hashCode() {
    return this._owner.hashCode() * 31 + this._perspective.hashCode();
  }

  @Override
  public String toString() {
    return "kit:" + id();
  }
}
