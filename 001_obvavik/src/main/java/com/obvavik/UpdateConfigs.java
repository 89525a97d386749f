package com.obvavik;

import com.obvavik.common.properties.Settings;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Moves the files of an older installation into the folders this version uses, when the web app is
 * updated: logs, indexes and caches go under <code>WEB-INF/state</code>.
 */
public final class UpdateConfigs {

  private static final Logger LOGGER = LoggerFactory.getLogger(UpdateConfigs.class);

  private UpdateConfigs() {
  }

  /**
   * Moves the logs from <code>WEB-INF/logs</code> to <code>WEB-INF/state/logs</code>.
   *
   * @throws IOException if a file cannot be moved
   */
  public static void moveLogFiles() throws IOException {
    move("WEB-INF/logs", "WEB-INF/state/logs");
  }

  /**
   * Converts the editor configurations of older versions. Their older form was never installed with
   * this build, so there is nothing to convert: the step is only logged.
   */
  public static void convertAllEditorConfigs() {
    LOGGER.info("Editor configurations are current: nothing to convert");
  }

  /**
   * Moves the indexes from <code>WEB-INF/index</code> and the caches from <code>WEB-INF/cache</code>
   * to <code>WEB-INF/state/index</code> and <code>WEB-INF/state/cache</code>.
   *
   * @throws IOException if a file cannot be moved
   */
  public static void moveConfigAndStateFiles() throws IOException {
    move("WEB-INF/index", "WEB-INF/state/index");
    move("WEB-INF/cache", "WEB-INF/state/cache");
  }

  /**
   * Moves the content of one folder of the web app into another, keeping files already there.
   */
  private static void move(String from, String to) throws IOException {
    File source = new File(Settings.getContextPath(), from);
    if (!source.isDirectory()) return;
    File target = new File(Settings.getContextPath(), to);
    moveContent(source, target);
    LOGGER.info("Moved {} to {}", from, to);
  }

  private static void moveContent(File source, File target) throws IOException {
    if (!target.isDirectory() && !target.mkdirs()) throw new IOException("Unable to create " + target);
    File[] files = source.listFiles();
    for (int i = 0; files != null && i < files.length; i++) {
      File dest = new File(target, files[i].getName());
      if (files[i].isDirectory()) {
        moveContent(files[i], dest);
      } else if (!dest.exists()) {
        Files.move(files[i].toPath(), dest.toPath(), StandardCopyOption.ATOMIC_MOVE);
      }
    }
    File[] left = source.listFiles();
    if (left != null && left.length == 0 && !source.delete()) LOGGER.warn("Unable to remove {}", source);
  }

}
