// Stand-in for the search-index library "flint" (org.obvavik.flint), which cannot be had: own code on Lucene 5.5.5.
package org.obvavik.flint;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.obvavik.flint.api.Index;

/**
 * Keeps at most a given number of indexes open, closing the least recently used ones.
 */
public final class OpenIndexManager {

  /** Default maximum number of open indexes. */
  public static final int DEFAULT_MAX_OPEN = 100;

  private static int maxOpen = DEFAULT_MAX_OPEN;

  /** The index IO by index folder, least recently used first. */
  private static final Map<String, IndexIO> OPEN = new LinkedHashMap<>(16, 0.75f, true);

  private OpenIndexManager() {
  }

  /**
   * @param max the maximum number of indexes open at once (at least 1)
   */
  public static synchronized void setMaxOpenedIndexes(int max) {
    maxOpen = Math.max(1, max);
  }

  /**
   * @param index an index
   * @return its IO, the least recently used open ones beyond the maximum being closed
   */
  static IndexIO get(Index index) {
    List<IndexIO> closing = new ArrayList<>();
    IndexIO io;
    synchronized (OpenIndexManager.class) {
      io = OPEN.computeIfAbsent(key(index), k -> new IndexIO(index));
      List<IndexIO> recent = new ArrayList<>(OPEN.values());
      int open = 1;
      for (int i = recent.size() - 2; i >= 0; i--) {
        if (!recent.get(i).isOpen()) continue;
        if (open < maxOpen) open++;
        else closing.add(recent.get(i));
      }
    }
    for (IndexIO c : closing) {
      c.close();
    }
    return io;
  }

  /**
   * @param index the index to close
   */
  static void close(Index index) {
    IndexIO io;
    synchronized (OpenIndexManager.class) {
      io = OPEN.remove(key(index));
    }
    if (io != null) io.close();
  }

  /**
   * Closes every index.
   */
  static void closeAll() {
    List<IndexIO> all;
    synchronized (OpenIndexManager.class) {
      all = new ArrayList<>(OPEN.values());
      OPEN.clear();
    }
    for (IndexIO io : all) {
      io.close();
    }
  }

  private static String key(Index index) {
    return index.getDirectory().getAbsolutePath();
  }
}
