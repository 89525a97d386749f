package com.obvavik.layout.env;

import com.obvavik.db.model.Member;

/**
 * Instance of member in template system.
 */
public final class VarMember extends VarInstance {

  /**
   * Creates a member instance.
   */
  public VarMember(Member member, boolean isadmin, Long personalgroupid) {
    super();
    // The member ID must not be null, because longValue() is called on it directly and the
    // exception is not caught here.
    put("id", Long.toString(member.getId().longValue()));
    put("username", member.getUsername());
    put("firstname", member.getFirstName());
    put("surname", member.getSurname());
    put("submitpref", member.getSubmitPref());
    put("bouncereceived", String.valueOf(member.getBounceReceived()));
    put("isadmin", Boolean.valueOf(isadmin));
    // When there is no personal group the key is left out entirely, rather than stored with the
    // text "null".
    if (personalgroupid != null) {
      put("personalgroupid", String.valueOf(personalgroupid));
    }
  }

  /** @return a representation of this VarInstance as a string */
  @Override
  public String toString() {
    return "[Member:" + get("id") + "]";
  }

}
