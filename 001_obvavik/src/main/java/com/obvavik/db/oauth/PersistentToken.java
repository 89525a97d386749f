package com.obvavik.db.oauth;

import java.util.Date;

/**
 * An OAuth token kept in the database until it expires.
 */
public class PersistentToken {

  /** The identifier, set when stored. */
  private Long id;

  /** The token. */
  private String token;

  /** When it expires. */
  private Date expires;
}
