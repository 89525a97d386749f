/*
 * Builds a group with two documents in a temporary database and web app, writes one document that
 * refers to the other and to a missing file, then runs the cross-reference thread through the
 * process manager. When it finishes, the test checks that it completed, that one reference was
 * reported unresolved, and how the document on disk was rewritten.
 */
package com.obvavik.thread;

import static org.junit.Assert.assertEquals;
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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Resolving the cross-references of a group's documents (the generator that starts the thread needs the layout
 * engine, so the test starts it as the generator does).
 */
public class ResolveXRefsThreadTest {

  @ClassRule
  public static final TemporaryFolder TMP = new TemporaryFolder();

  @AfterClass
  public static void tearDown() {
    TestWebapp.restore();
  }

  @Test
  public void resolvesKnownTargetAndWarnsOfMissingOne() throws Exception {
    // The web app needs a site prefix of /ps so that the stored paths, which begin with /ps, map
    // to files under the folder.
    File webapp = SettingsTest.webapp(TMP.newFolder("webapp"), "global", "sitePrefix=/ps\n");
    TestDatabase.useTemporary();
    Group group;
    Long target;
    Database db = Database.open();
    try {
      Transaction tr = new Transaction(db);
      tr.begin();
      Host host = Host.create(db);
      host.setName("localhost");
      host = host.insert(db);
      GroupURI guri = GroupURI.create(db);
      guri.setHost(host);
      guri.setScheme("http");
      guri.setPort(8080);
      // The trailing percent sign makes this group URI cover every document under the docs folder.
      guri.setPath("/ps/acme/docs/%");
      guri = guri.insert(db);
      group = Group.create(db);
      group.setName("acme-docs");
      group.addGroupURIs(guri);
      group = group.insert(db);
      // The target ID is kept to check the attribute the thread writes into the referring
      // document.
      target = uri(db, host, guri, "/ps/acme/docs/b.xml").getId();
      uri(db, host, guri, "/ps/acme/docs/a.xml");
      tr.commit();
    } finally {
      db.close();
    }
    File a = new File(webapp, "ps/acme/docs/a.xml");
    a.getParentFile().mkdirs();
    // There are three references: a plain one to b.xml, one to a file with no stored URI, and one
    // to b.xml with a query and a fragment; only one unresolved reference is expected, so the
    // third must resolve to b.xml as well.
    Files.write(a.toPath(), "<root><section id=\"s\"><xref href=\"b.xml\">B</xref><xref href=\"missing.xml\">M</xref><xref href=\"b.xml?v=1#s\">Q</xref></section></root>"
        .getBytes(StandardCharsets.UTF_8));
    Files.write(new File(webapp, "ps/acme/docs/b.xml").toPath(), "<root/>".getBytes(StandardCharsets.UTF_8));

    ResolveXRefsThread thread = ResolveXRefsThread.newInstance("admin", group);
    ProcessManager.getInstance().start(thread);
    // Polls every 50 ms for at most 200 rounds, about ten seconds; a thread that has not finished
    // by then fails the status check below.
    for (int i = 0; i < 200 && !thread.isFinished(); i++) Thread.sleep(50);

    assertEquals(ProcessStage.Status.COMPLETED, thread.getCurrentStatus().getStatus());
    assertTrue(thread.getCurrentStatus().getMessage(), thread.getCurrentStatus().getMessage().contains("1 cross-reference(s) unresolved"));
    String resolved = new String(Files.readAllBytes(a.toPath()), StandardCharsets.UTF_8);
    assertTrue(resolved, resolved.contains("uriid=\"" + target + "\""));
    // The reference that cannot be resolved must be left exactly as written.
    assertTrue(resolved, resolved.contains("<xref href=\"missing.xml\">M</xref>"));
  }

  /** A document in the PS standard format. */
  private static URI uri(Database db, Host host, GroupURI guri, String path) throws Exception {
    // Each document is tied to the group's URI so the thread finds it among the group's documents.
    URI u = URI.create(db);
    u.setHost(host);
    u.setScheme("http");
    u.setPort(8080);
    u.setPath(path);
    u.setType("file");
    u.setBehavior("standard-default");
    u.addGroupURIs(guri);
    return u.insert(db);
  }

}
