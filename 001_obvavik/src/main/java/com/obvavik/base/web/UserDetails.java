package com.obvavik.base.web;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A snapshot of the logged in member kept in the HTTP session: ID, username, and the flags of the
 * member and of each of its group memberships.
 */
public final class UserDetails implements Serializable {

  private static final long serialVersionUID = 2384761029384756102L;

  /** The session attribute holding the user details. */
  public static final String SESSION_ATTRIBUTE = "com.obvavik.web.userdetails";

  /** The member ID. */
  private final Long _memberId;

  /** The username. */
  private final String _username;

  /** The flags. */
  private final Flags _flags;

  /**
   * @param memberId    The member ID
   * @param username    The username
   * @param memberFlags The flags of the member (may be <code>null</code>)
   * @param groupFlags  The flags of each membership by group name
   */
  public UserDetails(Long memberId, String username, String memberFlags, Map<String, String> groupFlags) {
    this._memberId = memberId;
    this._username = username;
    this._flags = new Flags(memberFlags, groupFlags);
  }

  /** @return the member ID. */
  public Long getMemberId() {
    return this._memberId;
  }

  /** @return the username. */
  public String getUsername() {
    return this._username;
  }

  /** @return the flags of the member and its memberships. */
  public Flags flags() {
    return this._flags;
  }

  /**
   * The flags of a member and of each of its memberships.
   */
  public static final class Flags implements Serializable {

    private static final long serialVersionUID = -1093845721093847561L;

    /** The member flags. */
    private final String _member;

    /** The membership flags by group name. */
    private final Map<String, String> _groups;

    Flags(String member, Map<String, String> groups) {
      this._member = member != null ? member : "";
      this._groups = Collections.unmodifiableMap(new LinkedHashMap<>(groups));
    }

    /** @return the flags of the member (never <code>null</code>). */
    public String member() {
      return this._member;
    }

    /** @return the membership flags by group name, for every group the member belongs to. */
    public Map<String, String> groups() {
      return this._groups;
    }

  }

}
