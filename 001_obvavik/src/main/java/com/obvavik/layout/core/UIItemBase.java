/*
 * Supplies the shared scope and permission rules for navigation items. A subclass builder fills an
 * ItemBuilder with scopes and a permission name, and the constructor copies them into the fields
 * that useIn, hasPermission and isGroupSpecific read.
 */
package com.obvavik.layout.core;

import com.obvavik.common.util.TokenValues;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

abstract class UIItemBase implements UIItem {

  /** The scope this item is for */
  private final Set<UIScope> _scopes;

  private final String _permission;

  protected UIItemBase(ItemBuilder builder) {
    this._scopes     = Collections.unmodifiableSet(builder._scopes);
    this._permission = builder.permission;
  }

  @Override
  public final boolean useIn(UIScope scope) {
    // An item with no scopes is used in every scope.
    if (this._scopes.isEmpty()) return true;
    return this._scopes.contains(scope);
  }

  @Override
  public String permission() {
    return this._permission;
  }

  @Override
  public boolean hasPermission(TokenValues env) {
    if (this._permission == null) return true;
    // A permission named admin is granted only when env holds the property permissions.admin with
    // the exact value true; a missing property or any other value denies it.
    if       ("true".equals(env.getProperty("permissions."+this._permission))) return true;
    return false;
  }

  @Override
  public final boolean isGroupSpecific() {
    // This is true only when scopes were set and SERVER is not among them, because an empty set
    // makes useIn accept SERVER.
    return !useIn(UIScope.SERVER);
  }

  public Set<UIScope> scopes() {
    return this._scopes;
  }

  protected static abstract class ItemBuilder {

    private final EnumSet<UIScope> _scopes = EnumSet.noneOf(UIScope.class);
    private String permission = null;

    public final void scope(String scope) {
      // Any scopes set before are replaced rather than added to.
      this._scopes.clear();
      this._scopes.addAll(UIScope.toScopeSet(scope));
    }

    public final void addScope(UIScope scope) {
      if (!this._scopes.contains(scope)) {
        this._scopes.add(scope);
      }
    }

    public void permission(String permission) {
      this.permission = permission;
    }
  }

}
