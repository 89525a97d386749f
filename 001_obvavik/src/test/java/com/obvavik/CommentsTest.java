/*
 * Tests the comment pages of the web app over HTTP, against a temporary database, a local mail
 * receiver and an index started once for the whole class. The setUp method builds one host, one
 * group named "cm-docs" with a folder, one document in that folder with a "default" locator, and
 * three members. It keeps their IDs in MEMBERS, which login later turns into sessions. The helper
 * methods write and read the database directly, each opening and closing its own connection, so
 * the servlets and the checks see committed rows. Requests go through TestServer, and tearDown
 * puts back the settings saved at setUp.
 */
package com.obvavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.obvavik.base.rule.MemberForGroupRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.rule.Role;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.TestDatabase;
import com.obvavik.mail.TestMailbox;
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
import com.obvavik.db.model.Moderator;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.flint.IndexMasterTest;

/**
 * The comment pages over HTTP: thread, list, seed page, labels page, the insert and accept forms, the
 * acceptance of a pending comment by a moderator (sent on to the comment's page), and deletion,
 * which only the author or a moderator may do, as for edits; a broadcast edit is mailed to the
 * members who asked for it. Documents loaded through the loading zone: comments with labels, the labels of the last
 * days, the edit form and an edit with an xref; comments to a group go to its general discussion page.
 */
public class CommentsTest {

  /**
   * Prefix of the servlet paths; a servlet name is appended to it, so S + "XLinkThread" gives
   * "/ps/servlet/com.obvavik.XLinkThread".
   */
  private static final String S = "/ps/servlet/com.obvavik.";

  /**
   * ID of the one document set up at class start; the comment helpers attach every XLink they
   * create to one of its locators.
   */
  private static Long uri;

  /** The local SMTP receiver the web app mails to. */
  private static TestMailbox mailbox;

  /**
   * Settings bytes returned by addSettings in setUp, handed back to restoreSettings in tearDown so
   * later test classes do not see the mail settings.
   */
  private static byte[] globalBefore;

  /** Member IDs by username. */
  private static final Map<String, Long> MEMBERS = new HashMap<>();

  @BeforeClass
  public static void setUp() throws Exception {
    // Switching to the temporary database comes first, before the mailbox, the settings or any
    // Database.open call in this class.
    TestDatabase.useTemporary();
    mailbox = new TestMailbox();
    // Joins the receiver's own settings with a sender setting, so that mail from the web app
    // reaches this mailbox.
    globalBefore = TestWebapp.addSettings(mailbox.settings() + "emailSender=ps@example.org");
    // the documents loaded by an earlier run go
    FileUtils.deleteDirectory(new File(Settings.getContextPath(), "ps/cm"));
    IndexMasterTest.start();
    Database db = Database.open();
    // All setup rows commit together; if a step throws, the finally block closes the database
    // without the commit.
    try {
      Transaction tr = new Transaction(db);
      tr.begin();
      Host host = Host.create(db);
      host.setName("localhost");
      host = host.insert(db);
      Group grp = Group.create(db);
      grp.setName("cm-docs");
      // Flags "t"; the moderated helper swaps them to "tg" and back to "t" for the one test that
      // needs a moderated group.
      grp.setFlags("t");
      grp = grp.insert(db);
      GroupURI folder = GroupURI.create(db);
      folder.setHost(host);
      folder.setScheme("http");
      folder.setPort(8080);
      // The folder path ends in "%", and the document below is tied to this folder through
      // addGroupURIs, which is how it belongs to the group.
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
      // The "default" fragment matches the loc=default parameter that most forms in the tests
      // send.
      loc.setFragment("default");
      loc = loc.insert(db);
      doc.addLocators(loc);
      // Three roles: "author" writes the helper's comments, "other" is a plain member, and "moder"
      // gets moderator rights below.
      for (String name : new String[] { "author", "other", "moder" }) {
        Member m = Member.create(db);
        m.setUsername(name);
        m.setFirstName(name);
        m.setSurname("Tester");
        m.setEmail(name + "@example.org");
        m = m.insert(db);
        // Only "other" registers with notification "Immediate"; the rest get "None", so a
        // broadcast edit mails exactly one member.
        MemberForGroup mfg = MemberForGroupRule.register(db, tr, m, grp, "other".equals(name) ? "Immediate" : "None", false,
            null, true);
        // Adds the moderator bits to the existing editor flags rather than replacing them; the 403
        // and 200 pairs in the accept, delete and edit tests rest on this difference between
        // "moder" and "other".
        if ("moder".equals(name)) mfg.setEditorFlags(Role.MODERATOR.updateFlags(mfg.getEditorFlags()));
        MEMBERS.put(name, m.getId());
      }
      tr.commit();
      // The ID is read after the commit and kept for every test.
      uri = doc.getId();
    } finally {
      db.close();
    }
  }

  @AfterClass
  public static void tearDown() throws Exception {
    // Settings go back first, then the mail receiver stops, then every open database closes.
    TestWebapp.restoreSettings(globalBefore);
    mailbox.stop();
    Database.closeAll();
  }

  @Test
  public void threadListSeedPageAndLabels() throws Exception {
    // Written straight to the database as already accepted, so the thread page has something to
    // show without going through the insert form.
    Long xl = comment("How to install", true, null);
    TestServer.Response res = TestServer.request("GET", S + "XLinkThread?xl=" + xl, null, login("other"));
    assertEquals(200, res.status);
    assertTrue(res.body, res.body.contains("How to install") && res.body.contains("DeleteXLink"));
    // The layout page of the thread (where AcceptPosition and GoToPage send to) includes its view
    res = TestServer.request("GET", "/ps/fullpage/cm-docs/comment/thread?xlink.id=" + xl, null, login("other"));
    assertEquals(res.body, 200, res.status);
    assertTrue(res.body, res.body.contains("How to install") && res.body.contains("/ps/servlet/com.obvavik.DeleteXLink"));
    res = TestServer.request("GET", S + "XLinksForURI?uri=" + uri, null, login("other"));
    assertEquals(200, res.status);
    assertTrue(res.body, res.body.contains("How to install"));
    // A second XLink with role "Documentation"; the seed page below must show it but not the
    // "Comment" created above.
    comment("Install notes", true, null, "Documentation");
    res = TestServer.request("GET", S + "SeedPage?uri=" + uri + "&frag=default", null, login("other"));
    assertEquals(200, res.status);
    assertTrue(res.body, res.body.contains("Install notes") && !res.body.contains("How to install"));
    // Not logged in: no thread
    assertEquals(401, TestServer.request("GET", S + "XLinkThread?xl=" + xl, null, null).status);
  }

  @Test
  public void insertFormPostsTheComment() throws Exception {
    TestServer.Response res = TestServer.request("GET", S + "InsertXLinkForm?uri=" + uri + "&loc=default&role=Comment", null, login("author"));
    assertEquals(200, res.status);
    assertTrue(res.body, res.body.contains("com.obvavik.InsertXLinkFormDo") && res.body.contains("name=\"content\""));
  }

  @Test
  public void pendingCommentIsAcceptedByAModerator() throws Exception {
    // Stored as not accepted, so it is pending and can still be accepted.
    Long xl = comment("Pending question", false, null);
    // Only a moderator may accept
    assertEquals(403, TestServer.request("GET", S + "AcceptPosition?xl=" + xl, null, login("other")).status);
    TestServer.Response res = TestServer.request("GET", S + "AcceptPosition?xl=" + xl, null, login("moder"));
    assertEquals(302, res.status);
    // After accepting, the moderator is redirected to the thread layout page of that XLink.
    assertTrue(res.location, res.location.endsWith("/ps/fullpage/cm-docs/comment/thread?xlink.id=" + xl));
    res = TestServer.request("GET", S + "AcceptForm?xl=" + xl + "&uri=" + uri + "&loc=default", null, login("moder"));
    assertEquals(200, res.status);
    assertTrue(res.body, res.body.contains("com.obvavik.AcceptFormDo") && res.body.contains("acceptRole"));
    // An accepted comment needs no acceptance
    Long done = comment("Answered question", true, null);
    res = TestServer.request("GET", S + "AcceptPosition?xl=" + done, null, login("moder"));
    assertTrue(res.body, res.body.contains("Comment Already Accepted"));
  }

  @Test
  public void onlyTheAuthorOrAModeratorMayDelete() throws Exception {
    Long first = comment("First", true, null);
    Long second = comment("Second", true, null);
    // The refusal must leave the XLink in place, which the next line checks.
    assertEquals(403, TestServer.request("POST", S + "DeleteXLink", "xl=" + first, login("other")).status);
    assertNotNull(xlink(first));
    TestServer.Response res = TestServer.request("POST", S + "DeleteXLink", "xl=" + first, login("author"));
    assertTrue(res.body, res.body.contains("Comment Deleted"));
    assertNull(xlink(first));
    TestServer.request("POST", S + "DeleteXLink", "xl=" + second, login("moder"));
    assertNull(xlink(second));
    // Deleted already: asks for a reload
    res = TestServer.request("POST", S + "DeleteXLink", "xl=" + second, login("moder"));
    assertTrue(res.body, res.body.contains("already been deleted"));
  }

  @Test
  public void editFormAndItsHandler() throws Exception {
    Long xl = comment("Draft wording", true, null);
    TestServer.Response res = TestServer.request("GET", S + "EditXLinkForm?xl=" + xl, null, login("author"));
    assertEquals(200, res.status);
    assertTrue(res.body, res.body.contains("com.obvavik.EditXLinkFormDo") && res.body.contains("Draft wording"));
    // Form body in URL encoding; a "+" stands for a space, so the new title is "Final wording".
    String form = "xl=" + xl + "&role=Comment&title=Final+wording&content=Final+text&groups=cm-docs";
    // Only the author or a moderator may edit
    assertEquals(403, TestServer.request("POST", S + "EditXLinkFormDo", form, login("other")).status);
    assertEquals("Draft wording", xlink(xl).getContentTitle());
    // Emptied here so that the count below holds only the mail caused by this broadcast.
    mailbox.mails.clear();
    res = TestServer.request("POST", S + "EditXLinkFormDo", form + "&broadcast=Yes", login("author"));
    assertEquals(res.body, "Final wording", xlink(xl).getContentTitle());
    // The member whose notification is Immediate is told by mail
    assertEquals(1, mailbox.mails.size());
    // Each mail is an array; in these checks element 1 is the recipient and element 2 carries the
    // new title.
    assertEquals("other@example.org", mailbox.mails.get(0)[1]);
    assertTrue(mailbox.mails.get(0)[2], mailbox.mails.get(0)[2].contains("Final wording"));
  }

  @Test
  public void moderatorAcceptsWithTheAcceptForm() throws Exception {
    Long xl = comment("Waiting comment", false, null);
    String form = "xl=" + xl + "&uri=" + uri + "&loc=default&acceptRole=Comment&acceptTitle=Accepted+comment&groups=cm-docs";
    assertEquals(403, TestServer.request("POST", S + "AcceptFormDo", form, login("other")).status);
    TestServer.Response res = TestServer.request("POST", S + "AcceptFormDo", form, login("moder"));
    XLink accepted = xlink(xl);
    assertTrue(res.status + " " + res.body, accepted.getAccepted());
    assertEquals("Accepted comment", accepted.getContentTitle());
  }

  @Test
  public void insertACommentAndAReply() throws Exception {
    String form = "uri=" + uri + "&loc=default&role=Comment&title=Posted+question&content=Why%3F&groups=cm-docs";
    // The moderator's own comment in its group needs no acceptance
    TestServer.Response res = TestServer.request("POST", S + "InsertXLinkFormDo", form, login("moder"));
    assertEquals(res.body, 201, res.status);
    // lastXLink returns the XLink with the highest ID, which is the new one only while nothing
    // else is inserted in between.
    XLink posted = lastXLink();
    assertEquals("Posted question", posted.getContentTitle());
    assertTrue(posted.getAccepted());
    // A reply names its parent through "reply" instead of uri and loc.
    res = TestServer.request("POST", S + "InsertXLinkFormDo", "reply=" + posted.getId() + "&role=Comment&title=Re&content=Because&groups=cm-docs",
        login("moder"));
    assertEquals(res.body, 201, res.status);
    Database db = Database.open();
    try {
      XLink reply = lastXLink(db);
      assertEquals("Re", reply.getContentTitle());
      // The reply's first reply-to XLink must be the posted question.
      assertEquals(posted.getId(), reply.getReplyTos().next().getId());
      // A reply stands where its thread does: its thread page shows, and it can be deleted
      res = TestServer.request("GET", S + "XLinkThread?xl=" + reply.getId(), null, login("moder"));
      assertTrue(res.body, res.status == 200 && res.body.contains("Posted question"));
      res = TestServer.request("POST", S + "DeleteXLink", "xl=" + reply.getId(), login("moder"));
      assertTrue(res.body, res.body.contains("Comment Deleted"));
    } finally {
      db.close();
    }
  }

  @Test
  public void aModeratedGroupHoldsANewComment() throws Exception {
    String form = "uri=" + uri + "&loc=default&role=Comment&title=Held+comment&content=Text&groups=cm-docs";
    TestServer.Response res;
    // The group is made moderated only around this request; the finally block turns it back so the
    // other tests see an unmoderated group even if the request throws.
    moderated(true);
    try {
      res = TestServer.request("POST", S + "InsertXLinkFormDo", form, login("other"));
    } finally {
      moderated(false);
    }
    // A held comment answers 200 with a page naming the moderator, not the 201 of a published one.
    assertEquals(res.body, 200, res.status);
    assertTrue(res.body, res.body.contains("Moderator"));
    XLink held = lastXLink();
    assertEquals("Held comment", held.getContentTitle());
    // The comment is stored but stays unaccepted until a moderator acts.
    assertTrue(!held.getAccepted());
  }

  @Test
  public void anEmptyTitleShowsTheErrorPage() throws Exception {
    // An empty title answers 400 with the details error page.
    String form = "uri=" + uri + "&loc=default&role=Comment&title=&content=Text&groups=cm-docs";
    TestServer.Response res = TestServer.request("POST", S + "InsertXLinkFormDo", form, login("author"));
    assertEquals(400, res.status);
    assertTrue(res.body, res.body.contains("Some Details Not Specified"));
  }

  @Test
  public void editAFragment() throws Exception {
    // The URL-encoded content is "<body><para>Edited</para></body>", and contentXRef=No leaves any
    // xrefs unread.
    String form = "uri=" + uri + "&loc=default&group=cm-docs&groups=cm-docs&role=Documentation&title=New+text"
        + "&contentType=text/xml&contentXRef=No&content=%3Cbody%3E%3Cpara%3EEdited%3C%2Fpara%3E%3C%2Fbody%3E";
    // Not well-formed: refused
    TestServer.Response res = TestServer.request("POST", S + "InsertEditXLink", form.replace("%3C%2Fbody%3E", ""), login("moder"));
    assertTrue(res.body, res.body.contains("Invalid Format"));
    res = TestServer.request("POST", S + "InsertEditXLink", form, login("moder"));
    assertTrue(res.body, res.body.contains("Comment Inserted"));
    Database db = Database.open();
    try {
      XLink edit = lastXLink(db);
      assertEquals("Documentation", edit.getContentRole());
      assertTrue(edit.getContents().next().getData().contains("Edited"));
    } finally {
      db.close();
    }
  }

  @Test
  public void aFragmentEditBreakingTheKitSchematronIsRefused() throws Exception {
    // Writes a schematron file into the web app's template folder under the name that
    // contentSchematron names; the finally block deletes it so other tests do not validate against
    // it.
    Path sch = Paths.get(TestServer.context().getServletContext().getRealPath("/WEB-INF/template/default"),
        "InsertXLink", "Schematron", "cm-test.sch");
    Files.createDirectories(sch.getParent());
    // The rule asserts that each para has non-blank text, and the posted content is a single empty
    // para.
    Files.write(sch, ("<schema xmlns='http://purl.oclc.org/dsdl/schematron'><pattern><rule context='para'>"
        + "<assert test='normalize-space(.)'>A para needs text</assert></rule></pattern></schema>").getBytes(StandardCharsets.UTF_8));
    try {
      String form = "uri=" + uri + "&loc=default&group=cm-docs&groups=cm-docs&role=Documentation&title=Empty"
          + "&contentType=text/xml&contentXRef=No&contentSchematron=cm-test.sch&content=%3Cbody%3E%3Cpara%2F%3E%3C%2Fbody%3E";
      TestServer.Response res = TestServer.request("POST", S + "InsertEditXLink", form, login("moder"));
      assertTrue(res.body, res.body.contains("Schematron Validation") && res.body.contains("A para needs text"));
    } finally {
      Files.delete(sch);
    }
  }

  @Test
  public void commentWithLabelsAndAnAmpersandOnALoadedDocument() throws Exception {
    // Loads a new document through the loading zone; the returned ID is then used as the uri
    // parameter of the comment form.
    Long doc = LoadedDocuments.load(login("moder"), "cm-docs", "/ps/cm/docs", "tom.xml", "<doc><para>Hi</para></doc>");
    // "%26" encodes the ampersand in the title, and labels is sent twice to give two labels.
    String form = "uri=" + doc + "&loc=default&role=Comment&title=Tom+%26+Jerry&content=Chase&groups=cm-docs&labels=red&labels=blue";
    TestServer.Response res = TestServer.request("POST", S + "InsertXLinkFormDo", form, login("moder"));
    assertEquals(res.body, 201, res.status);
    Long xl = lastXLink().getId();
    res = TestServer.request("POST", S + "InsertXLinkFormDo", "reply=" + xl + "&role=Comment&title=Re&content=Caught&groups=cm-docs",
        login("moder"));
    assertEquals(res.body, 201, res.status);
    // On each of the three pages the ampersand must come back escaped as "&amp;"; the reply text
    // "Caught" is only expected on the two thread pages, not on the edit form.
    for (String page : new String[] { S + "XLinkThread?xl=" + xl, "/ps/fullpage/cm-docs/comment/thread?xlink.id=" + xl,
        S + "EditXLinkForm?xl=" + xl }) {
      res = TestServer.request("GET", page, null, login("moder"));
      assertEquals(res.body, 200, res.status);
      assertTrue(res.body, res.body.contains("Tom &amp; Jerry") && (page.contains("Edit") || res.body.contains("Caught")));
    }
  }

  @Test
  public void labelsOfTheLastDaysLeaveTheXRefsOut() throws Exception {
    Long doc = LoadedDocuments.load(login("moder"), "cm-docs", "/ps/cm/docs", "labelled.xml", "<doc/>");
    String form = "uri=" + doc + "&loc=default&role=Comment&title=Todo&content=Do&groups=cm-docs&labels=urgent&labels=later";
    assertEquals(201, TestServer.request("POST", S + "InsertXLinkFormDo", form, login("moder")).status);
    // Creates an xref from the loaded document to the setup document with the label "xref-label";
    // ps-transform=false returns the raw XML checked next.
    TestServer.Response res = TestServer.request("GET", "/ps/block/cm-docs/xref/create?uri=" + doc + "&targeturi=" + uri
        + "&labels=xref-label&ps-transform=false", null, login("moder"));
    assertTrue(res.body, res.body.contains("<xref-creation><xref id="));
    res = TestServer.request("GET", S + "label.ListLabels?days-ago=1", null, login("other"));
    assertEquals(200, res.status);
    // Labels of the last day include the comment's two labels but not the xref's label.
    assertTrue(res.body, res.body.contains("<dd>urgent</dd>") && res.body.contains("<dd>later</dd>") && !res.body.contains("xref-label"));
    // A days-ago of 0 answers 400.
    assertEquals(400, TestServer.request("GET", S + "label.ListLabels?days-ago=0", null, login("other")).status);
  }

  @Test
  public void aCommentToAGroupGoesToItsGeneralDiscussion() throws Exception {
    Long group;
    Database db = Database.open();
    try {
      group = DatabaseQuery.getGroupByName(db, "cm-docs").getId();
    } finally {
      db.close();
    }
    // The form is asked for a group rather than a document, and it points at the group's general
    // discussion page.
    TestServer.Response res = TestServer.request("GET", S + "InsertXLinkForm?grp=" + group, null, login("moder"));
    assertEquals(res.body, 200, res.status);
    assertTrue(res.body, res.body.contains("/ps/servlet/com.obvavik.general/cm-docs"));
    String form = "groupName=cm-docs&role=Comment&title=For+all&content=Hi&groups=cm-docs";
    // Posted twice so the check below can show that both comments share one discussion page: its
    // first locator must hold 2 XLinks.
    for (int i = 0; i < 2; i++) {
      res = TestServer.request("POST", S + "InsertXLinkFormDo", form, login("moder"));
      assertEquals(res.body, 201, res.status);
    }
    db = Database.open();
    try {
      URI page = URIRule.getURIByXLink(lastXLink(db));
      assertEquals("/ps/servlet/com.obvavik.general/cm-docs", page.getPath());
      assertEquals(2, page.getLocatorsCol().iterator().next().getXLinksForLocatorCol(null).size());
    } finally {
      db.close();
    }
  }

  @Test
  public void editFormOfALoadedDocumentAndAnEditWithAnXRef() throws Exception {
    Long doc = LoadedDocuments.load(login("moder"), "cm-docs", "/ps/cm/docs", "target.xml", "<doc><para>Target</para></doc>");
    // Fragment "s1" is named in the request for the form.
    TestServer.Response res = TestServer.request("GET", S + "InsertEditXLinkForm?uri=" + doc + "&loc=s1&group=cm-docs", null, login("moder"));
    assertEquals(res.body, 200, res.status);
    assertTrue(res.body, res.body.contains("com.obvavik.InsertEditXLink\""));
    // A fragment of the document that has no locator yet
    String form = "uri=" + uri + "&loc=s2&group=cm-docs&groups=cm-docs&role=Documentation&title=Linked&contentType=text/xml"
        + "&contentXRef=Yes&content=%3Cbody%3E%3Cpara%3E%3Cxref+href%3D%22target.xml%22%2F%3E%3C%2Fpara%3E%3C%2Fbody%3E";
    res = TestServer.request("POST", S + "InsertEditXLink", form, login("moder"));
    assertTrue(res.body, res.body.contains("Comment Inserted"));
    res = TestServer.request("GET", S + "xref.XRefLoaderServlet?uri=" + uri, null, login("moder"));
    // The xref list of the setup document must now contain the loaded document's ID as a target.
    assertTrue(res.body, res.body.contains("<id>" + doc + "</id>"));
  }

  // Helpers -------------------------------------------------------------------------------------

  /** Adds a comment of the author on the document. */
  private static Long comment(String title, boolean accepted, String label) throws Exception {
    // Uses the role "Comment"; only the seed page test passes another role.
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
      // The accepted flag decides whether the XLink is pending, as in the acceptance tests.
      xl.setAccepted(accepted);
      xl.setDate(new Date());
      xl.setMember(DatabaseQuery.getMemberById(db, MEMBERS.get("author")));
      // The label is stored as a "label=" property only when given; every call shown passes null.
      if (label != null) xl.setProperties("label=" + label);
      // The XLink is inserted first, then its content, group link and locator link are each
      // inserted against it, all inside one transaction.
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
      // Attaches to the first locator the document returns, the "default" one from setUp while no
      // other locator has been added to it.
      lfx.setLocator(DatabaseQuery.getURIById(db, uri).getLocatorsCol().iterator().next());
      lfx.setXlink(xl);
      lfx.insert(db);
      tr.commit();
      return xl.getId();
    } finally {
      db.close();
    }
  }

  /** @return the XLink stored last. */
  private static XLink lastXLink() throws Exception {
    Database db = Database.open();
    try {
      return lastXLink(db);
    } finally {
      db.close();
    }
  }

  private static XLink lastXLink(Database db) {
    XLink last = null;
    // Scans every stored XLink and keeps the one with the highest ID; an empty store returns null.
    for (Object o : db.getPersistenceManager().getExtent(XLink.class)) {
      XLink xl = (XLink) o;
      if (last == null || xl.getId() > last.getId()) last = xl;
    }
    return last;
  }

  /** Makes "moder" the moderator of the group who accepts the comments of others (group flag "g"), or not. */
  private static void moderated(boolean on) throws Exception {
    Database db = Database.open();
    try {
      Transaction tr = new Transaction(db);
      tr.begin();
      Group grp = DatabaseQuery.getGroupByName(db, "cm-docs");
      // "tg" when on and "t" when off, so turning it off puts back the flags set in setUp.
      grp.setFlags(on ? "tg" : "t");
      for (Iterator<MemberForGroup> i = grp.getMembersForGroup(); i.hasNext();) {
        MemberForGroup mfg = i.next();
        // Only the moderator's membership changes: it gets a new Moderator row when on and none
        // when off.
        if (mfg.getMember().getId().equals(MEMBERS.get("moder"))) mfg.setModerator(on ? Moderator.create(db).insert(db) : null);
      }
      tr.commit();
    } finally {
      db.close();
    }
  }

  @Test
  public void anAttachmentSentWithoutLengthOverTheMaximumIsRefused() throws Exception {
    // Lowers the upload limit to 2000 for this test only; the finally block puts the previous
    // settings back.
    byte[] before = TestWebapp.addSettings("maxUploadSize=2000");
    try {
      HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + TestServer.start() + S
          + "InsertXLinkFormDo?groupName=cm-docs&uri=" + uri + "&role=Comment&title=Big").openConnection();
      con.setRequestMethod("POST");
      // The session ID from login is sent as the JSESSIONID cookie, since this request goes
      // through HttpURLConnection rather than TestServer.request.
      con.setRequestProperty("Cookie", "JSESSIONID=" + login("author"));
      con.setRequestProperty("Content-Type", "multipart/form-data; boundary=XX");
      // Chunked streaming sends no Content-Length, so the server cannot refuse the body from its
      // declared size and must count it.
      con.setChunkedStreamingMode(512);
      con.setDoOutput(true);
      try (OutputStream out = con.getOutputStream()) {
        // The file part holds 3000 "x" characters, built by filling 3000 null chars with 'x',
        // which is over the 2000 limit.
        out.write(("--XX\r\nContent-Disposition: form-data; name=\"file\"; filename=\"big.txt\"\r\n"
            + "Content-Type: text/plain\r\n\r\n" + new String(new char[3000]).replace('\0', 'x') + "\r\n--XX--\r\n")
            .getBytes(StandardCharsets.UTF_8));
      }
      // The oversized body is expected to end in a 500.
      assertEquals(500, con.getResponseCode());
    } finally {
      TestWebapp.restoreSettings(before);
    }
  }

  /**
   * Reads the XLink by ID through a fresh connection, so the check sees what the servlet
   * committed; the delete tests expect null once it is gone.
   */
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
    // Looks up the member ID by username and returns the ID of a new session; an unknown username
    // gives a null ID to TestServer.login.
    return TestServer.login(MEMBERS.get(username));
  }

}
