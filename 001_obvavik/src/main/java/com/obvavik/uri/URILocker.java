package com.obvavik.uri;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Locks on files and folders (canonical paths) held by the process threads that move or share them.
 */
public final class URILocker {

  /**
   * The thread ID holding each locked path.
   */
  private static final Map<String, String> LOCKS = new ConcurrentHashMap<>();

  /**
   * Utility class.
   */
  private URILocker() {
  }

  /**
   * @param path The canonical path.
   * @return the ID of the thread that locked the path or one of its parent folders, <code>null</code> if free.
   */
  public static String getLocker(String path) {
    for (Map.Entry<String, String> lock : LOCKS.entrySet()) {
      String locked = lock.getKey();
      if (path.equals(locked) || path.startsWith(locked + "/") || path.startsWith(locked + "\\"))
        return lock.getValue();
    }
    return null;
  }

  /**
   * @param path     The canonical path.
   * @param threadID The ID of the thread taking the lock.
   */
  public static void lock(String path, String threadID) {
    LOCKS.put(path, threadID);
  }

  /**
   * @param path The canonical path to release.
   */
  public static void unlock(String path) {
    LOCKS.remove(path);
  }

}
