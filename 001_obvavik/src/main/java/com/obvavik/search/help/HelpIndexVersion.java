package com.obvavik.search.help;

import com.obvavik.common.properties.Settings;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.format.DateTimeParseException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The version of the help index: the time it was built, recorded in
 * <code>WEB-INF/state/index/help/version</code> (an ISO-8601 instant).
 */
public final class HelpIndexVersion {

  private static final Logger LOGGER = LoggerFactory.getLogger(HelpIndexVersion.class);

  private HelpIndexVersion() {
  }

  /**
   * @return the time the help index was built, or <code>null</code> if none is recorded.
   */
  public static Instant getHelpIndexVersion() {
    File version = new File(Settings.getContextPath(), "WEB-INF/state/index/help/version");
    if (!version.isFile()) return null;
    try {
      return Instant.parse(new String(Files.readAllBytes(version.toPath()), StandardCharsets.UTF_8).trim());
    } catch (IOException | DateTimeParseException ex) {
      LOGGER.warn("Unable to read the help index version {}: {}", version, ex.getMessage());
      return null;
    }
  }

}
