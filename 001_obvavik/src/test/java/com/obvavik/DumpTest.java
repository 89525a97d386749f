/*
 * Runs the dump servlet on the test server with settings changed per test. settings() starts the
 * server first, then writes a web app in a temporary folder whose global and template files are
 * the test web app's with adminEnable appended. Its database file points at an H2 file database in
 * MySQL mode, and the dump test reopens the database layer on it. The last test instead edits the
 * loaded settings in memory and builds a new install with a project and a document. It dumps the
 * project to an SQL file and loads that file into a second database made with dbload set.
 */
package com.obvavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.SettingsFile;
import com.obvavik.common.properties.SettingsTest;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The database dump servlet over HTTP: access rule, a dump of the whole database to a file, and a
 * project of a new install dumped and loaded into a new database.
 */
public class DumpTest {

  private static final String DUMP = "/ps/servlet/com.obvavik.Dump";

  /**
   * Temporary folder for the databases, the web app and the dump files, removed after the class.
   */
  @ClassRule
  public static final TemporaryFolder TMP = new TemporaryFolder();

  @AfterClass
  public static void tearDown() {
    TestWebapp.restore();
  }

  /** The test web app's settings with the given adminEnable, and a database in the temporary folder. */
  private static String settings(String adminEnable) throws Exception {
    // the server first: its start loads the test web app's own settings
    TestServer.start();
    File root = new File(TMP.getRoot(), "webapp");
    // Returned so the test can also connect to the same database directly.
    String url = "jdbc:h2:file:" + new File(TMP.getRoot(), "db").getAbsolutePath() + "/ps;MODE=MySQL";
    File config = new File("target/test-webapp/WEB-INF/config");
    // The line appended after each copied file sets adminEnable for global and template; an empty
    // value is what the first test expects to be refused.
    SettingsTest.webapp(root, "global", read(config, "global") + "\nadminEnable=" + adminEnable + "\n", "template", read(config, "template") + "\nadminEnable=" + adminEnable + "\n",
        "database", "DatabaseType=MySQL\nDBURL=" + url + "\nDBDriver=org.h2.Driver\nLoginName=sa\n");
    return url;
  }

  private static String read(File config, String name) throws Exception {
    // ISO-8859-1 is the standard encoding of properties files.
    return new String(Files.readAllBytes(new File(config, name + ".properties").toPath()), StandardCharsets.ISO_8859_1);
  }

  @Test
  public void refusedUnlessDatabaseAdminEnabled() throws Exception {
    settings("");
    TestServer.Response res = TestServer.request("GET", DUMP, null);
    assertTrue(res.body, res.body.contains("Access Denied"));
  }

  @Test
  public void dumpsDatabaseToFile() throws Exception {
    String url = settings("admin-database");
    // Closes open connections and rereads the database settings, so the next open uses the new H2
    // file.
    Database.closeAll();
    Database.reloadConfig();
    Database db = Database.open();
    try {
      Transaction tr = new Transaction(db);
      tr.begin();
      Group grp = Group.create(db);
      grp.setName("acme-authors");
      grp.insert(db);
      tr.commit();
    } finally {
      db.close();
    }
    // Connects to H2 directly to add an admin user that the dump form then logs in as.
    try (Connection con = DriverManager.getConnection(url, "sa", ""); Statement st = con.createStatement()) {
      st.execute("CREATE USER IF NOT EXISTS DUMPER PASSWORD 'secret' ADMIN");
    }
    // A GET shows the form with a path field.
    assertTrue(TestServer.request("GET", DUMP, null).body.contains("name=\"path\""));
    File file = new File(TMP.getRoot(), "ps.sql");
    // The file path is URL-encoded as a form value.
    TestServer.Response res = TestServer.request("POST", DUMP, "action=dump&target=MySQL&username=dumper&password=secret&path="
        + URLEncoder.encode(file.getAbsolutePath(), "UTF-8"));
    assertEquals(200, res.status);
    assertTrue(res.body, res.body.contains("Dumping table DGROUP"));
    String sql = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    assertTrue(sql, sql.contains("insert into DGROUP") && sql.contains("'acme-authors'"));
  }

  @Test
  public void dumpsAProjectAndLoadsItIntoANewDatabase() throws Exception {
    // A new install on the test web app's settings (user sa and the shipped password), with a project and a document
    TestServer.start();
    File webapp = new File("target/test-webapp").getAbsoluteFile();
    Settings.init(SettingsTest.context(webapp), true);
    FileUtils.deleteDirectory(new File(webapp, "ps/dp"));
    Properties global = Settings.getProperties(SettingsFile.GLOBAL.filename());
    // Sets adminEnable on the loaded global settings in memory, without writing a file.
    global.setProperty("adminEnable", "admin-database");
    // Database a holds the install that gets dumped.
    newDatabase(new File(TMP.getRoot(), "a"));
    String ada = "username=ada&password=Analytical-1843";
    assertEquals(200, TestServer.request("POST", "/ps/servlet/com.obvavik.Setup", ada + "&firstname=Ada&surname=Lovelace&email=ada%40example.com").status);
    // TestServer.login gives a session for the member, which the next requests pass along.
    String session = TestServer.login(adaId());
    // the description has a character outside the basic multilingual plane
    assertEquals(200, TestServer.request("POST", "/ps/servlet/com.obvavik.NewProject", "name=dp&addMember=no&description=Project%F0%9F%93%9A&owner=dp"
        + "&control=admin&defaultHost=localhost&defaultScheme=http&defaultPort=8080&defaultFolder=/ps/dp/", session).status);
    Long doc = LoadedDocuments.load(session, "dp", "/ps/dp", "notes.xml", "<notes/>");
    String dump = "action=dump&target=MySQL&username=sa&password=obvavik&path="
        + URLEncoder.encode(new File(TMP.getRoot(), "dp.sql").getAbsolutePath(), "UTF-8");
    // A project name that matches no group is refused with a message.
    String none = TestServer.request("POST", DUMP, dump + "&projects=nosuch").body;
    assertTrue(none, none.contains("No group matches the projects: nosuch"));
    assertTrue(TestServer.request("POST", DUMP, dump + "&projects=dp").body.contains("Group: "));
    // Loaded into a new database made for a load
    global.setProperty("dbload", "true");
    // dbload is set before database b is made, so b is made for a load.
    newDatabase(new File(TMP.getRoot(), "b"));
    // The same form with action=load reads the file dumped from database a into b.
    String res = TestServer.request("POST", DUMP, dump.replace("action=dump", "action=load")).body;
    assertFalse(res, res.contains("Exception"));
    // The login answers with a redirect, which shows the member and password came across.
    assertEquals(302, TestServer.request("POST", "/ps/servlet/com.obvavik.Login", ada).status);
    res = TestServer.request("GET", "/ps/servlet/com.obvavik.tree.ObjectExplorer?uriid=" + doc + "&xpath=groupURIs/groups", null,
        TestServer.login(adaId())).body;
    // The document's path and its group dp came across too.
    assertTrue(res, res.contains("/ps/dp/notes.xml") && res.contains("<b>name</b>: dp</li>"));
    Database db = Database.open();
    try {
      // Java holds the character as a surrogate pair, which the expected string spells out; it
      // survived both dump and load.
      assertEquals("Project\uD83D\uDCDA", DatabaseQuery.getGroupByName(db, "dp").getDescription());
    } finally {
      db.close();
    }
  }

  /** Points the settings and the database layer at a new database in the folder. */
  private static void newDatabase(File folder) throws Exception {
    // Only DBURL changes; the other database settings stay as loaded.
    Settings.getProperties(SettingsFile.DATABASE.filename()).setProperty("DBURL", "jdbc:h2:file:" + folder.getAbsolutePath() + "/ps;MODE=MySQL");
    Database.closeAll();
    Database.reloadConfig();
    // A first open readies the new database before requests use it.
    Database.open().close();
  }

  private static Long adaId() throws Exception {
    Database db = Database.open();
    try {
      return DatabaseQuery.getMemberByUsername(db, "ada").getId();
    } finally {
      db.close();
    }
  }
}
