package com.obvavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obvavik.base.security.SecurityUtils;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.SettingsTest;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.TestDatabase;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.URI;

import com.obvavik.xref.XRefMediator;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Downloading a document, browsing and exploring its group, a generator block and moving URIs over HTTP as a member of the group and an
 * administrator, on the test server's web app folder.
 */
public class DocumentsTest {

  private static final String MOVE = "/ps/servlet/com.obvavik.MoveURIs";

  private static Long docId;

  private static Long groupId;

  private static Long guriId;

  @BeforeClass
  public static void setUp() throws Exception {
    TestServer.start();
    Settings.init(SettingsTest.context(new File("target/test-webapp").getAbsoluteFile()), true);
    TestDatabase.useTemporary();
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
      guri.setPath("/ps/public/*");
      guri = guri.insert(db);
      // the groups public and admin of a new database
      Group group = DatabaseQuery.getGroupByName(db, "public");
      group.addGroupURIs(guri);
      URI u = URI.create(db);
      u.setHost(host);
      u.setScheme("http");
      u.setPort(8080);
      u.setPath("/ps/public/notes.txt");
      u.setType("file");
      u.setExternal(false);
      u.addGroupURIs(guri);
      u = u.insert(db);
      Member mem = Member.create(db);
      mem.setUsername("jsmith");
      mem.setPassword(SecurityUtils.encodeAndSaltPassword("secret"));
      mem = mem.insert(db);
      MemberForGroup mfg = MemberForGroup.create(db);
      mfg.setMember(mem);
      group.addMembersForGroup(mfg);
      mfg.insert(db);
      Group admin = DatabaseQuery.getGroupByName(db, "admin");
      MemberForGroup mfa = MemberForGroup.create(db);
      mfa.setMember(mem);
      admin.addMembersForGroup(mfa);
      mfa.insert(db);
      tr.commit();
      docId = u.getId();
      groupId = group.getId();
      guriId = guri.getId();
    } finally {
      db.close();
    }
    File f = new File(Settings.getContextPath(), "ps/public/notes.txt");
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), "hello".getBytes(StandardCharsets.UTF_8));
    // the session cookie of the login goes with the next requests
    CookieHandler.setDefault(new CookieManager());
    assertEquals(302, TestServer.request("POST", "/ps/servlet/com.obvavik.Login", "username=jsmith&password=secret").status);
  }

  /** Stores a document of the public folder at the path. */
  private static Long uri(String path) throws Exception {
    Database db = Database.open();
    try {
      Transaction tr = new Transaction(db);
      tr.begin();
      URI u = URI.create(db);
      u.setHost(DatabaseQuery.getHostByName(db, "localhost"));
      u.setScheme("http");
      u.setPort(8080);
      u.setPath(path);
      u.setType("file");
      u = u.insert(db);
      tr.commit();
      return u.getId();
    } finally {
      db.close();
    }
  }

  @AfterClass
  public static void tearDown() {
    CookieHandler.setDefault(null);
    TestWebapp.restore();
  }

  @Test
  public void downloadsDocument() throws Exception {
    TestServer.Response res = TestServer.request("GET", "/ps/servlet/com.obvavik.Download?uri=" + docId, null);
    assertEquals(200, res.status);
    assertEquals("hello", res.body);
  }

  @Test
  public void unknownDocumentGivesNotFoundPage() throws Exception {
    TestServer.Response res = TestServer.request("GET", "/ps/servlet/com.obvavik.Download?uri=999999", null);
    assertTrue(res.body, res.body.contains("<h1>URI Not Found</h1>"));
  }

  @Test
  public void adminMovesURIsToAnotherPath() throws Exception {
    Long id = uri("/ps/public/old/a.txt");
    String form = TestServer.request("GET", MOVE, null).body;
    Matcher token = Pattern.compile("name=\"csrf-token\" value=\"([^\"]+)\"").matcher(form);
    assertTrue(form, token.find());
    TestServer.Response res = TestServer.request("POST", MOVE, "csrf-token=" + token.group(1) + "&schemeOld=http&hostOld=localhost"
        + "&portOld=8080&pathOld=/ps/public/old/&schemeNew=http&hostNew=localhost&portNew=8080&pathNew=/ps/public/new/&addGroups=");
    assertTrue(res.body, res.body.contains("<h1>URIs moved</h1>") && res.body.contains("/ps/public/new/a.txt"));
    Database db = Database.open();
    try {
      assertEquals("/ps/public/new/a.txt", DatabaseQuery.getURIById(db, id).getPath());
    } finally {
      db.close();
    }
  }

  @Test
  public void browserAnswersForGroup() throws Exception {
    TestServer.Response res = TestServer.request("GET", "/ps/servlet/com.obvavik.review.DocumentBrowser?grp=" + groupId
        + "&astree=false", null);
    assertTrue(res.body, res.body.contains("<title>Documents</title>") && res.body.contains("success"));
  }

  @Test
  public void generatorAnswersThroughLayoutBlock() throws Exception {
    TestServer.Response res = TestServer.request("GET", "/ps/block/public/group/resolvexrefs?start-thread=false&ps-transform=false", null);
    assertTrue(res.body, res.body.contains("<generator name=\"com.obvavik.group.ResolveXRefs\"><total-uris>"));
  }

  @Test
  public void explorerShowsGroup() throws Exception {
    TestServer.Response res = TestServer.request("GET", "/ps/servlet/com.obvavik.tree.ObjectExplorer?groupid=" + groupId, null);
    assertTrue(res.body, res.body.contains("<h1>Object explorer</h1>") && res.body.contains("public"));
  }

  @Test
  public void createsXRefAndLoadsIt() throws Exception {
    Long target = uri("/ps/public/target.txt");
    TestServer.Response res = TestServer.request("GET", "/ps/block/public/xref/create?uri=" + docId + "&targeturi=" + target
        + "&ps-transform=false", null);
    assertTrue(res.body, res.body.contains("<xref-creation><xref id=") && res.body.contains("uriid=\"" + target + "\""));
    res = TestServer.request("GET", "/ps/servlet/com.obvavik.xref.XRefLoaderServlet?uri=" + docId, null);
    assertTrue(res.body, res.status == 200 && res.body.contains("<uris main-uri=\"" + docId + "\">")
        && res.body.contains("<xrefs><xref id=") && res.body.contains("<id>" + target + "</id>"));
  }

  @Test
  public void xrefToMissingTargetIsRefused() throws Exception {
    TestServer.Response res = TestServer.request("GET", "/ps/block/public/xref/create?uri=" + docId + "&targeturi=999999"
        + "&ps-transform=false", null);
    assertTrue(res.body, res.body.contains("Target URI 999999 is invalid."));
    Database db = Database.open();
    try {
      XRefMediator mediator = new XRefMediator(DatabaseQuery.getGroupById(db, groupId), DatabaseQuery.getURIById(db, docId),
          null, null, db);
      mediator.setFailOnFirstError(false);
      mediator.mediateNewDocument(new ByteArrayInputStream("<d><xref href=\"missing.txt\"/></d>".getBytes(StandardCharsets.UTF_8)));
      assertEquals("[Unable to find the target of the xref to missing.txt]", mediator.getErrorsAndWarnings().toString());
    } finally {
      db.close();
    }
  }

  @Test
  public void createsFolderAndRenamesForbiddenCharacters() throws Exception {
    String folder = "/ps/servlet/com.obvavik.NewFolder?guri=" + guriId;
    assertTrue(TestServer.request("GET", folder, null).body.contains("<h1>New folder</h1>"));
    TestServer.Response res = TestServer.request("POST", folder, "folderName=a%3Cb%3E" + System.nanoTime());
    assertTrue(res.body, res.body.contains("Folder created successfully") && res.body.contains("renamed because of unsupported characters"));
    res = TestServer.request("POST", folder, "folderName=o" + System.nanoTime() + "&folderId=bad%20id%2F");
    assertTrue(res.body, res.body.contains("There are invalid characters in the Document ID."));
  }

  @Test
  public void deletesDocument() throws Exception {
    Long id = uri("/ps/public/gone.txt");
    TestServer.Response res = TestServer.request("POST", "/ps/servlet/com.obvavik.DeleteURI", "uri=" + id);
    assertTrue(res.body, res.body.contains("<h1>Document Deleted</h1>"));
    Database db = Database.open();
    try {
      assertEquals(null, DatabaseQuery.getURIById(db, id));
    } finally {
      db.close();
    }
  }

  @Test
  public void sharesEdits() throws Exception {
    TestServer.Response res = TestServer.request("GET", "/ps/block/public/psml/shareedit?uri=" + docId + "&editid=999999&ps-transform=false", null);
    assertTrue(res.body, res.body.contains("Edit was not found with ID: 999999"));
    Long id = uri("/ps/public/doc.psml");
    Files.write(new File(Settings.getContextPath(), "ps/public/doc.psml").toPath(),
        "<document><section id=\"s\"><fragment id=\"1\"><para>x</para></fragment></section></document>".getBytes(StandardCharsets.UTF_8));
    res = TestServer.request("GET", "/ps/block/public/psml/sharelatestedits?uri=" + id + "&ps-transform=false", null);
    assertTrue(res.body, res.body.contains("<edit-sharing structure=\"false\" edits=\"0\"/>"));
  }

}
