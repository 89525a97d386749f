package com.obvavik.base.changes;

import java.util.Set;

/**
 * Told by the {@link ChangesManager} when documents or comments of groups have changed.
 */
public interface ChangesListener {

  /**
   * Called once a batch of changes is complete (or at once for a change made outside a batch).
   *
   * @param groupIds the IDs of the groups whose documents or comments changed
   */
  void changed(Set<Long> groupIds);

}
