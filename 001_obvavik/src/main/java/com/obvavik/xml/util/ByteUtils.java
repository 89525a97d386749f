package com.obvavik.xml.util;

/**
 * Utility to handle Bytes.
 */
public class ByteUtils {

  /**
   * The Kilobyte byte value: 1024.
   */
  private static final long KILOBYTE = 1024L;

  /**
   * The Megabyte byte value: 1024 * 1024
   */
  private static final long MEGABYTE = 1024L * 1024L;

  /**
   * Converts a bytes's value into Megabyte.
   * @param bytes The bytes value.
   * @return The corresponding megabytes.
   */
  public static long bytesToMegabytes(long bytes) {
    // Integer division truncates, so 1,572,864 bytes gives 1 and anything under 1,048,576 gives 0.
    return bytes / MEGABYTE;
  }

  /**
   * Converts a bytes's value into Kilobyte.
   * @param bytes The bytes value.
   * @return The corresponding kilobytes.
   */
  public static long bytesToKilobytes(long bytes) {
    // Truncates too: 1,535 bytes gives 1.
    return bytes / KILOBYTE;
  }

}
