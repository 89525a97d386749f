package com.obvavik.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obvavik.TestServer;
import com.obvavik.base.rule.MemberForGroupRule;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.TestDatabase;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Member;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;

import javax.servlet.ServletContext;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Layout pages through HTTP on the test server: login, special pages, a generator block, a group page.
 *
 * <p>The web app's start (Initialise) is not registered yet: the test loads the settings of the test
 * web app and uses a temporary database itself.
 */
public class LayoutManagerTest {

  private static final String HOME = "/ps/page/~/home";

  private static CookieManager cookies;

  @BeforeClass
  public static void setUp() throws Exception {
    TestDatabase.useTemporary();
    File webapp = new File("target/test-webapp").getAbsoluteFile();
    Settings.init((ServletContext) Proxy.newProxyInstance(LayoutManagerTest.class.getClassLoader(),
        new Class<?>[] {ServletContext.class}, (p, m, a) -> "getRealPath".equals(m.getName()) ? webapp.getPath() : null), true);
    Database db = Database.open();
    try {
      Transaction tr = new Transaction(db);
      tr.begin();
      // jroe is a member of the group public (a new database has it, without flags: private)
      for (String name : new String[] {"jdoe", "jroe"}) {
        Member mem = Member.create(db);
        mem.setUsername(name);
        mem.setEmail(name + "@example.org");
        mem.setPassword(SecurityUtils.encodeAndSaltPassword("secret"));
        mem = mem.insert(db);
        if ("jroe".equals(name)) MemberForGroupRule.register(db, tr, mem, DatabaseQuery.getGroupByName(db, "public"), "None", false, null, true);
      }
      tr.commit();
    } finally {
      db.close();
    }
    cookies = new CookieManager();
    CookieHandler.setDefault(cookies);
  }

  @AfterClass
  public static void tearDown() {
    CookieHandler.setDefault(null);
    Database.closeAll();
  }

  @Before
  public void logOut() {
    cookies.getCookieStore().removeAll();
  }

  @Test
  public void loginFailsThenSucceeds() throws Exception {
    // an anonymous user asking for a members' page gets the login form in its place
    TestServer.Response res = TestServer.request("GET", HOME, null);
    assertEquals(401, res.status);
    assertTrue(res.body, res.body.contains("name=\"password\""));
    // wrong password: the form again, with an error
    res = TestServer.request("POST", HOME, "username=jdoe&password=wrong");
    assertEquals(401, res.status);
    assertTrue(res.body, res.body.contains("Wrong username or password"));
    // right password: back to the page asked for, now shown
    res = TestServer.request("POST", HOME, "username=jdoe&password=secret");
    assertEquals(303, res.status);
    assertEquals(200, TestServer.request("GET", HOME, null).status);
    // an open block of the page shows the XML of its generator
    cookies.getCookieStore().add(new URI("http://localhost/ps/"), cookie("ps.blocks", "about"));
    res = TestServer.request("GET", HOME + "?ps-transform=false", null);
    assertTrue(res.body, res.body.contains("<generator name=\"com.obvavik.content.About\"><root>"));
    // a broken escape in the cookie leaves the blocks closed
    cookies.getCookieStore().add(new URI("http://localhost/ps/"), cookie("ps.blocks", "about%2"));
    assertEquals(200, TestServer.request("GET", HOME, null).status);
    // the page's script, which loads the closed blocks: a file of the web app
    res = TestServer.request("GET", "/ps/weborganic/layout/script/jquery.ps.blocks.js", null);
    assertTrue(res.body, res.body.contains("/block"));
  }

  @Test
  public void loginReturnsToTheGroupPageShownToItsMembersOnly() throws Exception {
    String page = "/ps/page/public/home?ps-bundle=false";
    assertEquals(401, TestServer.request("GET", page, null).status);
    // back to the page with its query, which refuses who is not in the group
    TestServer.Response res = TestServer.request("POST", page, "username=jdoe&password=secret");
    assertTrue(res.location, res.location.endsWith(page));
    assertEquals(403, TestServer.request("GET", page, null).status);
    logOut();
    TestServer.request("POST", page, "username=jroe&password=secret");
    assertEquals(200, TestServer.request("GET", page, null).status);
  }

  @Test
  public void unknownPageIsNotFound() throws Exception {
    assertEquals(404, TestServer.request("GET", "/ps/page/~/no-such-page", null).status);
  }

  private static HttpCookie cookie(String name, String value) {
    HttpCookie c = new HttpCookie(name, value);
    c.setPath("/ps/");
    c.setVersion(0);
    return c;
  }

}
