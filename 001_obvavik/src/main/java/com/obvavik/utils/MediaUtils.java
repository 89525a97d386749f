/*
 * Maps a file's lowercased extension to a media type through the "mime" settings, falling back to
 * the octet-stream type, and tests whether a media type is text.
 */
package com.obvavik.utils;

import com.obvavik.common.properties.Settings;

import java.io.File;

/**
 * A utility class to help work with media types.
 *
 */
public final class MediaUtils {

  private MediaUtils() {
  }

  public static String getMediaType(final File file) {
    if (file == null) return null;
    final int dot = file.getName().lastIndexOf('.');
    if (dot < 0) return null;
    // Only the text after the last dot is looked up, so "a.tar.GZ" uses "gz".
    return getMediaType(file.getName().substring(dot + 1).toLowerCase());
  }

  public static String getMediaType(final String extension) {
    return Settings.get("mime", extension, getUnknownMediaType());
  }

  public static String getUnknownMediaType() {
    return "application/octet-stream";
  }

  public static boolean isText(final String media) {
    if (media == null) return false;
    // Prefix and suffix matches, so "application/xml" counts as text.
    if (media.startsWith("text") || media.endsWith("xml")
        || media.endsWith("javascript") || media.endsWith("json")) return true;
    else return false;
  }

}
