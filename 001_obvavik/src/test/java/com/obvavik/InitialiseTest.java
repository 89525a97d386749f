package com.obvavik;

import static org.junit.Assert.assertTrue;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;

import java.io.File;

import org.junit.Test;

/**
 * Initialise as the web app starts it, on an empty data folder (TestServer empties it).
 */
public final class InitialiseTest {

  @Test
  public void startsOnAnEmptyFolderAndTheDatabaseIsReady() throws Exception {
    TestServer.start();
    assertTrue(new File("target/test-webapp/WEB-INF/data").isDirectory());
    assertTrue(new File("target/test-webapp/WEB-INF/state/logs/obvavik.log").isFile());
    // When a step fails, Initialise makes every later open fail (Database.setError).
    Database db = Database.open();
    try {
      DatabaseQuery.getGroupByName(db, "admin");
    } finally {
      db.close();
    }
  }

}
