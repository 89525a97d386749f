/*
 * Stores URIs and their files in a temporary database and web app, then runs the move thread
 * through the process manager, as the actions do, and checks both the stored path and the files on
 * disk. A file moved into a folder URI or a group folder gets the new name but keeps its
 * extension; a moved folder takes the URIs under it along; a destination that does not exist makes
 * the thread fail and leaves everything in place. All tests share one host, group and web app
 * folder, so each uses its own file names to avoid clashes.
 */
package com.obvavik.uri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obvavik.TestWebapp;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.thread.ProcessStage;
import com.obvavik.common.properties.SettingsTest;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.TestDatabase;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.URI;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Moving a document into a folder (nothing in the build starts the thread yet, so the test starts it).
 */
public class MoveURIThreadTest {

  @ClassRule
  public static final TemporaryFolder TMP = new TemporaryFolder();

  /**
   * The web app folder is set once in setUp and used by every test to check files on disk.
   */
  private static File webapp;

  /**
   * The group every move thread is created for.
   */
  private static Group group;

  @BeforeClass
  public static void setUp() throws Exception {
    // A site prefix of /ps makes a stored path such as /ps/acme/docs/a.psml map to the file
    // ps/acme/docs/a.psml under the web app folder.
    webapp = SettingsTest.webapp(TMP.newFolder("webapp"), "global", "sitePrefix=/ps\n");
    TestDatabase.useTemporary();
    Database db = Database.open();
    try {
      Transaction tr = new Transaction(db);
      tr.begin();
      Host host = Host.create(db);
      host.setName("localhost");
      host = host.insert(db);
      group = Group.create(db);
      group.setName("acme-docs");
      group = group.insert(db);
      tr.commit();
    } finally {
      db.close();
    }
  }

  @AfterClass
  public static void tearDown() {
    TestWebapp.restore();
  }

  /** Stores a URI of the type at the path (and, for a file, writes it). */
  private static Long uri(String path, String type) throws Exception {
    Database db = Database.open();
    try {
      Transaction tr = new Transaction(db);
      tr.begin();
      URI u = URI.create(db);
      u.setHost(DatabaseQuery.getHostByName(db, "localhost"));
      u.setScheme("http");
      u.setPort(8080);
      u.setPath(path);
      u.setType(type);
      u = u.insert(db);
      tr.commit();
      if ("file".equals(type)) {
        File f = new File(webapp, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), "<document/>".getBytes("UTF-8"));
      }
      return u.getId();
    } finally {
      db.close();
    }
  }

  /**
   * Reads the path back from the database, so a test sees what the thread stored, not an object it
   * still holds.
   */
  private static String path(Long id) throws Exception {
    Database db = Database.open();
    try {
      return DatabaseQuery.getURIById(db, id).getPath();
    } finally {
      db.close();
    }
  }

  /** Runs the thread with the process manager, as the actions do, and waits for it. */
  private static void run(MoveURIThread thread) throws InterruptedException {
    ProcessManager.getInstance().start(thread);
    for (int i = 0; i < 200 && !thread.isFinished(); i++) Thread.sleep(50);
  }

  @Test
  public void movesFileAndPathIntoFolder() throws Exception {
    Long doc = uri("/ps/acme/docs/a.psml", "file");
    Long folder = uri("/ps/acme/docs/sub", "folder");
    MoveURIThread thread = MoveURIThread.newInstance(false, "admin", group);
    thread.setDestinationURIID(folder);
    // The new name "b" has no extension; the expected path shows the thread keeps the original
    // .psml.
    thread.addURIToMove(doc, "b");
    run(thread);
    assertFalse(thread.hasError());
    assertEquals("/ps/acme/docs/sub/b.psml", path(doc));
    assertTrue(new File(webapp, "ps/acme/docs/sub/b.psml").exists());
    assertFalse(new File(webapp, "ps/acme/docs/a.psml").exists());
  }

  @Test
  public void movesIntoGroupFolderWithoutItsWildcard() throws Exception {
    Long doc = uri("/ps/acme/docs/d.psml", "file");
    Long folder;
    Database db = Database.open();
    try {
      Transaction tr = new Transaction(db);
      tr.begin();
      GroupURI guri = GroupURI.create(db);
      guri.setHost(DatabaseQuery.getHostByName(db, "localhost"));
      guri.setScheme("http");
      guri.setPort(8080);
      // The destination is a group folder ending in a wildcard; the expected result puts the file
      // straight under /ps/acme/other, with the wildcard left out.
      guri.setPath("/ps/acme/other/*");
      folder = guri.insert(db).getId();
      tr.commit();
    } finally {
      db.close();
    }
    MoveURIThread thread = MoveURIThread.newInstance(false, "admin", group);
    thread.setDestinationGroupURIID(folder);
    thread.addURIToMove(doc, "d2");
    run(thread);
    assertEquals("/ps/acme/other/d2.psml", path(doc));
    assertTrue(new File(webapp, "ps/acme/other/d2.psml").exists());
  }

  @Test
  public void movesTheURIsUnderAFolderWithIt() throws Exception {
    Long folder = uri("/ps/acme/docs/old", "folder");
    Long doc = uri("/ps/acme/docs/old/e.psml", "file");
    Long into = uri("/ps/acme/docs/new", "folder");
    // The uri helper writes only files, so the destination folder is made on disk here; the old
    // folder's directory already exists because its document was written into it.
    new File(webapp, "ps/acme/docs/new").mkdirs();
    MoveURIThread thread = MoveURIThread.newInstance(false, "admin", group);
    thread.setDestinationURIID(into);
    // A null name keeps the folder's own name, as the expected path /ps/acme/docs/new/old shows.
    thread.addURIToMove(folder, null);
    run(thread);
    assertEquals("/ps/acme/docs/new/old", path(folder));
    assertEquals("/ps/acme/docs/new/old/e.psml", path(doc));
    assertTrue(new File(webapp, "ps/acme/docs/new/old/e.psml").exists());
  }

  @Test
  public void refusesFolderThatDoesNotExist() throws Exception {
    Long doc = uri("/ps/acme/docs/c.psml", "file");
    MoveURIThread thread = MoveURIThread.newInstance(false, "admin", group);
    // No stored URI has the ID -1, so the destination cannot be found.
    thread.setDestinationURIID(-1L);
    thread.addURIToMove(doc, null);
    run(thread);
    assertEquals(ProcessStage.Status.FAILED, thread.getCurrentStatus().getStatus());
    assertEquals("/ps/acme/docs/c.psml", path(doc));
    // The failed move must leave both the stored path and the file where they were.
    assertTrue(new File(webapp, "ps/acme/docs/c.psml").exists());
  }

}
