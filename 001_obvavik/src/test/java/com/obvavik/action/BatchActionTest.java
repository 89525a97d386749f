package com.obvavik.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obvavik.LoadedDocuments;
import com.obvavik.TestServer;
import com.obvavik.TestWebapp;
import com.obvavik.base.document.PSMLFiles;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.thread.ProcessStage;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.base.web.UserDetails;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.SettingsTest;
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
import com.obvavik.db.util.Labels;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.catalina.Session;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Batch actions on documents and comments over HTTP, as an administrator and as a plain member of the group.
 */
public class BatchActionTest {

  private static final String S = "/ps/servlet/com.obvavik.";

  private static final String BATCH = S + "action.BatchActionServlet?object=";

  private static final Long[] DOCS = new Long[3];

  private static final Long[] COMMENTS = new Long[2];

  private static Long admin;

  private static Long member;

  private static Long otherFolder;

  @BeforeClass
  public static void setUp() throws Exception {
    TestServer.start();
    Settings.init(SettingsTest.context(new File("target/test-webapp").getAbsoluteFile()), true);
    TestDatabase.useTemporary();
    // the documents of an earlier run go
    File bt = new File(Settings.getContextPath(), "ps/bt");
    if (bt.exists()) try (Stream<Path> s = Files.walk(bt.toPath())) {
      s.sorted(Comparator.reverseOrder()).forEach(x -> x.toFile().delete());
    }
    Database db = Database.open();
    try {
      Transaction tr = new Transaction(db);
      tr.begin();
      Host host = Host.create(db);
      host.setName("localhost");
      host = host.insert(db);
      GroupURI guri = folder(db, host, "/ps/bt/docs/*");
      otherFolder = folder(db, host, "/ps/bt/other/*").getId();
      Group group = Group.create(db);
      group.setName("bt-docs");
      group.addGroupURIs(guri);
      group = group.insert(db);
      Group adminGroup = DatabaseQuery.getGroupByName(db, "admin");
      admin = member(db, "boss", group, adminGroup);
      member = member(db, "editor", group);
      for (int i = 0; i < DOCS.length; i++) {
        URI u = URI.create(db);
        u.setHost(host);
        u.setScheme("http");
        u.setPort(8080);
        u.setPath("/ps/bt/docs/d" + i + ".psml");
        u.setType("file");
        u.addGroupURIs(guri);
        u = u.insert(db);
        Locator loc = Locator.create(db);
        loc.setFragment("default");
        loc = loc.insert(db);
        u.addLocators(loc);
        DOCS[i] = u.getId();
      }
      tr.commit();
      for (int i = 0; i < COMMENTS.length; i++) COMMENTS[i] = comment(db, group, DOCS[0]);
      for (Long id : DOCS) {
        File f = PSMLFiles.toFile(DatabaseQuery.getURIById(db, id));
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), "<document><section id=\"s\"><para>Hi</para></section></document>".getBytes(StandardCharsets.UTF_8));
      }
    } finally {
      db.close();
    }
    // the archive folder of the group exists
    new File(Settings.getContextPath(), "ps/bt/docs/archive").mkdirs();
  }

  @AfterClass
  public static void tearDown() {
    TestWebapp.restore();
  }

  @Test
  public void addsAndRemovesLabelsOnDocuments() throws Exception {
    Res res = batch("uri&action=addlabel&ids=" + ids(DOCS) + "&labels=draft,urgent", admin);
    assertEquals(res.body, 200, res.status);
    assertEquals(res.body, 3, res.body.split("<status>success</status>", -1).length - 1);
    assertEquals(Arrays.asList("draft", "urgent"), Arrays.asList(Labels.getLabels(uri(DOCS[1]))));
    res = batch("uri&action=removelabel&ids=" + ids(DOCS) + "&labels=draft", admin);
    assertEquals(res.body, 200, res.status);
    assertEquals(Arrays.asList("urgent"), Arrays.asList(Labels.getLabels(uri(DOCS[2]))));
  }

  @Test
  public void deprecatedServletAddsLabels() throws Exception {
    Res res = batch(S + "action.legacy.BatchActionServlet?object=", "uri&action=addlabel&ids=" + DOCS[0] + "&labels=legacy", admin);
    assertEquals(res.body, 200, res.status);
    assertTrue(res.body, res.body.contains("<status>success</status>"));
    assertTrue(Arrays.asList(Labels.getLabels(uri(DOCS[0]))).contains("legacy"));
  }

  @Test
  public void addsAndRemovesLabelsOnComments() throws Exception {
    Res res = batch("xlink&action=addlabel&ids=" + ids(COMMENTS) + "&labels=todo", admin);
    assertEquals(res.body, 200, res.status);
    assertEquals(res.body, 2, res.body.split("<status>success</status>", -1).length - 1);
    res = batch("xlink&action=removelabel&ids=" + ids(COMMENTS) + "&labels=todo", admin);
    assertEquals(res.body, 200, res.status);
    assertTrue(res.body, res.body.contains("<status>success</status>") && !res.body.contains("<status>error"));
  }

  @Test
  public void movesAndArchivesInTheBackground() throws Exception {
    Res res = batch("uri&action=move&group=bt-docs&ids=" + DOCS[2] + "&destination-guriid=" + otherFolder, admin);
    assertEquals(res.body, 200, res.status);
    assertTrue(res.body, res.body.contains("<status>added</status>") && res.body.contains("description=\"Moving documents of group bt-docs\""));
    Long doc = LoadedDocuments.load(session(admin), "bt-docs", "/ps/bt/docs", "old.xml", "<doc/>");
    res = batch("uri&action=archive&group=bt-docs&ids=" + doc, admin);
    assertEquals(res.body, 200, res.status);
    assertTrue(res.body, res.body.contains("<status>added</status>") && res.body.contains("description=\"Archiving documents of group bt-docs\""));
    assertEquals(ProcessStage.Status.COMPLETED, finished(res.body).getCurrentStatus().getStatus());
    String path = uri(doc).getPath();
    assertTrue(path, path.matches("/ps/bt/docs/archive/\\d{4}/\\d{2}/old\\.xml"));
    assertTrue(new File(Settings.getContextPath(), path).exists());
  }

  @Test
  public void addsVersionAndWorkflow() throws Exception {
    Long doc = LoadedDocuments.load(session(admin), "bt-docs", "/ps/bt/docs", "new.xml", "<doc/>");
    Res res = batch("uri&action=addversion&group=bt-docs&title=v1&ids=" + doc, admin);
    assertEquals(res.body, 200, res.status);
    assertTrue(res.body, res.body.contains("<title>Version created</title>"));
    res = batch("uri&action=addworkflow&group=bt-docs&status=Open&priority=High&properties=color%3Dred&labels=hot&ids=" + doc, admin);
    assertEquals(res.body, 200, res.status);
    assertTrue(res.body, res.body.contains("<title>Workflow created</title>"));
    Matcher m = Pattern.compile("<xlinkid>(\\d+)</xlinkid>").matcher(res.body);
    assertTrue(res.body, m.find());
    Database db = Database.open();
    try {
      assertEquals("color=red&label=hot", DatabaseQuery.getXLinkById(db, Long.valueOf(m.group(1))).getProperties());
    } finally {
      db.close();
    }
    // Without a status: the document's error stands among the actions
    res = batch("uri&action=addworkflow&group=bt-docs&ids=" + doc, admin);
    assertTrue(res.body, res.body.contains("Status is required") && res.body.endsWith("</action></actions></root>"));
  }

  @Test
  public void validatesDocumentsOfANewGroupWithTheKitSchematron() throws Exception {
    String boss = session(admin);
    String project = "description=Project&owner=bt&control=admin&defaultHost=localhost&defaultScheme=http&defaultPort=8080";
    TestServer.Response res = TestServer.request("POST", S + "NewProject", "name=btp&addMember=no&defaultFolder=/ps/bt/p/&" + project, boss);
    assertEquals(res.body, 200, res.status);
    res = TestServer.request("POST", S + "NewGroup", "folderGroup=btp&name=new&indexed=false&addMember=no&defaultFolder=/ps/bt/p/new/&"
        + project, boss);
    assertEquals(res.body, 200, res.status);
    Long valid = LoadedDocuments.load(boss, "btp-new", "/ps/bt/p/new", "a.xml", "<doc><para>Text</para></doc>");
    Long invalid = LoadedDocuments.load(boss, "btp-new", "/ps/bt/p/new", "b.xml", "<doc><para/></doc>");
    File sch = new File(Settings.getContextPath(), "WEB-INF/template/default/psml/default/bt-rules.sch");
    sch.getParentFile().mkdirs();
    Files.write(sch.toPath(), ("<schema xmlns='http://purl.oclc.org/dsdl/schematron'><pattern><rule context='para'>"
        + "<assert test='normalize-space(.)'>A para needs text</assert></rule></pattern></schema>").getBytes(StandardCharsets.UTF_8));
    try {
      Res batch = batch("uri&action=validate&group=btp-new&schema=bt-rules.sch&ids=" + valid + "," + invalid, admin);
      assertEquals(batch.body, 200, batch.status);
      ProcessThread thread = finished(batch.body);
      assertEquals("1 of 2 document(s) valid", thread.getCurrentStatus().getMessage());
      assertTrue(thread.toXML(), thread.toXML().contains("/ps/bt/p/new/b.xml: A para needs text"));
    } finally {
      Files.delete(sch.toPath());
    }
  }

  @Test
  public void reportsUsage() throws Exception {
    Res res = batch("uri&action=usagereport&group=bt-docs&ids=" + DOCS[0], admin);
    assertTrue(res.body, res.body.contains("<usage-report status=\"success\" name=\"usage_report.csv\"/>"));
    res = batch("uri&action=usageschema&group=bt-docs&schema=rules&ids=" + DOCS[0], admin);
    assertTrue(res.body, res.body.contains("<usage-schema status=\"success\" name=\"rules"));
  }

  @Test
  public void refusesUnknownActionAndEmptyIds() throws Exception {
    Res res = batch("uri&action=explode&ids=" + DOCS[0], admin);
    assertEquals(400, res.status);
    assertTrue(res.body, res.body.contains("Invalid action parameter &#39;explode&#39; for object uri"));
    res = batch("uri&action=addlabel&labels=x&ids=", admin);
    assertEquals(400, res.status);
    assertTrue(res.body, res.body.contains("Missing parameter: ids"));
  }

  @Test
  public void refusesUsageReportToPlainMember() throws Exception {
    Res res = batch("uri&action=usagereport&group=bt-docs&ids=" + DOCS[0], member);
    assertEquals(403, res.status);
    assertTrue(res.body, res.body.contains("<message>Access denied.</message>"));
    res = batch("uri&action=addlabel&labels=x&ids=" + DOCS[0], null);
    assertEquals(401, res.status);
  }

  private static final class Res {
    final int status;
    final String body;
    Res(int status, String body) {
      this.status = status;
      this.body = body;
    }
  }

  /** @return the thread of the batch answer, once it has finished. */
  private static ProcessThread finished(String body) throws Exception {
    Matcher m = Pattern.compile("<thread id=\"([^\"]+)\"").matcher(body);
    assertTrue(body, m.find());
    ProcessThread thread = ProcessManager.getInstance().getThread(m.group(1));
    for (int i = 0; i < 100 && !thread.isFinished(); i++) Thread.sleep(100);
    return thread;
  }

  private static String ids(Long[] ids) {
    StringBuilder s = new StringBuilder();
    for (Long id : ids) s.append(s.length() > 0 ? "," : "").append(id);
    return s.toString();
  }

  private static GroupURI folder(Database db, Host host, String path) throws Exception {
    GroupURI guri = GroupURI.create(db);
    guri.setHost(host);
    guri.setScheme("http");
    guri.setPort(8080);
    guri.setPath(path);
    return guri.insert(db);
  }

  private static Long member(Database db, String name, Group... groups) throws Exception {
    Member mem = Member.create(db);
    mem.setUsername(name);
    mem.setEmail(name + "@example.org");
    mem.setPassword(SecurityUtils.encodeAndSaltPassword("secret"));
    mem = mem.insert(db);
    for (Group g : groups) {
      MemberForGroup mfg = MemberForGroup.create(db);
      mfg.setMember(mem);
      g.addMembersForGroup(mfg);
      mfg.insert(db);
    }
    return mem.getId();
  }

  private static Long comment(Database db, Group group, Long uri) throws Exception {
    Transaction tr = new Transaction(db);
    tr.begin();
    XLink xl = XLink.create(db);
    xl.setContentTitle("Note");
    xl.setContentRole("Comment");
    xl.setAccepted(true);
    xl.setDate(new Date());
    xl.setMember(DatabaseQuery.getMemberById(db, admin));
    xl = xl.insert(db);
    Content c = Content.create(db);
    c.setType("text/plain");
    c.setData("Note text");
    xl.addContents(c);
    c.insert(db);
    GroupForXLink gfx = GroupForXLink.create(db);
    gfx.setGroup(group);
    gfx.setXlink(xl);
    gfx.insert(db);
    LocatorForXLink lfx = LocatorForXLink.create(db);
    lfx.setLocator(DatabaseQuery.getURIById(db, uri).getLocatorsCol().iterator().next());
    lfx.setXlink(xl);
    lfx.insert(db);
    tr.commit();
    return xl.getId();
  }

  private static URI uri(Long id) throws Exception {
    Database db = Database.open();
    try {
      return DatabaseQuery.getURIById(db, id);
    } finally {
      db.close();
    }
  }

  private static Res batch(String query, Long memberId) throws Exception {
    return batch(BATCH, query, memberId);
  }

  /** Runs a batch on the servlet as the member (none when <code>null</code>), in a session of its own. */
  private static Res batch(String servlet, String query, Long memberId) throws Exception {
    HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + TestServer.start() + servlet + query).openConnection();
    if (memberId != null) con.setRequestProperty("Cookie", "JSESSIONID=" + session(memberId));
    int status = con.getResponseCode();
    InputStream in = status >= 400 ? con.getErrorStream() : con.getInputStream();
    String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
    return new Res(status, body);
  }

  private static String session(Long id) throws Exception {
    Session s = TestServer.context().getManager().createSession(null);
    Database db = Database.open();
    try {
      s.getSession().setAttribute(SecurityUtils.MEMBER_ID_ATTRIBUTE, id);
      s.getSession().setAttribute(UserDetails.SESSION_ATTRIBUTE, SecurityUtils.getUserDetails(db, true, id));
    } finally {
      db.close();
    }
    return s.getId();
  }

}
