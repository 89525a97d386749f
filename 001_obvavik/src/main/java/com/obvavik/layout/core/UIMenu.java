/*
 * Holds an immutable named menu of links together with its Behaviour, which is OVERRIDE unless the
 * builder is told otherwise. getDefaultLink picks the link that a menu opens on.
 */
package com.obvavik.layout.core;

import com.obvavik.common.Immutable;
import com.obvavik.common.util.GenericBuilder;
import com.obvavik.common.util.ImmutableList;

import java.util.List;
import java.util.Locale;

@Immutable
public final class UIMenu extends UINavigationItem implements UIItem {

  public enum Behaviour { OVERRIDE, INHERIT }

  private final List<UILink> _links;

  private final Behaviour _behaviour;

  private UIMenu(Builder builder) {
    super(builder);
    this._links = builder._links.build();
    this._behaviour = builder.behaviour;
  }

  /**
   * Returns the first link flagged as default, or else the first link; it returns null only for a
   * menu without links.
   */
  public UILink getDefaultLink() {
    if (this._links.isEmpty()) return null;
    for (UILink link : this._links) {
      if (link.isDefault()) return link;
    }
    return this._links.get(0);
  }

  public boolean isEmpty() {
    return this._links.isEmpty();
  }

  public List<UILink> links() {
    return this._links;
  }

  public Behaviour behaviour() {
    return this._behaviour;
  }

  @Override
  public String toString() {
    return "Menu:" + name();
  }

  static final class Builder extends UINavigationItem.NavItemBuilder implements GenericBuilder<UIMenu> {

    private final ImmutableList.Builder<UILink> _links = new ImmutableList.Builder<>();
    private Behaviour behaviour = Behaviour.OVERRIDE;

    Builder(String name, String title) {
      super(name, title);
    }

    public Builder addLink(UILink link) {
      // Null links are skipped, so the list never holds null.
      if (link != null) {
        this._links.add(link);
      }
      return this;
    }

    public Builder behaviour(String behaviour) {
      if (behaviour == null) return this;
      // Locale.ROOT keeps the upper-casing independent of the default locale, so inherit maps to
      // INHERIT even under a locale that upper-cases i to a dotted capital. A name that matches no
      // constant makes valueOf throw IllegalArgumentException, and a null name keeps the current
      // behaviour.
      this.behaviour = Behaviour.valueOf(behaviour.toUpperCase(Locale.ROOT));
      return this;
    }

    @Override
    public UIMenu build() {
      return new UIMenu(this);
    }

  }

}
