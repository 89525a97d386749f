/*
 * Adds a name, a title and an optional role to the scope and permission rules of UIItemBase, for
 * use by menus and links. NavItemBuilder derives whichever of name or title is missing from the
 * other.
 */
package com.obvavik.layout.core;

import com.obvavik.common.util.TokenResolver;
import com.obvavik.common.util.TokenValues;

public abstract class UINavigationItem extends UIItemBase implements UIItem {

  /** The name of this menu (immutable) */
  private final String _name;

  private final String _title;

  private final String _role;

  public UINavigationItem(NavItemBuilder builder) {
    super(builder);
    this._name = builder._name;
    this._title = builder.title;
    this._role = builder.role;
  }

  public final String name() {
    return this._name;
  }

  public final String title() {
    return this._title;
  }

  public final String role() {
    return this._role;
  }

  public final String title(TokenValues pool) {
    String value = TokenResolver.resolve(pool, this._title);
    // When token resolution gives null, the raw title is returned instead.
    return value != null ? value : this._title;
  }

  protected static abstract class NavItemBuilder extends UIItemBase.ItemBuilder {

    private final String _name;
    private String title;
    private String role;

    public NavItemBuilder(String name, String title) throws IllegalArgumentException {
      if (name == null && title == null) throw new IllegalArgumentException("One of name or title must be specified.");
      // Without a name, the name comes from the title lowercased, with each run of non-word
      // characters replaced by a hyphen: Help & Support becomes help-support.
      this._name = name != null ? name : title.toLowerCase().replaceAll("\\W+", "-");
      this.title = title != null ? title : name;
      this.role = null;
    }

    public final NavItemBuilder title(String title) throws IllegalArgumentException {
      // Unlike the constructor, which derives a missing title from the name, this setter rejects a
      // null title.
      if (title == null) throw new IllegalArgumentException("The UI Menu must be have a title.");
      this.title = title;
      return this;
    }

    public final NavItemBuilder role(String role) {
      this.role = role;
      return this;
    }

  }

}
