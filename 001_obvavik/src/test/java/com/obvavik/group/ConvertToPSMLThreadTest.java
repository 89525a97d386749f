package com.obvavik.group;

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
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Converting a small group from the PS standard format to PSML (the generator that starts the thread needs the
 * layout engine, so the test starts it as the generator does).
 */
public class ConvertToPSMLThreadTest {

  @ClassRule
  public static final TemporaryFolder TMP = new TemporaryFolder();

  @AfterClass
  public static void tearDown() {
    TestWebapp.restore();
  }

  @Test
  public void convertsStandardDocumentToPSML() throws Exception {
    File webapp = SettingsTest.webapp(TMP.newFolder("webapp"), "global", "sitePrefix=/ps\n");
    TestDatabase.useTemporary();
    Group group;
    Long id;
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
      guri.setPath("/ps/acme/docs/%");
      guri = guri.insert(db);
      group = Group.create(db);
      group.setName("acme-docs");
      group.addGroupURIs(guri);
      group = group.insert(db);
      Member mem = Member.create(db);
      mem.setUsername("jsmith");
      mem.insert(db);
      URI u = URI.create(db);
      u.setHost(host);
      u.setScheme("http");
      u.setPort(8080);
      u.setPath("/ps/acme/docs/a.xml");
      u.setType("file");
      u.setBehavior("standard-standard");
      u.addGroupURIs(guri);
      id = u.insert(db).getId();
      tr.commit();
    } finally {
      db.close();
    }
    File a = new File(webapp, "ps/acme/docs/a.xml");
    a.getParentFile().mkdirs();
    Files.write(a.toPath(), "<root><section id=\"intro\" format=\"text\"><para>Hello</para></section></root>".getBytes(StandardCharsets.UTF_8));

    ConvertToPSMLThread thread = ConvertToPSMLThread.newInstance("jsmith", group);
    ProcessManager.getInstance().start(thread);
    for (int i = 0; i < 400 && !thread.isFinished(); i++) Thread.sleep(50);

    assertEquals(thread.getCurrentStatus().getMessage(), ProcessStage.Status.COMPLETED, thread.getCurrentStatus().getStatus());
    String psml = new String(Files.readAllBytes(new File(webapp, "ps/acme/docs/a.psml").toPath()), StandardCharsets.UTF_8);
    assertTrue(psml, psml.contains("<fragment id=\"intro\"") && psml.contains("<para>Hello</para>"));
    db = Database.open();
    try {
      assertEquals("/ps/acme/docs/a.psml", DatabaseQuery.getURIById(db, id).getPath());
    } finally {
      db.close();
    }
  }

}
