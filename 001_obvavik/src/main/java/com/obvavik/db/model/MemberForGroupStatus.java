package com.obvavik.db.model;

/**
 * The state of a membership, as its editor flags tell it: 'd' deleted, 'n' invited.
 */
public enum MemberForGroupStatus {

  /** A registered member. */
  normal,

  /** Invited, not yet accepted. */
  invited,

  /** Removed from the group. */
  deleted
}
