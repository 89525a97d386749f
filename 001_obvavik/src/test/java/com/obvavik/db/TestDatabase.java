package com.obvavik.db;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Properties;

/**
 * Points the database layer at an empty H2 (MySQL mode) file database in a temporary folder, for
 * tests outside this package.
 */
public final class TestDatabase {

  private TestDatabase() {
  }

  /**
   * @throws IOException If the temporary folder cannot be made
   */
  public static void useTemporary() throws IOException {
    File dir = Files.createTempDirectory("ps-db").toFile();
    dir.deleteOnExit();
    Properties p = new Properties();
    p.setProperty("javax.jdo.option.ConnectionURL", "jdbc:h2:file:" + dir.getAbsolutePath() + "/ps;MODE=MySQL");
    p.setProperty("javax.jdo.option.ConnectionDriverName", "org.h2.Driver");
    p.setProperty("javax.jdo.option.ConnectionUserName", "sa");
    p.setProperty("javax.jdo.option.ConnectionPassword", "");
    p.setProperty("DatabaseType", "MySQL");
    Database.configure(p);
  }

}
