package com.obvavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.catalina.Context;
import org.apache.catalina.Session;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.obvavik.base.rule.MemberForGroupRule;
import com.obvavik.base.rule.Role;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.web.UserDetails;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.TestDatabase;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Content;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForXLink;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.LocatorForXLink;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

/**
 * The comment pages over HTTP: thread, list, seed page, labels page, the insert and accept forms, the
 * acceptance of a pending comment by a moderator (sent on to the comment's page), and deletion,
 * which only the author or a moderator may do.
 */
public class CommentsTest {

  private static final String S = "/ps/servlet/com.obvavik.";

  private static Long uri;

  /** Member IDs by username. */
  private static final Map<String, Long> MEMBERS = new HashMap<>();

  @BeforeClass
  public static void setUp() throws Exception {
    TestDatabase.useTemporary();
    Settings.init(TestServer.context().getServletContext(), true);
    Database db = Database.open();
    try {
      Transaction tr = new Transaction(db);
      tr.begin();
      Host host = Host.create(db);
      host.setName("localhost");
      host = host.insert(db);
      Group grp = Group.create(db);
      grp.setName("cm-docs");
      grp.setFlags("t");
      grp = grp.insert(db);
      GroupURI folder = GroupURI.create(db);
      folder.setHost(host);
      folder.setScheme("http");
      folder.setPort(8080);
      folder.setPath("/ps/cm/docs/%");
      grp.addGroupURIs(folder);
      folder = folder.insert(db);
      URI doc = URI.create(db);
      doc.setHost(host);
      doc.setScheme("http");
      doc.setPort(8080);
      doc.setPath("/ps/cm/docs/guide.xml");
      doc.setType("text/xml");
      doc.setBehavior("standard-xml");
      doc.addGroupURIs(folder);
      doc = doc.insert(db);
      Locator loc = Locator.create(db);
      loc.setFragment("default");
      loc = loc.insert(db);
      doc.addLocators(loc);
      for (String name : new String[] { "author", "other", "moder" }) {
        Member m = Member.create(db);
        m.setUsername(name);
        m.setFirstName(name);
        m.setSurname("Tester");
        m = m.insert(db);
        MemberForGroup mfg = MemberForGroupRule.register(db, tr, m, grp, "None", false, null, true);
        if ("moder".equals(name)) mfg.setEditorFlags(Role.MODERATOR.updateFlags(mfg.getEditorFlags()));
        MEMBERS.put(name, m.getId());
      }
      tr.commit();
      uri = doc.getId();
    } finally {
      db.close();
    }
  }

  @AfterClass
  public static void tearDown() {
    Database.closeAll();
  }

  @Test
  public void threadListSeedPageAndLabels() throws Exception {
    Long xl = comment("How to install", true, null);
    Res res = request("GET", S + "XLinkThread?xl=" + xl, null, login("other"));
    assertEquals(200, res.status);
    assertTrue(res.body, res.body.contains("How to install") && res.body.contains("DeleteXLink"));
    res = request("GET", S + "XLinksForURI?uri=" + uri, null, login("other"));
    assertEquals(200, res.status);
    assertTrue(res.body, res.body.contains("How to install"));
    comment("Install notes", true, null, "Documentation");
    res = request("GET", S + "SeedPage?uri=" + uri + "&frag=default", null, login("other"));
    assertEquals(200, res.status);
    assertTrue(res.body, res.body.contains("Install notes") && !res.body.contains("How to install"));
    res = request("GET", S + "label.ListLabels?days-ago=2", null, login("other"));
    assertEquals(200, res.status);
    assertTrue(res.body, res.body.contains("<h1>Labels</h1>"));
    assertEquals(400, request("GET", S + "label.ListLabels?days-ago=0", null, login("other")).status);
    // Not logged in: no thread
    assertEquals(401, request("GET", S + "XLinkThread?xl=" + xl, null, null).status);
  }

  @Test
  public void insertFormPostsTheComment() throws Exception {
    Res res = request("GET", S + "InsertXLinkForm?uri=" + uri + "&loc=default&role=Comment", null, login("author"));
    assertEquals(200, res.status);
    assertTrue(res.body, res.body.contains("com.obvavik.InsertXLinkFormDo") && res.body.contains("name=\"content\""));
  }

  @Test
  public void pendingCommentIsAcceptedByAModerator() throws Exception {
    Long xl = comment("Pending question", false, null);
    // Only a moderator may accept
    assertEquals(403, request("GET", S + "AcceptPosition?xl=" + xl, null, login("other")).status);
    Res res = request("GET", S + "AcceptPosition?xl=" + xl, null, login("moder"));
    assertEquals(302, res.status);
    assertTrue(res.location, res.location.endsWith("/ps/fullpage/cm-docs/comment/thread?xlink.id=" + xl));
    res = request("GET", S + "AcceptForm?xl=" + xl + "&uri=" + uri + "&loc=default", null, login("moder"));
    assertEquals(200, res.status);
    assertTrue(res.body, res.body.contains("com.obvavik.AcceptFormDo") && res.body.contains("acceptRole"));
    // An accepted comment needs no acceptance
    Long done = comment("Answered question", true, null);
    res = request("GET", S + "AcceptPosition?xl=" + done, null, login("moder"));
    assertTrue(res.body, res.body.contains("Comment Already Accepted"));
  }

  @Test
  public void onlyTheAuthorOrAModeratorMayDelete() throws Exception {
    Long first = comment("First", true, null);
    Long second = comment("Second", true, null);
    assertEquals(403, request("POST", S + "DeleteXLink", "xl=" + first, login("other")).status);
    assertNotNull(xlink(first));
    Res res = request("POST", S + "DeleteXLink", "xl=" + first, login("author"));
    assertTrue(res.body, res.body.contains("Comment Deleted"));
    assertNull(xlink(first));
    request("POST", S + "DeleteXLink", "xl=" + second, login("moder"));
    assertNull(xlink(second));
    // Deleted already: asks for a reload
    res = request("POST", S + "DeleteXLink", "xl=" + second, login("moder"));
    assertTrue(res.body, res.body.contains("already been deleted"));
  }

  // Helpers -------------------------------------------------------------------------------------

  /** Adds a comment of the author on the document. */
  private static Long comment(String title, boolean accepted, String label) throws Exception {
    return comment(title, accepted, label, "Comment");
  }

  private static Long comment(String title, boolean accepted, String label, String role) throws Exception {
    Database db = Database.open();
    try {
      Transaction tr = new Transaction(db);
      tr.begin();
      XLink xl = XLink.create(db);
      xl.setContentTitle(title);
      xl.setContentRole(role);
      xl.setAccepted(accepted);
      xl.setDate(new java.util.Date());
      xl.setMember(DatabaseQuery.getMemberById(db, MEMBERS.get("author")));
      if (label != null) xl.setProperties("label=" + label);
      xl = xl.insert(db);
      Content c = Content.create(db);
      c.setType("text/plain");
      c.setData(title + " text");
      xl.addContents(c);
      c.insert(db);
      GroupForXLink gfx = GroupForXLink.create(db);
      gfx.setGroup(DatabaseQuery.getGroupByName(db, "cm-docs"));
      gfx.setXlink(xl);
      gfx.insert(db);
      LocatorForXLink lfx = LocatorForXLink.create(db);
      lfx.setLocator(DatabaseQuery.getURIById(db, uri).getLocatorsCol().iterator().next());
      lfx.setXlink(xl);
      lfx.insert(db);
      tr.commit();
      return xl.getId();
    } finally {
      db.close();
    }
  }

  private static XLink xlink(Long id) throws Exception {
    Database db = Database.open();
    try {
      return DatabaseQuery.getXLinkById(db, id);
    } finally {
      db.close();
    }
  }

  /** @return the ID of a new session of the member logged in. */
  private static String login(String username) throws Exception {
    Context ctx = TestServer.context();
    Session s = ctx.getManager().createSession(null);
    Database db = Database.open();
    try {
      Long id = MEMBERS.get(username);
      s.getSession().setAttribute(SecurityUtils.MEMBER_ID_ATTRIBUTE, id);
      UserDetails details = SecurityUtils.getUserDetails(db, true, id);
      s.getSession().setAttribute(UserDetails.SESSION_ATTRIBUTE, details);
    } finally {
      db.close();
    }
    return s.getId();
  }

  private static Res request(String method, String path, String form, String session) throws Exception {
    HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + TestServer.start() + path).openConnection();
    con.setRequestMethod(method);
    con.setInstanceFollowRedirects(false);
    if (session != null) con.setRequestProperty("Cookie", "JSESSIONID=" + session);
    if (form != null) {
      con.setDoOutput(true);
      con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      try (OutputStream out = con.getOutputStream()) {
        out.write(form.getBytes(StandardCharsets.UTF_8));
      }
    }
    int status = con.getResponseCode();
    InputStream in = status >= 400 ? con.getErrorStream() : con.getInputStream();
    String body = "";
    if (in != null) {
      try (InputStream i = in) {
        body = new String(i.readAllBytes(), StandardCharsets.UTF_8);
      }
    }
    return new Res(status, body, con.getHeaderField("Location"));
  }

  /** A response: status, body and redirect location. */
  private static final class Res {
    final int status;
    final String body;
    final String location;

    Res(int status, String body, String location) {
      this.status = status;
      this.body = body;
      this.location = location;
    }
  }

}
