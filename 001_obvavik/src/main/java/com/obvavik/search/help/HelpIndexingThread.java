package com.obvavik.search.help;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Indexes the built-in help documents.
 */
public final class HelpIndexingThread {

  private static final Logger LOGGER = LoggerFactory.getLogger(HelpIndexingThread.class);

  private HelpIndexingThread() {
  }

  /**
   * @param root the folder of the help documents
   * @return the paths of the PSML documents under it, relative to it, '/'-separated and sorted;
   *         empty when the folder cannot be read.
   */
  public static List<String> listPSMLFiles(Path root) {
    try (Stream<Path> files = Files.walk(root)) {
      return files.filter(p -> Files.isRegularFile(p) && p.getFileName().toString().endsWith(".psml"))
          .map(p -> root.relativize(p).toString().replace('\\', '/')).sorted().collect(Collectors.toList());
    } catch (IOException ex) {
      LOGGER.warn("Unable to list the help documents in {}: {}", root, ex.getMessage());
      return List.of();
    }
  }

}
