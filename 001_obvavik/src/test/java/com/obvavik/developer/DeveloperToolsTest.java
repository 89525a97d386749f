/*
 * Drives the developer servlets over real HTTP against an embedded server from TestServer, with a
 * temporary database. setUp stores a host, a project group "devkit" and a member root in the
 * existing admin group. It then creates a server session holding root's id and user details and
 * keeps that session's id. request sends the id as the JSESSIONID cookie so that calls run as the
 * administrator, or sends no cookie for anonymous calls. Tests compare the status code as a string
 * and search the body text.
 */
package com.obvavik.developer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.catalina.Context;
import org.apache.catalina.Session;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.obvavik.TestServer;
import com.obvavik.TestWebapp;
import com.obvavik.base.customizable.Permissions;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.web.UserDetails;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.TestDatabase;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;

/**
 * The developer tools over HTTP, as an administrator: the layout analyser (both servlets), and the
 * resource editor, which reads any kit file but saves only inside a listed project; the grants of the
 * class of the setting customPermissions.
 */
public class DeveloperToolsTest {

  /**
   * Servlet path prefix; each test appends the rest of the class name.
   */
  private static final String S = "/ps/servlet/com.obvavik.";

  /**
   * Id of the server session that holds root's details, sent as the session cookie.
   */
  private static String admin;

  @BeforeClass
  public static void setUp() throws Exception {
    // Set before anything opens the database, so that setUp and the servlets use the new one.
    TestDatabase.useTemporary();
    Context ctx = TestServer.context();
    Long id;
    Database db = Database.open();
    try {
      Transaction tr = new Transaction(db);
      tr.begin();
      Host host = Host.create(db);
      host.setName("localhost");
      host.insert(db);
      Group project = Group.create(db);
      project.setName("devkit");
      // The test expects saving under template/devkit to succeed, so this group is one that the
      // editor accepts as a project.
      project.setFlags("f");
      project.insert(db);
      // The admin group is looked up, not created; it must already exist once the server context
      // is up.
      Group group = DatabaseQuery.getGroupByName(db, "admin");
      Member m = Member.create(db);
      m.setUsername("root");
      m = m.insert(db);
      MemberForGroup mfg = MemberForGroup.create(db);
      mfg.setMember(m);
      mfg.setEditorFlags("");
      mfg.setListed(Boolean.TRUE);
      group.addMembersForGroup(mfg);
      mfg.insert(db);
      tr.commit();
      id = m.getId();
      // The session is made directly through the server's session manager, with no login request;
      // the two attributes are what marks it as root's.
      Session s = ctx.getManager().createSession(null);
      s.getSession().setAttribute(SecurityUtils.MEMBER_ID_ATTRIBUTE, id);
      s.getSession().setAttribute(UserDetails.SESSION_ATTRIBUTE, SecurityUtils.getUserDetails(db, true, id));
      admin = s.getId();
    } finally {
      db.close();
    }
  }

  @AfterClass
  public static void tearDown() {
    Database.closeAll();
  }

  @Test
  public void analysesTheDefaultLayout() throws Exception {
    // Two servlet names for the layout analyser; both are expected to give the same answers.
    for (String servlet : new String[] { "layout.developer.LayoutAnalyserServlet", "developer.LayoutAnalyserServlet" }) {
      String[] res = request("GET", S + servlet + "?layout=default", null, admin);
      // The body is the assertion message, so a failure shows the server's reply.
      assertEquals(res[1], "200", res[0]);
      assertTrue(res[1], res[1].contains("<layout-analysis layout=\"default"));
      assertTrue(res[1], res[1].contains("id=\"home\""));
      // Without a session cookie the analyser answers 401.
      assertEquals("401", request("GET", S + servlet + "?layout=default", null, null)[0]);
    }
  }

  @Test
  public void readsSavesAndReadsBackAKitFile() throws Exception {
    String edit = S + "developer.EditResourceServlet";
    String[] res = request("GET", edit + "?location=/WEB-INF/template/default/layout/Page&name=default.xsl", null, admin);
    assertEquals(res[1], "200", res[0]);
    assertTrue(res[1], res[1].contains("<resource-content>") && res[1].contains("xsl:stylesheet"));
    // The euro sign and the CJK character check that UTF-8 survives form encoding, the saved file
    // and the read back.
    String content = "<p>saved \u20ac \u6f22</p>";
    // Encoding with UTF-8 matches the bytes that request writes for the form.
    String form = "location=/WEB-INF/template/devkit/layout/Page&name=note.xsl&content=" + URLEncoder.encode(content, "UTF-8");
    res = request("POST", edit, form, admin);
    assertEquals(res[1], "200", res[0]);
    res = request("GET", edit + "?location=/WEB-INF/template/devkit/layout/Page&name=note.xsl", null, admin);
    // The saved content comes back escaped as XML text inside the response.
    assertTrue(res[1], res[1].contains("&lt;p&gt;saved \u20ac \u6f22&lt;/p&gt;"));
  }

  @Test
  public void grantsOfCustomPermissionsApply() throws Exception {
    String read = S + "developer.EditResourceServlet?location=/WEB-INF/template/default/layout/Page&name=default.xsl";
    assertEquals("401", request("GET", read, null, null)[0]);
    // addSettings returns the earlier settings bytes, which are restored in finally so that later
    // tests see the original settings.
    byte[] before = TestWebapp.addSettings("customPermissions=" + Administrators.class.getName());
    try {
      // With Administrators set, even an anonymous request is granted.
      assertEquals("200", request("GET", read, null, null)[0]);
    } finally {
      TestWebapp.restoreSettings(before);
    }
  }

  /** The permissions of the setting customPermissions in the test: everybody administers the system. */
  public static class Administrators extends Permissions {
    @Override
    public boolean getAdminSystem() {
      return true;
    }
  }

  @Test
  public void refusesToSaveOutsideAProject() throws Exception {
    // The path on disk of the file inside the deployed web app.
    Path file = Paths.get(TestServer.context().getServletContext().getRealPath("/WEB-INF/template/default/layout/common.xsl"));
    byte[] before = Files.readAllBytes(file);
    String form = "location=/WEB-INF/template/default/layout&name=common.xsl&content=changed";
    // The default template is not a project, so saving there gets 403, as do saving under
    // WEB-INF/config and a form without a location.
    assertEquals("403", request("POST", S + "developer.EditResourceServlet", form, admin)[0]);
    form = "location=/WEB-INF/config&name=notes.txt&content=changed";
    assertEquals("403", request("POST", S + "developer.EditResourceServlet", form, admin)[0]);
    assertEquals("403", request("POST", S + "developer.EditResourceServlet", "name=notes.txt&content=changed", admin)[0]);
    // The refused saves must leave the file's content unchanged.
    assertEquals(new String(before, StandardCharsets.UTF_8), new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
    assertFalse(Files.exists(file.resolveSibling("../../../config/notes.txt").normalize()));
  }

  /** @return the status and the body of the response. */
  private static String[] request(String method, String path, String form, String session) throws Exception {
    // TestServer.start() supplies the port and is called for each request.
    HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + TestServer.start() + path).openConnection();
    con.setRequestMethod(method);
    // The session cookie is sent only when a session id is given; null makes the call anonymous.
    if (session != null) con.setRequestProperty("Cookie", "JSESSIONID=" + session);
    if (form != null) {
      // A form turns the call into a body of form-urlencoded UTF-8 text.
      con.setDoOutput(true);
      con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      try (OutputStream out = con.getOutputStream()) {
        out.write(form.getBytes(StandardCharsets.UTF_8));
      }
    }
    int status = con.getResponseCode();
    // For a status of 400 or more, HttpURLConnection throws from getInputStream, so the error
    // stream is read instead; it can be null, in which case the body stays empty.
    InputStream in = status >= 400 ? con.getErrorStream() : con.getInputStream();
    String body = "";
    if (in != null) {
      try (InputStream i = in) {
        body = new String(i.readAllBytes(), StandardCharsets.UTF_8);
      }
    }
    // The status is returned as a string so that tests compare it with values such as "200".
    return new String[] { Integer.toString(status), body };
  }

}
