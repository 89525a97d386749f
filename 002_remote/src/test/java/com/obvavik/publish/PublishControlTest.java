package com.obvavik.publish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import com.obvavik.base.security.SecurityUtils;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.URI;
import com.obvavik.publish.Publisher.PublisherAction;

/**
 * The publish control page of the main web app (/ps/servlet/com.obvavik.PublishControl) for a logged-in
 * administrator, with the publisher beside it: query a script, publish a document and check it, show the publishing log,
 * list and cancel a job, query a missing script; the publishing blocks of the default kit's layout; and the
 * publisher's browse services for this administrator.
 */
public final class PublishControlTest {

  private static final String CONTROL = "/ps/servlet/com.obvavik.PublishControl";

  private static String cookie;

  private static Long group;

  private static Long document;

  @BeforeClass
  public static void logIn() throws Exception {
    TestServer.start();
    Database db = Database.open();
    try {
      Transaction tr = new Transaction(db);
      tr.begin();
      if (DatabaseQuery.getMemberByUsername(db, "padmin") == null) {
        Group admin = DatabaseQuery.getGroupByName(db, "admin");
        if (admin == null) {
          admin = Group.create(db);
          admin.setName("admin");
          admin = admin.insert(db);
        }
        Member m = Member.create(db);
        m.setUsername("padmin");
        m.setPassword(SecurityUtils.encodeAndSaltPassword("secret"));
        m = m.insert(db);
        MemberForGroup mfg = MemberForGroup.create(db);
        mfg.setMember(m);
        admin.addMembersForGroup(mfg);
        mfg.insert(db);
        // A document in the folder of a group
        Host host = Host.create(db);
        host.setName("localhost");
        host = host.insert(db);
        GroupURI folder = GroupURI.create(db);
        folder.setHost(host);
        folder.setScheme("http");
        folder.setPath("/ps/acme/site/*");
        folder = folder.insert(db);
        Group site = Group.create(db);
        site.setName("acme-site");
        site = site.insert(db);
        site.addGroupURIs(folder);
        URI doc = URI.create(db);
        doc.setHost(host);
        doc.setScheme("http");
        doc.setPort(8080);
        doc.setPath("/ps/acme/site/doc.psml");
        // the behaviour the loading zone gives a PSML file with document info: published by the kit's psml script
        doc.setBehavior("psml--");
        doc = doc.insert(db);
        doc.addGroupURIs(folder);
      }
      group = DatabaseQuery.getGroupByName(db, "acme-site").getId();
      document = DatabaseQuery.getURIBySchemeHostPortPath(db, "http", "localhost", 8080, "/ps/acme/site/doc.psml").getId();
      tr.commit();
    } finally {
      db.close();
    }
    HttpURLConnection con = send("/ps/servlet/com.obvavik.Login", "username=padmin&password=secret");
    assertEquals(302, con.getResponseCode());
    cookie = con.getHeaderField("Set-Cookie").split(";")[0];
  }

  @Test
  public void queryPublishAndShowLog() throws Exception {
    String query = control("action=query&uri=" + document + "&script=build.xml");
    assertTrue(query, query.contains("<option value=\"publish\" selected"));
    File page = new File("target/test-webapp/WEB-INF/working/localhost/ps/acme/site/doc.psml/published.html");
    page.delete();
    String publish = control("action=publish&uri=" + document + "&script=build.xml&target-1=publish");
    assertTrue(publish, publish.contains("Status: <span class=\"status\">"));
    String id = publish.replaceFirst("(?s).*<div class=\"publish\" id=\"([^\"]+)\".*", "$1");
    String check = "";
    for (int i = 0; i < 100 && !check.contains("Status: <span class=\"status\">complete</span>"); i++) {
      Thread.sleep(100);
      check = control("action=check&uri=" + document + "&script=build.xml");
    }
    assertTrue(check, check.contains("Status: <span class=\"status\">complete</span>"));
    assertTrue(page.exists());
    // the check by document ended the job
    String jobs = control("action=checkall");
    assertFalse(jobs, jobs.contains(id));
    String log = control("action=showlog&group=" + group);
    assertTrue(log, log.replaceAll("\\s+", "").matches("(?s).*<td>Publish/ps/acme/site/doc.psml</td><td>acme-site</td>(<td>[^<]*</td>){2}<td>complete</td>.*"));
  }

  @Test
  public void listAndCancelAJob() throws Exception {
    // a publication that ends unchecked, forgotten by the engine when the next one of its document starts
    Publisher quick = new Publisher(PublisherAction.PUBLISH);
    quick.setScript("build.xml");
    quick.setTarget("publish");
    quick.setParameter("ps-uriPath", "/ps/docs/long.psml");
    quick.run();
    String first = quick.getProcessID();
    for (int i = 0; i < 100 && PublishManager.getInstance().peek(Collections.singleton(first)).get(first).toString().contains("in-progress"); i++) {
      Thread.sleep(100);
    }
    Publisher publish = new Publisher(PublisherAction.PUBLISH);
    publish.setScript("build.xml");
    publish.setTarget("publish");
    publish.setParameter("ps-uriPath", "/ps/docs/long.psml");
    publish.setParameter("ps-param-delay", "30");
    publish.run();
    String id = publish.getProcessID();
    String jobs = control("action=checkall");
    assertTrue(jobs, jobs.contains("action=canceljob&amp;jobid=" + id));
    assertFalse(jobs, jobs.contains(first));
    assertFalse(PublishJobs.hasJob(first));
    String after = control("action=canceljob&jobid=" + id);
    assertFalse(after, after.contains("jobid=" + id));
    assertFalse(PublishJobs.hasJob(id));
  }

  @Test
  public void missingScriptIsReported() throws Exception {
    String query = control("action=query&group=" + group + "&script=missing.xml");
    assertTrue(query, query.contains("<h2>Publish Script Not Found</h2>"));
    // the engine refuses a query without a script
    query = control("action=query&group=" + group);
    assertTrue(query, query.contains("<h2>Publish Engine Unavailable</h2>") && query.contains("HTTP 400"));
  }

  @Test
  public void publisherBrowsesGroupsAndDocuments() throws Exception {
    String publisher = SecurityFilterTest.login("padmin");
    String groups = get("/ps-publisher/service/browse/groups", publisher);
    assertTrue(groups, groups.contains("<name>acme-site</name>"));
    String site = get("/ps-publisher/service/browse/group?groupid=" + group, publisher);
    Matcher folder = Pattern.compile("<id>(\\d+)</id><path>/ps/acme/site/\\*</path>").matcher(site);
    assertTrue(site, folder.find());
    // a second entry of the group's folder, made by the new folder page
    String sub = "sub" + System.nanoTime();
    assertEquals(200, send("/ps/servlet/com.obvavik.NewFolder?guri=" + folder.group(1), "folderName=" + sub).getResponseCode());
    String uris = get("/ps-publisher/service/browse/uris?guri=" + folder.group(1), publisher);
    assertTrue(uris, uris.contains("<path>/ps/acme/site/doc.psml</path>") && uris.contains("<path>/ps/acme/site/" + sub + "</path>"));
    String uri = get("/ps-publisher/service/browse/uri?uriid=" + document, publisher);
    assertTrue(uri, uri.contains("<path>/ps/acme/site/doc.psml</path>") && uri.contains("<name>acme-site</name>"));
  }

  @Test
  public void publishingBlocks() throws Exception {
    String about = block("/ps/block/~/publisher/about");
    assertTrue(about, about.contains("<about-publisher><url>http://localhost:" + TestServer.start() + "/ps-publisher/PublishEngine</url><about>"));
    String setup = block("/ps/block/~/publisher/setup?setup=true");
    assertTrue(setup, setup.contains("<publisher-setup registered=\"true\" />"));
    String logs = block("/ps/block/acme-site/publish/logs?allgroups=true");
    assertTrue(logs, logs.contains("<content type=\"block\" id=\"default\" componentid=\"publish-logs\" status=\"ok\""));
  }

  private static String block(String path) throws Exception {
    return get(path + (path.contains("?") ? "&" : "?") + "ps-transform=false", cookie);
  }

  /** GETs the path in the session (the main web app's or the publisher's) and answers its body, checking a 200. */
  private static String get(String path, String session) throws Exception {
    HttpURLConnection con = SecurityFilterTest.open(path, session);
    InputStream in = con.getResponseCode() >= 400 ? con.getErrorStream() : con.getInputStream();
    try (InputStream i = in) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      i.transferTo(out);
      assertEquals(out.toString(StandardCharsets.UTF_8), 200, con.getResponseCode());
      return out.toString(StandardCharsets.UTF_8);
    }
  }

  private static String control(String form) throws Exception {
    HttpURLConnection con = send(CONTROL, form);
    assertEquals(200, con.getResponseCode());
    try (InputStream in = con.getInputStream()) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      in.transferTo(out);
      return out.toString(StandardCharsets.UTF_8);
    }
  }

  private static HttpURLConnection send(String path, String form) throws Exception {
    HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + TestServer.start() + path).openConnection();
    con.setRequestMethod("POST");
    con.setInstanceFollowRedirects(false);
    if (cookie != null) con.setRequestProperty("Cookie", cookie);
    con.setDoOutput(true);
    con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    try (OutputStream out = con.getOutputStream()) {
      out.write(form.getBytes(StandardCharsets.UTF_8));
    }
    return con;
  }
}
