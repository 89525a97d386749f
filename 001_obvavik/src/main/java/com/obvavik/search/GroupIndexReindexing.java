package com.obvavik.search;

import com.obvavik.flint.IndexMaster;

/**
 * Tells whether the index of a group is being rebuilt: a batch of index jobs for that group is queued
 * or running.
 */
public final class GroupIndexReindexing {

  private GroupIndexReindexing() {
  }

  /**
   * @param groupId the ID of a group
   * @return <code>true</code> while index jobs of a batch are queued or running for the group's index
   */
  public static boolean isReindexing(Long groupId) {
    return IndexMaster.getInstance().isBatchIndexing(groupId);
  }

}
