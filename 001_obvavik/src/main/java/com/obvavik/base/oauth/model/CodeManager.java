package com.obvavik.base.oauth.model;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the OAuth authorisation codes issued by this server in memory until they expire; they are dropped when
 * the web app stops.
 */
public final class CodeManager {

  private static final CodeManager SINGLETON = new CodeManager();

  /** The authorisation codes issued, by value, with the time each expires (epoch ms). */
  private final Map<String, Long> _issued = new ConcurrentHashMap<>();

  private CodeManager() {
  }

  /**
   * @return the single instance.
   */
  public static CodeManager singleton() {
    return SINGLETON;
  }

  /**
   * Drops every authorisation codes kept.
   */
  public void destroy() {
    this._issued.clear();
  }

}
