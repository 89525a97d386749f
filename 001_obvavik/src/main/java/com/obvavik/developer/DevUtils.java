package com.obvavik.developer;

import com.obvavik.publish.resources.Resource;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Utility methods for the developer tools.
 *
 */
public final class DevUtils {

  /**
   * Utility class.
   */
  private DevUtils() {
  }

  /**
   * Saves the specified content to the file of the resource (UTF-8), creating its folder if needed.
   *
   * @param resource The resource to save.
   * @param content  The new content of the resource.
   *
   * @throws IOException If the file could not be written.
   */
  public static void save(Resource resource, String content) throws IOException {
    File file = resource.getFile();
    File dir = file.getParentFile();
    if (dir != null && !dir.exists()) {
      Files.createDirectories(dir.toPath());
    }
    Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
  }

}
