/*
 * Checks the publisher's access rules over real HTTP against TestServer's embedded server.
 * Anonymous calls to services and kit files must get 401 with a FORM challenge. A member of the
 * main web app's admin group gets 200 and a plain member gets 403. An administrator's upload whose
 * location leaves its folder gets 403. members seeds both accounts, login posts credentials and
 * keeps the session cookie, and open sends that cookie.
 */
package com.obvavik.publish;

import static org.junit.Assert.assertEquals;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import com.obvavik.base.security.SecurityUtils;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;

/**
 * The publisher's services and kit files are for logged-in administrators of the main web app only; an upload stays in its folder.
 */
public final class SecurityFilterTest {

  @Test
  public void refusesAnAnonymousUser() throws Exception {
    for (String path : new String[] {"/ps-publisher/service/projects", "/ps-publisher/service/publish?type=ant&script=build.xml",
        "/ps-publisher/service/resources/create?location=/WEB-INF/config/template/sample/a.xml",
        "/ps-publisher/resource?location=/WEB-INF/template/sample/document/publish/build.xml"}) {
      // No form and no cookie, so the request has no session; TestServer.request does not follow
      // redirects, so the status is the publisher's own answer.
      TestServer.Response res = TestServer.request("GET", path, null);
      assertEquals(path, 401, res.status);
      assertEquals(path, "FORM", res.authenticate);
    }
  }

  @Test
  public void letsInAnAdministratorAndRefusesAnotherMember() throws Exception {
    members();
    assertEquals(200, projects(login("sfadmin")));
    // sfmember logs in with the same password but belongs to no group, unlike sfadmin, and that
    // alone sets the two cases apart.
    assertEquals(403, projects(login("sfmember")));
  }

  @Test
  public void uploadRefusesAFileOutsideItsFolder() throws Exception {
    members();
    HttpURLConnection con = open("/ps-publisher/upload", login("sfadmin"));
    con.setRequestMethod("POST");
    con.setDoOutput(true);
    con.setRequestProperty("Content-Type", "multipart/form-data; boundary=XX");
    try (OutputStream out = con.getOutputStream()) {
      // The multipart body is built by hand with boundary XX. Its location field /WEB-INF/../..
      // climbs two levels and so out of the web app, followed by one small file part and the
      // closing --XX--.
      out.write(("--XX\r\nContent-Disposition: form-data; name=\"location\"\r\n\r\n/WEB-INF/../..\r\n"
          + "--XX\r\nContent-Disposition: form-data; name=\"file-1\"; filename=\"a.txt\"\r\n\r\nA\r\n--XX--\r\n")
          .getBytes(StandardCharsets.UTF_8));
    }
    // The session is an administrator's, so a 403 rather than a 401 shows the refusal is about the
    // location.
    assertEquals(403, con.getResponseCode());
  }

  /** Makes an administrator and a plain member of the main web app, once. */
  private static synchronized void members() throws Exception {
    TestServer.start();
    Database db = Database.open();
    // An existing sfadmin is taken to mean that both accounts were made earlier in this run;
    // synchronized keeps two tests from inserting them at once.
    if (DatabaseQuery.getMemberByUsername(db, "sfadmin") != null) {
      db.close();
      return;
    }
    try {
      Transaction tr = new Transaction(db);
      tr.begin();
      Group admin = DatabaseQuery.getGroupByName(db, "admin");
      for (String name : new String[] {"sfadmin", "sfmember"}) {
        Member m = Member.create(db);
        m.setUsername(name);
        m.setPassword(SecurityUtils.encodeAndSaltPassword("secret"));
        m = m.insert(db);
        if ("sfadmin".equals(name)) {
          MemberForGroup mfg = MemberForGroup.create(db);
          mfg.setMember(m);
          admin.addMembersForGroup(mfg);
          mfg.insert(db);
        }
      }
      tr.commit();
    } finally {
      db.close();
    }
  }

  /** Logs in to the publisher, which logs in to the main web app; returns the publisher's session cookie. */
  static String login(String username) throws Exception {
    HttpURLConnection con = open("/ps-publisher/login", null);
    con.setRequestMethod("POST");
    con.setDoOutput(true);
    con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    try (OutputStream out = con.getOutputStream()) {
      out.write(("username=" + username + "&password=secret").getBytes(StandardCharsets.UTF_8));
    }
    assertEquals(200, con.getResponseCode());
    // Keeps only the part before the first semicolon, so "NAME=value; Path=/ps-publisher;
    // HttpOnly" gives "NAME=value", ready to send back as a Cookie header.
    return con.getHeaderField("Set-Cookie").split(";")[0];
  }

  private static int projects(String cookie) throws Exception {
    return open("/ps-publisher/service/projects", cookie).getResponseCode();
  }

  static HttpURLConnection open(String path, String cookie) throws Exception {
    HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + TestServer.start() + path).openConnection();
    con.setInstanceFollowRedirects(false);
    if (cookie != null) con.setRequestProperty("Cookie", cookie);
    return con;
  }
}
