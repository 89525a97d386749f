package com.obvavik.layout.core;

import com.obvavik.common.util.TokenValues;

public interface UIItem {

  /**
   * @param scope The scope
   *
   * @return <code>true</code> if it should be added to the navigation;
   *         <code>false</code> otherwise.
   */
  boolean useIn(UIScope scope);

  /**
   * @return <code>true</code> if this item is group-specific;
   *         <code>false</code> otherwise.
   */
  boolean isGroupSpecific();

  /**
   * Name of the permission this item needs, or null.
   */
  String permission();

  /**
   * Checks the permission returned by permission() against the given environment.
   */
  boolean hasPermission(TokenValues env);
}
