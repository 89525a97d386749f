package com.obvavik.base.oauth.model;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the OAuth access tokens issued by this server in memory until they expire; they are dropped when
 * the web app stops.
 */
public final class AccessTokenManager {

  private static final AccessTokenManager SINGLETON = new AccessTokenManager();

  /** The access tokens issued, by value, with the time each expires (epoch ms). */
  private final Map<String, Long> _issued = new ConcurrentHashMap<>();

  private AccessTokenManager() {
  }

  /**
   * @return the single instance.
   */
  public static AccessTokenManager singleton() {
    return SINGLETON;
  }

  /**
   * Drops every access tokens kept.
   */
  public void destroy() {
    this._issued.clear();
  }

}
