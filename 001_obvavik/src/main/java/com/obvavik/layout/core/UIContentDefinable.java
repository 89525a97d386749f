package com.obvavik.layout.core;

import java.util.List;

/**
 * A UI component that can be defined as a content definition.
 *
 *
 */
public interface UIContentDefinable {

  /**
   * @return Returns the id of this component.
   */
  String getId();

  /**
   * @return Returns the definitions for this component.
   */
  List<UIContentDefinition> definitions();

  /**
   * @return Returns whether this component is defined.
   */
  boolean isDefined();

}
