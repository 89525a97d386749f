package com.obvavik.publish;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.publish.Publisher.PublisherAction;

/**
 * The main web app (/ps) asking the publisher beside it (/ps-publisher) to publish: a job followed then
 * cancelled, a missing script, and a scheduled publication run by the scheduler loop.
 */
public final class PublishingTest {

  @Test
  public void jobIsFollowedUntilCancelled() throws Exception {
    TestServer.start();
    Publisher publish = new Publisher(PublisherAction.PUBLISH);
    publish.setScript("build.xml");
    publish.setTarget("publish");
    publish.setParameter("ps-uriPath", "/ps/docs/d.psml");
    publish.setParameter("ps-param-delay", "30");
    publish.run();
    String id = publish.getProcessID();
    assertTrue(publish.getResponse(), PublishJobs.hasJob(id));
    assertTrue(PublishJobs.getCurrentJobsAsXML().contains("<job id=\"" + id + "\" script=\"build.xml\""));
    Publisher cancel = new Publisher(PublisherAction.CANCEL);
    cancel.setProcessID(id);
    cancel.run();
    assertTrue(cancel.getResponse(), cancel.getResponse().startsWith("<peek><publish id=\"" + id + "\">"));
    assertFalse(PublishJobs.hasJob(id));
  }

  @Test
  public void missingScriptAnswersAnError() throws Exception {
    TestServer.start();
    Publisher query = new Publisher(PublisherAction.QUERY);
    query.setScript("missing.xml");
    query.run();
    assertTrue(query.getResponse(), query.getResponse().contains("<title>Publish Script Not Found</title>"));
  }

  @Test
  public void dueEventRunsThroughTheScheduler() throws Exception {
    TestServer.start();
    // The main web app's database (its settings: embedded H2 under its WEB-INF/data)
    Database db = Database.open();
    try {
      Transaction tr = new Transaction(db);
      tr.begin();
      if (DatabaseQuery.getGroupByName(db, "acme-news") == null) {
        Group grp = Group.create(db);
        grp.setName("acme-news");
        grp.insert(db);
      }
      tr.commit();
    } finally {
      db.close();
    }
    // An event due a minute ago, in the main web app's settings folder
    File webInf = new File(Files.createTempDirectory("ps").toFile(), "WEB-INF");
    new File(webInf, "config").mkdirs();
    String start = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(System.currentTimeMillis() - 60000));
    Files.write(new File(webInf, "config/publish-events.xml").toPath(), ("<publish-events><event name=\"news\" project=\"acme-news\""
        + " script=\"build.xml\" target=\"publish\" start=\"" + start + "\"/></publish-events>").getBytes(StandardCharsets.UTF_8));
    PublishScheduler.reloadAllEvents(webInf);
    File page = new File("target/test-webapp/WEB-INF/working/ps/acme/news/ps-group/published.html");
    page.delete();
    Thread loop = new Thread(PublishScheduler.getInstance().getThread());
    loop.start();
    try {
      for (int i = 0; i < 100 && !page.exists(); i++) Thread.sleep(100);
      assertTrue(page.exists());
      assertTrue(PublishScheduler.getInstance().getEvents().next().getLastStartedDate() != null);
    } finally {
      loop.interrupt();
    }
  }
}
