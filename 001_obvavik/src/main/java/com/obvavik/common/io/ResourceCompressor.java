package com.obvavik.common.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

/**
 * Compresses the content of resources.
 */
public final class ResourceCompressor {

  private ResourceCompressor() {
  }

  /**
   * Gzips the content of a resource in place.
   *
   * @param resource the resource, its content loaded
   * @return <code>true</code> if compressed; <code>false</code> if left as it was.
   */
  public static boolean compress(Resource resource) {
    byte[] content = resource.getContent();
    if (content == null) return false;
    ByteArrayOutputStream out = new ByteArrayOutputStream(content.length / 2 + 32);
    try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
      gzip.write(content);
    } catch (IOException ex) {
      return false;
    }
    resource.setContent(out.toByteArray());
    return true;
  }
}
