package com.obvavik.member;

import com.obvavik.base.generator.ErrorID;

/**
 * The error identifiers of the membership generators.
 */
public enum MemberErrorID implements ErrorID {

  /** No member is logged in. */
  NOT_LOGGED_IN(0x5301, "No member is logged in."),

  /** A member is required. */
  MEMBER_REQUIRED(0x5302, "A member is required."),

  /** The member could not be found. */
  MEMBER_NOT_FOUND(0x5303, "The member could not be found."),

  /** The member ID is invalid. */
  INVALID_MEMBER_ID(0x5304, "The member ID is invalid."),

  /** The membership ID is invalid. */
  INVALID_MEMBERSHIP_ID(0x5305, "The membership ID is invalid."),

  /** The member is not a member of the group. */
  NOT_A_MEMBER(0x5306, "The member is not a member of the group."),

  /** The member is not in the group. */
  MEMBER_NOT_IN_GROUP(0x5307, "The member is not in the group."),

  /** The member is already in the group. */
  MEMBER_ALREADY_IN_GROUP(0x5308, "The member is already in the group."),

  /** The membership was already accepted. */
  MEMBER_ALREADY_ACCEPTED(0x5309, "The membership was already accepted."),

  /** There is no invitation to accept. */
  NO_INVITATION(0x530A, "There is no invitation to accept."),

  /** Cannot accept and deregister at the same time. */
  CONTRADICTORY_DEREGISTRATION(0x530B, "Cannot accept and deregister at the same time."),

  /** A member with this username or email already exists. */
  USER_EXISTS(0x530C, "A member with this username or email already exists."),

  /** The username does not match the email of the member. */
  USERNAME_EMAIL_DO_NOT_MATCH(0x530D, "The username does not match the email of the member."),

  /** The username and the password must differ. */
  INVALID_CREDENTIALS(0x530E, "The username and the password must differ."),

  /** The first name or surname is invalid. */
  INVALID_NAMES(0x530F, "The first name or surname is invalid."),

  /** The email address is invalid. */
  INVALID_EMAIL(0x5310, "The email address is invalid."),

  /** The password is invalid. */
  INVALID_PASSWORD(0x5311, "The password is invalid."),

  /** The role is not recognised. */
  ILLEGAL_ROLE(0x5312, "The role is not recognised."),

  /** Members cannot be added to this group. */
  GROUP_NOT_ALLOWED(0x5313, "Members cannot be added to this group."),

  /** Members cannot be added to a personal group. */
  NOT_IN_PERSONAL_GROUP(0x5314, "Members cannot be added to a personal group."),

  /** The maximum number of members is reached. */
  NO_MORE_MEMBERS(0x5315, "The maximum number of members is reached."),

  /** The member has no email. */
  MEMBER_HAS_NO_EMAIL(0x5316, "The member has no email."),

  /** The member details form of the group cannot be loaded. */
  UNABLE_TO_CONFIGURE_MEMBER_DETAILS(0x5317, "The member details form of the group cannot be loaded."),

  /** The email confirmation could not be sent. */
  UNABLE_TO_SEND_EMAIL_CONFIRM(0x5318, "The email confirmation could not be sent.");

  /** The numeric identifier. */
  private final int _id;

  /** The short description. */
  private final String _message;

  MemberErrorID(int id, String message) {
    this._id = id;
    this._message = message;
  }

  @Override
  public int id() {
    return this._id;
  }

  @Override
  public String message() {
    return this._message;
  }

}
