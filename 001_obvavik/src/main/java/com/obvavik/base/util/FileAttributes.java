package com.obvavik.base.util;

import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The attributes of files found by {@link FileInspection}, kept per file until the file changes or
 * they are cleared (when the PSML metadata that describes the file changes).
 */
public final class FileAttributes {

  /** The attributes and the time of the file they were read at, by absolute path. */
  private static final Map<String, Cached> CACHE = new ConcurrentHashMap<>();

  private FileAttributes() {
  }

  /**
   * @param file     The file
   * @param metadata Its PSML metadata file (may be <code>null</code>)
   * @return the attributes of the file, read again if it changed since they were cached.
   */
  public static Map<String, String> get(File file, File metadata) {
    String key = file.getAbsolutePath();
    Cached cached = CACHE.get(key);
    if (cached != null && cached.modified == file.lastModified()) return cached.attributes;
    Map<String, String> attributes = Collections.unmodifiableMap(FileInspection.inspect(file, metadata));
    if (file.exists()) CACHE.put(key, new Cached(file.lastModified(), attributes));
    return attributes;
  }

  /**
   * Forgets the cached attributes of a file.
   *
   * @param file The file
   */
  public static void clear(File file) {
    CACHE.remove(file.getAbsolutePath());
  }

  /** Attributes read at a time of the file. */
  private static final class Cached {
    final long modified;
    final Map<String, String> attributes;

    Cached(long modified, Map<String, String> attributes) {
      this.modified = modified;
      this.attributes = attributes;
    }
  }

}
