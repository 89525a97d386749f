/*
 * Drives a running test server through its HTTP forms and block URLs as one logged-in
 * administrator, then checks the answers and the database rows those requests leave. The class
 * setup starts the server, points settings at the test web app, switches to a temporary database,
 * clears the project folder on disk and installs a cookie manager so the setup login's session
 * follows later requests. It then builds shared fixtures: a project, a group with its default
 * group URI, a folder and three documents, whose IDs sit in static fields. The helpers group,
 * document and uri each open and close their own connection to read what the server wrote. Tests
 * reuse the shared IDs, and those that change data make their own groups or documents.
 */
package com.obvavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.SettingsTest;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.TestDatabase;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;

import java.io.File;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Documents and folders over HTTP as the administrator of a new install, in a project and groups made with the
 * program's own forms: folders, new documents from the default kit's document template, download, the
 * browser, the explorer, cross-references, conversion to PSML, sharing edits, moving URIs and deletion.
 */
public class DocumentsTest {

  /**
   * Each servlet request in this class is this prefix plus a class name relative to the package,
   * such as Setup or review.DocumentBrowser.
   */
  private static final String S = "/ps/servlet/com.obvavik.";

  /**
   * Form fields shared by the project and its groups; group() rewrites defaultFolder so each group
   * gets a subfolder, e.g. name docs gives /ps/dt/docs/.
   */
  private static final String PROJECT = "description=Project&owner=dt&control=admin&defaultHost=localhost"
      + "&defaultScheme=http&defaultPort=8080&defaultFolder=/ps/dt/";

  /**
   * ID of the group dt-docs, which holds the shared documents.
   */
  private static Long groupId;

  /**
   * ID of that group's default group URI, under which NewFolder and the second document are made.
   */
  private static Long guriId;

  /**
   * Document first.xml in the group folder, made with no cross-references.
   */
  private static Long first;

  /**
   * Document made from an unsafe file name and stored as sec_ond.xml, with an xref to first.xml.
   */
  private static Long second;

  /**
   * Document third.xml, inside the specs subfolder.
   */
  private static Long third;

  /** The answer of NewDocument to the second document. */
  private static String created;

  /**
   * Setup comes before NewProject because it makes the administrator and logs in, and the cookie
   * manager keeps that session for every later form.
   */
  @BeforeClass
  public static void setUp() throws Exception {
    TestServer.start();
    File webapp = new File("target/test-webapp").getAbsoluteFile();
    Settings.init(SettingsTest.context(webapp), true);
    // Requests from here on use a temporary database, so runs don't share rows.
    TestDatabase.useTemporary();
    // One open and close readies the temporary database before the first request.
    Database.open().close();
    // Removes files from an earlier run so the folder and documents can be made again under the
    // same names.
    FileUtils.deleteDirectory(new File(webapp, "ps/dt"));
    // the session cookie of the setup's login goes with the next requests
    CookieHandler.setDefault(new CookieManager());
    assertEquals(200, TestServer.request("POST", S + "Setup",
        "firstname=Ada&surname=Lovelace&username=ada&email=ada%40example.com&password=Analytical-1843").status);
    // The project is named dt, so its groups are named dt-<name>, which group() relies on when it
    // looks them up.
    assertEquals(200, TestServer.request("POST", S + "NewProject", "name=dt&addMember=no&" + PROJECT).status);
    groupId = group("docs");
    Database db = Database.open();
    try {
      // The default group URI of dt-docs decides where NewFolder and the second document land.
      guriId = GroupURIRule.getDefaultGroupURI(DatabaseQuery.getGroupById(db, groupId)).getId();
    } finally {
      db.close();
    }
    // Creates /ps/dt/docs/specs, which the third document and the folder checks rely on.
    assertTrue(TestServer.request("POST", S + "NewFolder?guri=" + guriId, "folderName=specs").body.contains("Folder created successfully"));
    first = document("dt-docs", "first", "");
    // The file name holds a character the form replaces, so the document is stored as sec_ond.xml.
    // xref2 names a file that does not exist, and the answer kept in created must report both.
    created = TestServer.request("POST", S + "NewDocument", "grp=" + groupId + "&guri=" + guriId
        + "&template=Standard&filename=sec%3Cond&groups=dt-docs&xref1=first.xml&xref2=missing.xml").body;
    // Looked up by the renamed path, since the form replaced the character.
    second = uri("/ps/dt/docs/sec_ond.xml");
    // With &folder=specs, document() sends no guri, and the file goes into the subfolder.
    third = document("dt-docs", "third", "&folder=specs");
  }

  @AfterClass
  public static void tearDown() throws Exception {
    // Drops the cookie manager so its session cookie does not go with requests made after this
    // class.
    CookieHandler.setDefault(null);
    TestWebapp.restore();
  }

  /**
   * Makes a group of the project with the form NewGroup (it commits after it answers).
   *
   * @return its ID.
   */
  private static Long group(String name) throws Exception {
    // PROJECT's defaultFolder /ps/dt/ becomes /ps/dt/<name>/ for the new group.
    TestServer.Response res = TestServer.request("POST", S + "NewGroup", "folderGroup=dt&name=" + name
        + "&indexed=false&addMember=no&" + PROJECT.replace("/ps/dt/", "/ps/dt/" + name + "/"));
    // The body is the failure message, so a refused form shows its page.
    assertEquals(res.body, 200, res.status);
    // NewGroup commits after answering, so the row may not exist yet. It polls up to 50 times, 100
    // ms apart (about five seconds), each time with a fresh connection.
    for (int i = 0; i < 50; i++) {
      Database db = Database.open();
      try {
        // The group is named after the project, dt plus the given name, e.g. dt-docs.
        Group g = DatabaseQuery.getGroupByName(db, "dt-" + name);
        if (g != null) return g.getId();
      } finally {
        db.close();
      }
      Thread.sleep(100);
    }
    throw new AssertionError("No group dt-" + name);
  }

  /**
   * Makes a document of the template Standard in the group's folder with the form NewDocument.
   *
   * @return its ID.
   */
  private static Long document(String group, String name, String more) throws Exception {
    Database db = Database.open();
    String to;
    try {
      Group grp = DatabaseQuery.getGroupByName(db, group);
      // With &folder= the form gets no guri and the folder field places the file; otherwise the
      // group's default group URI is sent.
      to = "grp=" + grp.getId() + (more.startsWith("&folder=") ? "" : "&guri=" + GroupURIRule.getDefaultGroupURI(grp).getId());
    } finally {
      db.close();
    }
    TestServer.Response res = TestServer.request("POST", S + "NewDocument", to + "&template=Standard&filename=" + name
        + "&title=" + name + "&groups=" + group + more);
    assertTrue(res.body, res.body.contains("<h1>Document Created</h1>"));
    // "&folder=" is 8 characters, so substring(8) leaves the folder name: "&folder=specs" gives
    // "specs/".
    String folder = more.startsWith("&folder=") ? more.substring(8) + "/" : "";
    // The path comes from the group name with - turned into /: dt-docs, specs, third gives
    // /ps/dt/docs/specs/third.xml. The result is null if the server stored it elsewhere.
    return uri("/ps/" + group.replace('-', '/') + "/" + folder + name + ".xml");
  }

  /** @return the ID of the document at the path, <code>null</code> if there is none. */
  private static Long uri(String path) throws Exception {
    Database db = Database.open();
    try {
      // Documents are looked up under http on localhost port 8080, the project's default scheme,
      // host and port.
      URI u = DatabaseQuery.getURIBySchemeHostPortPath(db, "http", "localhost", 8080, path);
      return u == null ? null : u.getId();
    } finally {
      db.close();
    }
  }

  @Test
  public void createsFoldersAndDocumentsInTheGroupFolder() throws Exception {
    // The folder is stored as a URI of its own, not only as a directory.
    assertNotNull(uri("/ps/dt/docs/specs"));
    assertNotNull(third);
    // The document is written to disk under the context path as well as recorded in the database.
    assertTrue(new File(Settings.getContextPath(), "ps/dt/docs/specs/third.xml").isFile());
    // The answer is HTML, so the < and > of the rename message arrive escaped as &lt; and &gt;.
    assertTrue(created, created.contains("<h1>Document Created</h1>") && created.contains("sec&lt;ond.xml --&gt; sec_ond.xml")
        && created.contains("Unable to find the target of the xref to missing.xml"));
  }

  @Test
  public void downloadsDocument() throws Exception {
    // first was made with title first, which the test expects inside a para element of the
    // downloaded XML.
    TestServer.Response res = TestServer.request("GET", S + "Download?uri=" + first, null);
    assertEquals(200, res.status);
    assertTrue(res.body, res.body.contains("<para>first</para>"));
  }

  @Test
  public void unknownDocumentGivesNotFoundPage() throws Exception {
    // An ID that no fixture creates.
    TestServer.Response res = TestServer.request("GET", S + "Download?uri=999999", null);
    assertTrue(res.body, res.body.contains("<h1>URI Not Found</h1>"));
  }

  @Test
  public void adminMovesURIsWithTheGroupFolders() throws Exception {
    // A group and document of its own, so the move leaves the shared fixtures where they are.
    group("old");
    document("dt-old", "a", "");
    String form = TestServer.request("GET", S + "MoveURIs", null).body;
    // The POST needs the CSRF token and a groupURIs value copied from the form page; each regex
    // takes the first match.
    Matcher token = Pattern.compile("name=\"csrf-token\" value=\"([^\"]+)\"").matcher(form);
    Matcher guris = Pattern.compile("name=\"groupURIs\" value=\"([^\"]+)\"").matcher(form);
    assertTrue(form, token.find() && guris.find());
    TestServer.Response res = TestServer.request("POST", S + "MoveURIs", "csrf-token=" + token.group(1) + "&schemeOld=http"
        + "&hostOld=localhost&portOld=8080&pathOld=/ps/dt/old/&schemeNew=http&hostNew=localhost&portNew=8080"
        + "&pathNew=/ps/dt/new/&addGroups=&groupURIs=" + guris.group(1));
    assertTrue(res.body, res.body.contains("<h1>URIs moved</h1>") && res.body.contains("/ps/dt/new/a.xml")
        && res.body.contains("/ps/dt/old/* --&gt; http://localhost:8080/ps/dt/new/*"));
    assertNotNull(uri("/ps/dt/new/a.xml"));
  }

  @Test
  public void browserListsTheFolderEntries() throws Exception {
    // astree=false asks for a flat listing of the group folder.
    String browse = S + "review.DocumentBrowser?grp=" + groupId + "&astree=false";
    String res = TestServer.request("GET", browse, null).body;
    // Only direct entries are listed: first.xml as an item and specs as a link, but not third.xml
    // inside specs.
    assertTrue(res, res.contains("<li>/ps/dt/docs/first.xml</li>") && res.contains("path=/ps/dt/docs/specs\">")
        && !res.contains("third.xml"));
    res = TestServer.request("GET", browse + "&foldersonly=true", null).body;
    // foldersonly leaves the documents out.
    assertTrue(res, res.contains("path=/ps/dt/docs/specs\">") && !res.contains("first.xml"));
  }

  @Test
  public void generatorAnswersThroughLayoutBlock() throws Exception {
    // ps-transform=false returns the raw XML that the assertion matches; the generator is
    // addressed by group name and block path.
    TestServer.Response res = TestServer.request("GET", "/ps/block/dt-docs/group/resolvexrefs?start-thread=false&ps-transform=false", null);
    assertTrue(res.body, res.body.contains("<generator name=\"com.obvavik.group.ResolveXRefs\"><total-uris>"));
  }

  @Test
  public void explorerFollowsAnXPathWithTheDefaultPredicates() throws Exception {
    // The XPath walks from the group to its group URIs and on to their URIs, which include
    // first.xml.
    TestServer.Response res = TestServer.request("GET", S + "tree.ObjectExplorer?groupid=" + groupId + "&xpath=GroupURIs/uris", null);
    assertTrue(res.body, res.status == 200 && res.body.contains("<h1>Object explorer</h1>") && res.body.contains("/ps/dt/docs/first.xml"));
    // %7C is |, so the XPath is Host|groupURIs/groups, and the document's groups include dt-docs.
    res = TestServer.request("GET", S + "tree.ObjectExplorer?uriid=" + first + "&xpath=Host%7CgroupURIs/groups", null);
    assertTrue(res.body, res.status == 200 && res.body.contains("dt-docs"));
  }

  @Test
  public void createsXRefAndLoadsTheXRefsOfTheDocumentsGroup() throws Exception {
    // Creates an xref from third to first through the block URL.
    TestServer.Response res = TestServer.request("GET", "/ps/block/dt-docs/xref/create?uri=" + third + "&targeturi=" + first
        + "&ps-transform=false", null);
    assertTrue(res.body, res.body.contains("<xref-creation><xref id=") && res.body.contains("uriid=\"" + first + "\""));
    // The loader lists the xrefs of the given document, marked as the main URI.
    res = TestServer.request("GET", S + "xref.XRefLoaderServlet?uri=" + third, null);
    assertTrue(res.body, res.status == 200 && res.body.contains("<uris main-uri=\"" + third + "\">")
        && res.body.contains("<xrefs><xref id=") && res.body.contains("uriid=\"" + first + "\""));
    // the xref NewDocument made
    res = TestServer.request("GET", S + "xref.XRefLoaderServlet?uri=" + second, null);
    assertTrue(res.body, res.body.contains("<xrefs><xref id=") && res.body.contains("uriid=\"" + first + "\""));
  }

  @Test
  public void archivesXRefOnce() throws Exception {
    // Creates a new xref from first to third and reads its numeric id from the answer.
    String create = TestServer.request("GET", "/ps/block/dt-docs/xref/create?uri=" + first + "&targeturi=" + third
        + "&ps-transform=false", null).body;
    Matcher id = Pattern.compile("<xref id=\"(\\d+)\"").matcher(create);
    assertTrue(create, id.find());
    String archive = "/ps/block/dt-docs/xref/archive?uri=" + first + "&xrefid=" + id.group(1) + "&ps-transform=false";
    // The first archive sets the status to Documentation-Old; the same request again answers that
    // it is already archived.
    String res = TestServer.request("GET", archive, null).body;
    assertTrue(res, res.contains("<xref-archive><xref id=\"" + id.group(1) + "\"") && res.contains("status=\"Documentation-Old\""));
    res = TestServer.request("GET", archive, null).body;
    assertTrue(res, res.contains("The comment is archived."));
  }

  @Test
  public void xrefToMissingTargetIsRefused() throws Exception {
    // A target ID that no fixture creates.
    TestServer.Response res = TestServer.request("GET", "/ps/block/dt-docs/xref/create?uri=" + first + "&targeturi=999999"
        + "&ps-transform=false", null);
    assertTrue(res.body, res.body.contains("Target URI 999999 is invalid."));
  }

  @Test
  public void convertsTheGroupsStandardDocumentsToPSML() throws Exception {
    // A separate group, so the conversion covers only this one document.
    group("conv");
    document("dt-conv", "a", "");
    TestServer.Response res = TestServer.request("GET", "/ps/block/dt-conv/group/converttopsml?validateonly=false&ps-transform=false", null);
    assertTrue(res.body, res.body.contains("<psml-conversion><thread"));
    // The conversion runs on a thread, so the test polls up to 100 times, 100 ms apart, for the
    // .psml URI before reading the file.
    for (int i = 0; i < 100 && uri("/ps/dt/conv/a.psml") == null; i++) Thread.sleep(100);
    String psml = new String(Files.readAllBytes(new File(Settings.getContextPath(), "ps/dt/conv/a.psml").toPath()), StandardCharsets.UTF_8);
    assertTrue(psml, psml.contains("<fragment id=\"intro\" type=\"text\"><para>a</para>"));
  }

  @Test
  public void createsFolderAndRenamesForbiddenCharacters() throws Exception {
    String folder = S + "NewFolder?guri=" + guriId;
    // The GET shows the form with guri as a hidden input.
    assertTrue(TestServer.request("GET", folder, null).body.contains("<input type=\"hidden\" name=\"guri\" value=\"" + guriId + "\">"));
    // %3C and %3E encode < and >, which the form renames; System.nanoTime keeps the name unused on
    // each run.
    TestServer.Response res = TestServer.request("POST", folder, "folderName=a%3Cb%3E" + System.nanoTime());
    assertTrue(res.body, res.body.contains("Folder created successfully") && res.body.contains("renamed because of unsupported characters"));
    String name = "o" + System.nanoTime();
    // A folderId holding a space and a slash is refused.
    res = TestServer.request("POST", folder, "folderName=" + name + "&folderId=bad%20id%2F");
    assertTrue(res.body, res.body.contains("There are invalid characters in the Document ID."));
    // the refused folder leaves no directory behind, so the name is still free
    res = TestServer.request("POST", folder, "folderName=" + name);
    assertTrue(res.body, res.body.contains("Folder created successfully"));
  }

  @Test
  public void deletesDocument() throws Exception {
    // A document of its own, so deleting it leaves the shared fixtures in place.
    Long id = document("dt-docs", "gone", "");
    TestServer.Response res = TestServer.request("POST", S + "DeleteURI", "uri=" + id);
    assertTrue(res.body, res.body.contains("<h1>Document Deleted</h1>"));
    // After deletion, no URI remains at the path.
    assertNull(uri("/ps/dt/docs/gone.xml"));
  }

  @Test
  public void sharesTheLatestEdits() throws Exception {
    // An unknown edit ID gives a message that names it.
    TestServer.Response res = TestServer.request("GET", "/ps/block/dt-docs/psml/shareedit?uri=" + second + "&editid=999999&ps-transform=false", null);
    assertTrue(res.body, res.body.contains("Edit was not found with ID: 999999"));
    // Inserts one edit as a comment whose content is a small XML root element.
    res = TestServer.request("POST", S + "InsertEditXLink", "uri=" + second + "&loc=default&role=Documentation&title=Edit"
        + "&content=%3Croot%2F%3E&contentType=text/xml&contentXRef=No&group=dt-docs&groups=dt-docs");
    assertTrue(res.body, res.body.contains("<h1>Comment Inserted</h1>"));
    res = TestServer.request("GET", "/ps/block/dt-docs/psml/sharelatestedits?uri=" + second + "&ps-transform=false", null);
    // The count of one is the edit inserted just above.
    assertTrue(res.body, res.body.contains("<edit-sharing structure=\"false\" edits=\"1\"/>"));
  }

}
