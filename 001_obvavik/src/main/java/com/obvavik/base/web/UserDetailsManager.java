package com.obvavik.base.web;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the user details of members by member ID, shared by all sessions.
 */
public final class UserDetailsManager {

  /** The user details by member ID. */
  private static final Map<Long, UserDetails> CACHE = new ConcurrentHashMap<>();

  /**
   * @param memberId The member ID
   * @return the cached user details or <code>null</code>.
   */
  public UserDetails get(Long memberId) {
    return memberId != null ? CACHE.get(memberId) : null;
  }

  /**
   * @param details The user details to cache
   */
  public void put(UserDetails details) {
    if (details.getMemberId() != null) CACHE.put(details.getMemberId(), details);
  }

  /**
   * Forgets the user details of a member, so that they are loaded again; used after the member or
   * its memberships change.
   *
   * @param memberId The member ID
   */
  public void remove(Long memberId) {
    if (memberId != null) CACHE.remove(memberId);
  }

}
