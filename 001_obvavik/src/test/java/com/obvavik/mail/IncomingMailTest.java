package com.obvavik.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ServerSocket;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.obvavik.Initialise;
import com.obvavik.TestServer;
import com.obvavik.TestWebapp;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.TestDatabase;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Content;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

/**
 * Mail sent by SMTP to the incoming mail server that the web app starts: a reply to a comment is stored
 * as a comment, a preserved announcement is shown on its thread page, an unknown group is refused with
 * its delivery error, an auto-submitted mail is ignored. And mail going out: a notification to more
 * members than <code>maxVersionNotifications</code> is queued, and the notification thread sends it.
 */
public class IncomingMailTest {

  private static final String S = "/ps/servlet/com.obvavik.";

  private static int port;

  private static Long docId;

  private static TestMailbox mailbox;

  /** A session of the administrator. */
  private static String admin;

  private static byte[] globalBefore;

  private static Long comment;

  @BeforeClass
  public static void setUp() throws Exception {
    TestDatabase.useTemporary();
    try (ServerSocket s = new ServerSocket(0)) {
      port = s.getLocalPort();
    }
    mailbox = new TestMailbox();
    globalBefore = TestWebapp.addSettings("mailServer=true\nmailServerPort=" + port + mailbox.settings() + "maxVersionNotifications=0");
    Initialise.initMail();
    Database db = Database.open();
    try {
      Transaction tr = new Transaction(db);
      tr.begin();
      Group grp = Group.create(db);
      grp.setName("mail-docs");
      grp = grp.insert(db);
      URI doc = URI.create(db);
      Host host = Host.create(db);
      host.setName("localhost");
      doc.setHost(host.insert(db));
      doc.setScheme("http");
      doc.setPort(8080);
      doc.setPath("/ps/mail/docs/guide.xml");
      GroupURI folder = GroupURI.create(db);
      folder.setScheme("http");
      folder.setPort(8080);
      folder.setPath("/ps/mail/docs/%");
      grp.addGroupURIs(folder);
      doc.addGroupURIs(folder.insert(db));
      doc = doc.insert(db);
      Locator loc = Locator.create(db);
      loc.setFragment("default");
      loc = loc.insert(db);
      doc.addLocators(loc);
      XLink xl = XLink.create(db);
      xl.setContentTitle("First");
      xl.setContentRole("Comment");
      xl.setAccepted(true);
      xl.setDate(new Date());
      Content c = Content.create(db);
      c.setType("text/plain");
      c.setData("First text");
      xl.addContents(c);
      XLinkRule.addGroups(db, xl, Collections.singleton(grp));
      xl = xl.insert(db);
      XLinkRule.addXLink(db, xl, doc, "default", null);
      comment = xl.getId();
      docId = doc.getId();
      tr.commit();
      // The administrator
      assertEquals(200, TestServer.request("POST", S + "Setup", "firstname=Ada&surname=Admin&username=ada"
          + "&email=ada%40example.org&password=Analytical-1843").status);
      admin = TestServer.login(DatabaseQuery.getMemberByUsername(db, "ada").getId());
    } finally {
      db.close();
    }
    // A member of the group who wants each comment by mail
    assertEquals(200, TestServer.request("POST", S + "NewMemberFormDo", "firstName=Rea&surname=Der&email=reader%40example.org"
        + "&newUsername=reader&newPassword=Reading-1234&newPasswordConfirm=Reading-1234&group=mail-docs"
        + "&notification=Immediate", admin).status);
  }

  @AfterClass
  public static void tearDown() throws Exception {
    Initialise.stopMail();
    mailbox.stop();
    TestWebapp.restoreSettings(globalBefore);
    Database.closeAll();
  }

  @Test
  public void aReplyIsStoredAsACommentAndAnAutoReplyIgnored() throws Exception {
    send(comment + "-reply@localhost", "Re: First", null);
    send(comment + "-reply@localhost", "Out of office", "auto-replied");
    Database db = Database.open();
    try {
      Collection<XLink> replies = DatabaseQuery.getXLinkById(db, comment).getRepliesCol();
      assertEquals(1, replies.size());
      XLink reply = replies.iterator().next();
      assertEquals("Re: First", reply.getContentTitle());
      assertEquals("Comment", reply.getContentRole());
    } finally {
      db.close();
    }
  }

  @Test
  public void aPreservedAnnouncementIsShownOnItsThreadPage() throws Exception {
    send(docId + "-Comment--announce--preserve@localhost", "Kept whole", null);
    Long kept = null;
    Database db = Database.open();
    try {
      for (Object o : db.getPersistenceManager().getExtent(XLink.class)) {
        if ("Kept whole".equals(((XLink) o).getContentTitle())) kept = ((XLink) o).getId();
      }
    } finally {
      db.close();
    }
    TestServer.Response res = TestServer.request("GET", S + "XLinkThread?xl=" + kept, null, admin);
    assertEquals(res.body, 200, res.status);
    assertTrue(res.body, res.body.contains("From: reader@example.org") && res.body.contains("Some text"));
    // escaped once: the Message-ID's brackets show as they are
    assertTrue(res.body, res.body.contains("Message-ID: &lt;") || res.body.contains("Message-ID: &#60;"));
  }

  @Test
  public void aQueuedNotificationIsSentByTheNotificationThread() throws Exception {
    mailbox.mails.clear();
    TestServer.Response res = TestServer.request("POST", S + "InsertXLinkFormDo", "uri=" + docId + "&loc=default&role=Comment"
        + "&title=News&content=Text&groups=mail-docs&broadcast=Yes", admin);
    assertEquals(res.body, 201, res.status);
    assertTrue(res.body, res.body.contains("delivery of notifications may take some time"));
    String[] mail = mailbox.await();
    assertNotNull("no mail", mail);
    assertEquals("reader@example.org", mail[1]);
    assertTrue(mail[2], mail[2].contains("New comment by Ada Admin: News"));
  }

  @Test
  public void anUnknownGroupIsRefusedWithItsDeliveryError() throws Exception {
    try {
      send("no-such-group@localhost", "Hello", null);
      fail("The mail should be refused");
    } catch (MessagingException ex) {
      assertTrue(ex.getMessage(), ex.getMessage().contains("550 Group no-such-group not found"));
    }
  }

  private static void send(String to, String subject, String autoSubmitted) throws MessagingException {
    Properties p = new Properties();
    p.setProperty("mail.smtp.host", "localhost");
    p.setProperty("mail.smtp.port", String.valueOf(port));
    MimeMessage m = new MimeMessage(Session.getInstance(p));
    m.setFrom(new InternetAddress("reader@example.org", false));
    m.setRecipient(Message.RecipientType.TO, new InternetAddress(to, false));
    m.setSubject(subject);
    m.setText("Some text");
    if (autoSubmitted != null) m.setHeader("Auto-Submitted", autoSubmitted);
    Transport.send(m);
  }
}
