package com.obvavik.base.security;

import com.obvavik.common.properties.GlobalSettings;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Locks logins and password resets for a while after too many failed attempts.
 *
 * <p>Failures are counted per username or email (case does not matter). A name that reaches the
 * maximum number of failures within the lockout window is locked until the window has passed since
 * its last failure. The thresholds come from the global settings <code>maxBadLogins</code> (5),
 * <code>maxBadResetPasswords</code> (3) and <code>lockoutMinutes</code> (15), read again by
 * {@link #retrieveSettings()}.
 */
public final class AccountLockout {

  /** The failed logins by name. */
  private static final Map<String, Failures> LOGINS = new ConcurrentHashMap<>();

  /** The failed password resets by name. */
  private static final Map<String, Failures> RESETS = new ConcurrentHashMap<>();

  /** Failed logins allowed before the lock. */
  private static volatile int maxBadLogins = 5;

  /** Failed password resets allowed before the lock. */
  private static volatile int maxBadResets = 3;

  /** How long a lock lasts, in milliseconds. */
  private static volatile long lockoutMillis = 15 * 60 * 1000L;

  private AccountLockout() {
  }

  /**
   * Reads the thresholds from the global settings again.
   */
  public static void retrieveSettings() {
    maxBadLogins = Math.max(1, GlobalSettings.get("maxBadLogins", 5));
    maxBadResets = Math.max(1, GlobalSettings.get("maxBadResetPasswords", 3));
    lockoutMillis = Math.max(0, GlobalSettings.get("lockoutMinutes", 15)) * 60 * 1000L;
  }

  /**
   * @param username The username or email
   * @return <code>true</code> if logins under this name are locked.
   */
  public static boolean isLoginLocked(String username) {
    return isLocked(LOGINS, username, maxBadLogins);
  }

  /**
   * Counts a failed login.
   *
   * @param username The username or email
   */
  public static void badLogin(String username) {
    bad(LOGINS, username);
  }

  /**
   * Forgets the failed logins of a name after a successful login.
   *
   * @param username The username or email
   */
  public static void clearLogin(String username) {
    if (username != null) LOGINS.remove(username.toLowerCase());
  }

  /**
   * @param username The username or email
   * @return <code>true</code> if password resets under this name are locked.
   */
  public static boolean isResetPasswordLocked(String username) {
    return isLocked(RESETS, username, maxBadResets);
  }

  /**
   * Counts a failed password reset (a wrong key).
   *
   * @param username The username or email
   */
  public static void badResetPassword(String username) {
    bad(RESETS, username);
  }

  /**
   * Locks password resets under this name now.
   *
   * @param username The username or email
   */
  public static void lockResetPassword(String username) {
    if (username == null || username.isEmpty()) return;
    Failures f = RESETS.computeIfAbsent(username.toLowerCase(), k -> new Failures());
    synchronized (f) {
      f.count = Math.max(f.count, maxBadResets);
      f.last = System.currentTimeMillis();
    }
  }

  private static void bad(Map<String, Failures> failures, String username) {
    if (username == null || username.isEmpty()) return;
    Failures f = failures.computeIfAbsent(username.toLowerCase(), k -> new Failures());
    long now = System.currentTimeMillis();
    synchronized (f) {
      if (now - f.last > lockoutMillis) f.count = 0;
      f.count++;
      f.last = now;
    }
  }

  private static boolean isLocked(Map<String, Failures> failures, String username, int max) {
    if (username == null || username.isEmpty()) return false;
    Failures f = failures.get(username.toLowerCase());
    if (f == null) return false;
    synchronized (f) {
      return f.count >= max && System.currentTimeMillis() - f.last <= lockoutMillis;
    }
  }

  /** The failures of one name: how many, and when the last one was. */
  private static final class Failures {
    int count;
    long last;
  }

}
