package com.obvavik.base.state;

import com.obvavik.db.model.Group;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the state of each group that changes often, here the time its comments were last modified.
 */
public final class GroupStateManager {

  private static final GroupStateManager SINGLETON = new GroupStateManager();

  /** The time the comments of each group were last modified, by group ID. */
  private final Map<Long, Date> _commentsModified = new ConcurrentHashMap<>();

  private GroupStateManager() {
  }

  /**
   * @return the single instance.
   */
  public static GroupStateManager singleton() {
    return SINGLETON;
  }

  /**
   * Records that the comments of the group were modified, unless a later time is known already.
   *
   * @param group    the group
   * @param modified when its comments were modified
   */
  public void setCommentsModified(Group group, Date modified) {
    if (group == null || group.getId() == null || modified == null) return;
    this._commentsModified.merge(group.getId(), modified, (a, b) -> a.after(b) ? a : b);
  }

}
