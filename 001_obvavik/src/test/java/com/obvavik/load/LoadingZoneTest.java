package com.obvavik.load;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.catalina.Session;
import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.obvavik.TestServer;
import com.obvavik.TestWebapp;
import com.obvavik.base.rule.MemberForGroupRule;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.base.thread.ProcessStage;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.base.web.UserDetails;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.TestDatabase;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.flint.IndexMaster;

/**
 * Uploads into a member's loading zone and loads into a group folder over HTTP: a PSML document
 * and an image are loaded (preview, then for real), a file over <code>maxUploadSize</code> is
 * refused and an invalid PSML document fails the load.
 */
public class LoadingZoneTest {

  private static final String S = "/ps/servlet/com.obvavik.";

  private static final String DEST = "url=http://localhost:8080/ps/ul/docs";

  private static final String VALID = "<document level=\"portable\"><section id=\"a\"><fragment id=\"1\"><para>Hi</para>"
      + "</fragment></section></document>";

  private static byte[] globalBefore;

  private static String session;

  @BeforeClass
  public static void setUp() throws Exception {
    TestDatabase.useTemporary();
    globalBefore = TestWebapp.addSettings("maxUploadSize=2000");
    FileUtils.deleteDirectory(new File(Settings.getContextPath(), "WEB-INF/loading"));
    FileUtils.deleteDirectory(new File(Settings.getContextPath(), "ps/ul"));
    Long memberId;
    Database db = Database.open();
    try {
      Transaction tr = new Transaction(db);
      tr.begin();
      Host host = Host.create(db);
      host.setName("localhost");
      host = host.insert(db);
      Group grp = Group.create(db);
      grp.setName("ul-docs");
      grp = grp.insert(db);
      GroupURI folder = GroupURI.create(db);
      folder.setHost(host);
      folder.setScheme("http");
      folder.setPort(8080);
      folder.setPath("/ps/ul/docs/%");
      grp.addGroupURIs(folder);
      folder.insert(db);
      Group noFolder = Group.create(db);
      noFolder.setName("ul-nofolder");
      noFolder.insert(db);
      Member m = Member.create(db);
      m.setUsername("loader");
      m.setFirstName("Lo");
      m.setSurname("Ader");
      m.setEmail("loader@example.org");
      m = m.insert(db);
      MemberForGroup mfg = MemberForGroupRule.register(db, tr, m, grp, "None", false, null, true);
      mfg.setEditor(Boolean.TRUE);
      tr.commit();
      memberId = m.getId();
      Session s = TestServer.context().getManager().createSession(null);
      s.getSession().setAttribute(SecurityUtils.MEMBER_ID_ATTRIBUTE, memberId);
      s.getSession().setAttribute(UserDetails.SESSION_ATTRIBUTE, SecurityUtils.getUserDetails(db, true, memberId));
      session = s.getId();
    } finally {
      db.close();
    }
  }

  @AfterClass
  public static void tearDown() throws Exception {
    TestWebapp.restoreSettings(globalBefore);
    Database.closeAll();
  }

  @Test
  public void uploadsPreviewsAndLoadsIntoTheGroup() throws Exception {
    String[] res = upload("one", "guide.psml", VALID.getBytes(StandardCharsets.UTF_8), "logo.png", new byte[] { (byte) 0x89, 'P', 'N', 'G' });
    assertEquals(res[1], "200", res[0]);
    assertTrue(res[1], res[1].contains("<loadingzone") && res[1].contains("logo.png"));
    // preview: validated, nothing loaded
    ProcessThread preview = start("one", "&mode=preview");
    assertEquals(preview.getStages().toString(), ProcessStage.Status.COMPLETED, preview.getCurrentStatus().getStatus());
    assertFalse(new File(Settings.getContextPath(), "ps/ul/docs/guide.psml").exists());
    // load
    ProcessThread load = start("one", "");
    assertEquals(load.getCurrentStatus().getMessage(), ProcessStage.Status.COMPLETED, load.getCurrentStatus().getStatus());
    assertTrue(new File(Settings.getContextPath(), "ps/ul/docs/guide.psml").exists());
    Database db = Database.open();
    try {
      assertNotNull(DatabaseQuery.getURIBySchemeHostPortPath(db, "http", "localhost", 8080, "/ps/ul/docs/guide.psml"));
      assertNotNull(DatabaseQuery.getURIBySchemeHostPortPath(db, "http", "localhost", 8080, "/ps/ul/docs/logo.png"));
    } finally {
      db.close();
    }
  }

  @Test
  public void loadedDocumentsAreFoundBySearch() throws Exception {
    String survey = VALID.replace("<section", "<documentinfo><uri title=\"Seabird survey\"/></documentinfo><section")
        .replace("Hi", "puffin <xref frag=\"default\" href=\"colony.psml\" display=\"document\"/>");
    upload("find", "survey.psml", survey.getBytes(StandardCharsets.UTF_8), "colony.psml", VALID.replace("Hi", "gannet").getBytes(StandardCharsets.UTF_8));
    upload("find", "count.txt", "kittiwake".getBytes(StandardCharsets.UTF_8), "chart.png", new byte[] { (byte) 0x89, 'P', 'N', 'G' });
    ProcessThread load = start("find", "");
    assertEquals(load.getStages().toString(), ProcessStage.Status.COMPLETED, load.getCurrentStatus().getStatus());
    assertFalse(load.getStages().toString(), load.hasError());
    Long surveyId, colonyId;
    Database db = Database.open();
    try {
      Group grp = DatabaseQuery.getGroupByName(db, "ul-docs");
      for (int i = 0; i < 100 && !IndexMaster.getInstance().getIndexJobs(db, grp).isEmpty(); i++) Thread.sleep(100);
      surveyId = DatabaseQuery.getURIBySchemeHostPortPath(db, "http", "localhost", 8080, "/ps/ul/docs/survey.psml").getId();
      colonyId = DatabaseQuery.getURIBySchemeHostPortPath(db, "http", "localhost", 8080, "/ps/ul/docs/colony.psml").getId();
    } finally {
      db.close();
    }
    // each word finds its document: PSML and text; the image by the graphics search
    assertEquals(1, found("question=puffin"));
    assertEquals(1, found("question=gannet"));
    assertEquals(1, found("question=kittiwake"));
    String graphics = TestServer.request("GET", "/ps/block/ul-docs/search/graphics?ps-transform=false", null, session).body;
    assertTrue(graphics, graphics.contains("chart.png"));
    // by title, by size
    assertEquals(1, found("question=seabird&fields=pstitle"));
    assertEquals(1, found("question=kittiwake&min-size=9&max-size=9"));
    assertEquals(0, found("question=kittiwake&min-size=10"));
    // the xref of the PSML document
    String xrefs = TestServer.request("GET", S + "xref.XRefLoaderServlet?uri=" + surveyId, null, session).body;
    assertTrue(xrefs, xrefs.contains("<id>" + colonyId + "</id>"));
  }

  /** @return the number of documents of the group found by GenericSearch with the parameters. */
  private static int found(String parameters) throws Exception {
    TestServer.Response res = TestServer.request("GET", S + "search.GenericSearch?groups=ul-docs&" + parameters, null, session);
    Matcher m = Pattern.compile("total-results=\"(\\d+)\"").matcher(res.body);
    assertTrue(res.body, m.find());
    return Integer.parseInt(m.group(1));
  }

  @Test
  public void autoloadsOnUpload() throws Exception {
    String[] res = upload("auto&autoload=true&" + DEST, "notes.txt", "hello".getBytes(StandardCharsets.UTF_8), null, null);
    assertEquals(res[1], "200", res[0]);
    assertTrue(res[1], res[1].contains("<autoload") && res[1].contains("/ps/ul/docs/notes.txt"));
    assertTrue(new File(Settings.getContextPath(), "ps/ul/docs/notes.txt").exists());
  }

  @Test
  public void refusesAFileOverMaxUploadSize() throws Exception {
    String[] res = upload("big", "big.png", new byte[3000], null, null);
    assertEquals("413", res[0]);
  }

  @Test
  public void refusesALoadWithoutDestination() throws Exception {
    // no url, and a group without a folder to load into
    String[] res = request("POST", S + "load.servlets.StartLoading?group=ul-nofolder", "application/xml",
        "<loading><validate/></loading>".getBytes(StandardCharsets.UTF_8));
    assertEquals(res[1], "400", res[0]);
  }

  @Test
  public void invalidPSMLFailsTheLoad() throws Exception {
    String[] res = upload("bad", "bad.psml", "<document><section/></document>".getBytes(StandardCharsets.UTF_8), null, null);
    assertEquals(res[1], "200", res[0]);
    ProcessThread load = start("bad", "");
    assertEquals(ProcessStage.Status.FAILED, load.getCurrentStatus().getStatus());
    assertTrue(load.getCurrentStatus().getMessage(), load.getCurrentStatus().getMessage().contains("bad.psml is invalid"));
    Database db = Database.open();
    try {
      assertNull(DatabaseQuery.getURIBySchemeHostPortPath(db, "http", "localhost", 8080, "/ps/ul/docs/bad.psml"));
    } finally {
      db.close();
    }
  }

  /** Starts loading the zone of the upload ID and waits until the thread ends. */
  private static ProcessThread start(String uploadid, String mode) throws Exception {
    String[] res = request("POST", S + "load.servlets.StartLoading?group=ul-docs&uploadid=" + uploadid + "&" + DEST + mode,
        "application/xml", "<loading><validate/></loading>".getBytes(StandardCharsets.UTF_8));
    assertEquals(res[1], "202", res[0]);
    Matcher m = Pattern.compile("<thread[^>]* id=\"([^\"]+)\"").matcher(res[1]);
    assertTrue(res[1], m.find());
    ProcessThread thread = ProcessManager.getInstance().getThread(m.group(1));
    for (int i = 0; i < 100 && !thread.isFinished(); i++) Thread.sleep(100);
    return thread;
  }

  /** Uploads one or two files as multipart into the zone of the upload ID: status and body. */
  private static String[] upload(String uploadid, String name1, byte[] data1, String name2, byte[] data2) throws Exception {
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    part(body, name1, data1);
    if (name2 != null) part(body, name2, data2);
    body.write("--XyZ--\r\n".getBytes(StandardCharsets.UTF_8));
    return request("POST", S + "upload.servlets.UploadServlet?group=ul-docs&uploadid=" + uploadid,
        "multipart/form-data; boundary=XyZ", body.toByteArray());
  }

  private static void part(ByteArrayOutputStream body, String name, byte[] data) throws Exception {
    body.write(("--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name
        + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
    body.write(data);
    body.write("\r\n".getBytes(StandardCharsets.UTF_8));
  }

  private static String[] request(String method, String path, String type, byte[] data) throws Exception {
    HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + TestServer.start() + path).openConnection();
    con.setRequestMethod(method);
    con.setRequestProperty("Cookie", "JSESSIONID=" + session);
    con.setDoOutput(true);
    con.setRequestProperty("Content-Type", type);
    try (OutputStream out = con.getOutputStream()) {
      out.write(data);
    }
    int status = con.getResponseCode();
    InputStream in = status >= 400 ? con.getErrorStream() : con.getInputStream();
    String body = "";
    if (in != null) {
      try (InputStream i = in) {
        body = new String(i.readAllBytes(), StandardCharsets.UTF_8);
      }
    }
    return new String[] { String.valueOf(status), body };
  }

}
