package com.obvavik.db.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.obvavik.db.model.Group;

/**
 * Helpers for groups.
 */
public final class Groups {

  private Groups() {
  }

  /**
   * @param groups the groups
   * @return their names, in the same order.
   */
  public static Collection<String> getGroupNames(Collection<Group> groups) {
    List<String> names = new ArrayList<>();
    if (groups != null) {
      for (Group g : groups) names.add(g.getName());
    }
    return names;
  }
}
