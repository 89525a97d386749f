package com.obvavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obvavik.common.properties.SettingsTest;
import com.obvavik.db.Database;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.AfterClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The database dump servlet over HTTP: access rule and a dump of the whole database to a file.
 */
public class DumpTest {

  private static final String DUMP = "/ps/servlet/com.obvavik.Dump";

  @ClassRule
  public static final TemporaryFolder TMP = new TemporaryFolder();

  @AfterClass
  public static void tearDown() {
    TestWebapp.restore();
  }

  /** The test web app's settings with the given adminEnable, and a database in the temporary folder. */
  private static String settings(String adminEnable) throws Exception {
    File root = new File(TMP.getRoot(), "webapp");
    String url = "jdbc:h2:file:" + new File(TMP.getRoot(), "db").getAbsolutePath() + "/ps;MODE=MySQL";
    File config = new File("target/test-webapp/WEB-INF/config");
    SettingsTest.webapp(root, "global", read(config, "global") + "\nadminEnable=" + adminEnable + "\n", "template", read(config, "template") + "\nadminEnable=" + adminEnable + "\n",
        "database", "DatabaseType=MySQL\nDBURL=" + url + "\nDBDriver=org.h2.Driver\nLoginName=sa\n");
    return url;
  }

  private static String read(File config, String name) throws Exception {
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
    try (Connection con = DriverManager.getConnection(url, "sa", ""); Statement st = con.createStatement()) {
      st.execute("CREATE USER IF NOT EXISTS DUMPER PASSWORD 'secret' ADMIN");
    }
    assertTrue(TestServer.request("GET", DUMP, null).body.contains("name=\"path\""));
    File file = new File(TMP.getRoot(), "ps.sql");
    TestServer.Response res = TestServer.request("POST", DUMP, "action=dump&target=MySQL&username=dumper&password=secret&path="
        + URLEncoder.encode(file.getAbsolutePath(), "UTF-8"));
    assertEquals(200, res.status);
    assertTrue(res.body, res.body.contains("Dumping table DGROUP"));
    String sql = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    assertTrue(sql, sql.contains("insert into DGROUP") && sql.contains("'acme-authors'"));
  }

}
