/*
 * Collects the components, block sets and menus loaded for one UILayout, along with an optional
 * content security policy. Components and block sets are stored by id, so adding one whose id is
 * already present replaces the earlier one. Menus keep insertion order and may repeat a name.
 * clear empties all three collections but keeps the layout and the policy.
 */
package com.obvavik.layout.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class UIModel {

  private final UILayout _layout;

  /**
   * List of components (key is the ID of the component)
   */
  private final Map<String, UIComponent> _components;

  private UIContentSecurityPolicy csp = null;

  /**
   * List of menus.
   */
  private final List<UIMenu> _menus;

  /**
   * List of blocksets.
   */
  private final Map<String,UIBlockSet> _sets = new Hashtable<>();

  public UIModel(UILayout layout) {
    this._layout = layout;
    this._components = new Hashtable<>();
    this._menus = new ArrayList<>();
  }

  public UILayout getLayout() {
    return this._layout;
  }

  public UIContentSecurityPolicy getContentSecurityPolicy() {
    return this.csp;
  }

  public void setContentSecurityPolicy(UIContentSecurityPolicy csp) {
    this.csp = csp;
  }

  public boolean hasComponent(String id) {
    return this._components.containsKey(id);
  }

  public UIComponent getComponent(String id) {
    return this._components.get(id);
  }

  public Set<String> getComponentIDs() {
    return Collections.unmodifiableSet(this._components.keySet());
  }

  public UIBlockSet getBlockSet(String id) {
    return this._sets.get(id);
  }

  public Set<String> getBlockSetIDs() {
    return Collections.unmodifiableSet(this._sets.keySet());
  }

  public boolean hasNavigation() {
    // This returns true when at least one menu was added, even if every menu is empty.
    return !this._menus.isEmpty();
  }

  public boolean hasMenus() {
    return !this._menus.isEmpty();
  }

  // Menus
  // ------------------------------------------------------------------------------------------

  public UIMenu menu(String name) {
    for (UIMenu menu : this._menus) {
      // The first menu with this name that has links wins, and an empty menu of that name is
      // passed over. A null name throws NullPointerException.
      if (name.equals(menu.name()) && !menu.isEmpty()) return menu;
    }
    return null;
  }

  public List<String> getTopMenus() {
    List<String> names = new ArrayList<>();
    for (UIMenu menu : this._menus) {
      names.add(menu.name());
    }
    return names;
  }

  public List<UIMenu> getMenu() {
    return Collections.unmodifiableList(this._menus);
  }

  public void clear() {
    this._components.clear();
    this._menus.clear();
    this._sets.clear();
  }

  protected void add(UIMenu menu) {
    this._menus.add(menu);
  }

  protected void add(UIComponent component) {
    // Hashtable rejects null keys, so a component whose id is null makes this throw
    // NullPointerException.
    this._components.put(component.getId(), component);
  }

  protected void add(UIBlockSet set) {
    this._sets.put(set.id(), set);
  }
}
