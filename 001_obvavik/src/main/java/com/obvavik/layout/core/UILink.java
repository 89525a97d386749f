/*
 * Describes a navigation link to a page. The Builder records the target page id, the default and
 * optional flags, and any extra page ids, and the private constructor fixes them. matches reports
 * whether a page id is the target or one of the extra ids.
 */
package com.obvavik.layout.core;

import com.obvavik.common.util.GenericBuilder;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class UILink extends UINavigationItem implements UIItem {

  private final String _idref;

  private final boolean _default;

  private final boolean _optional;

  private final Set<String> _matches;

  private UILink(Builder builder) {
    super(builder);
    this._idref = builder.idref;
    this._default = builder.isDefault;
    this._optional = builder.optional;
    Set<String> m = builder.also;
    // No extra ids gives the shared empty set, and a single id gives a singleton set; otherwise an
    // unmodifiable view of the builder's set is kept.
    if (m == null) {
      m = Collections.emptySet();
    } else if (m.size() == 1) {
      m = Collections.singleton(m.iterator().next());
    } else {
      m = Collections.unmodifiableSet(builder.also);
    }
    this._matches = m;
  }

  public String getPageIdRef() {
    return this._idref;
  }

  public boolean isOptional() {
    return this._optional;
  }

  public boolean isDefault() {
    return this._default;
  }

  public boolean matches(String id) {
    // An idref must have been set before this is called, because equals is invoked on it.
    return this._idref.equals(id) || this._matches.contains(id);
  }

  protected static final class Builder extends UINavigationItem.NavItemBuilder implements GenericBuilder<UILink> {

    private String idref;
    private boolean isDefault = false;
    private boolean optional = false;
    private Set<String> also;

    Builder(String name, String title) throws IllegalArgumentException {
      super(name, title);
    }

    public void idRef(String pageId) {
      this.idref = pageId;
    }

    public void isDefault(boolean yes) {
      this.isDefault = yes;
    }

    public void isOptional(boolean yes) {
      this.optional = yes;
    }

    public Builder also(String[] also) {
      // A null or empty array leaves in place any ids set by an earlier call, while a non-empty
      // array replaces them.
      if (also != null && also.length > 0) {
        Set<String> matches = new HashSet<>();
        for (String ref : also) {
          matches.add(ref);
        }
        this.also = matches;
      }
      return this;
    }

    @Override
    public UILink build() {
      return new UILink(this);
    }

  }
}
