package com.obvavik.flint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.obvavik.TestServer;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequestBase;
import com.obvavik.base.generator.GeneratorResponseBase;
import com.obvavik.base.permission.ForbiddenCheck;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.db.model.Content;
import com.obvavik.db.model.GroupForXLink;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.db.model.XLink;
import com.obvavik.flint.log.GetDailyLog;
import com.obvavik.flint.log.GetTicketLog;
import com.obvavik.search.FindGraphics;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.SettingsTest;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.TestDatabase;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.URI;
import com.obvavik.base.logback.DailySummary;
import com.obvavik.base.logback.TicketLog;
import com.obvavik.flint.log.PSIndexListener;
import com.obvavik.search.GenericQuery;
import com.obvavik.search.flint.log.IndexLogFile;
import com.obvavik.search.help.HelpIndexVersion;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.search.TermQuery;
import org.junit.BeforeClass;
import org.junit.Test;
import org.obvavik.flint.IndexBatch;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;

import javax.servlet.http.HttpServletRequest;

/**
 * The index service on the test web app (target/test-webapp) and a temporary database: documents of
 * two groups indexed, searched, moved and deleted through IndexMaster.
 */
public class IndexMasterTest {

  private static final File WEBAPP = new File("target/test-webapp").getAbsoluteFile();

  private static Long acme, other, open, kit, editor;

  @BeforeClass
  public static void setUp() throws Exception {
    start();
    Settings.init(SettingsTest.context(WEBAPP), true);
    TestDatabase.useTemporary();
    Database db = Database.open();
    try {
      Transaction tr = new Transaction(db);
      tr.begin();
      acme = group(db, "acme-docs").getId();
      other = group(db, "other-docs").getId();
      Group pub = group(db, "acme-open");
      pub.setFlags("p");
      open = pub.getId();
      Group custom = group(db, "acme-kit");
      custom.setOwnerDirectory("acme");
      kit = custom.getId();
      // an editor of the group (no administrator, so that the set-up page still sees a new install)
      Group admin = DatabaseQuery.getGroupById(db, acme);
      Member root = Member.create(db);
      root.setUsername("indexeditor");
      root.setEmail("indexeditor@example.org");
      root.setPassword(SecurityUtils.encodeAndSaltPassword("secret"));
      root = root.insert(db);
      MemberForGroup mfg = MemberForGroup.create(db);
      mfg.setMember(root);
      mfg.setEditorFlags("");
      mfg.setEditor(true);
      mfg.setListed(Boolean.TRUE);
      admin.addMembersForGroup(mfg);
      mfg.insert(db);
      tr.commit();
      editor = root.getId();
      // indexes of an earlier run under the same group IDs are emptied
      for (Long id : new Long[] { acme, other, open, kit }) start().clearIndex(db, DatabaseQuery.getGroupById(db, id), new PSRequester("test"));
    } finally {
      db.close();
    }
    index(null, false);
  }

  /** @return the index service, started by the test web app (Initialise). */
  public static IndexMaster start() throws Exception {
    TestServer.start();
    return IndexMaster.getInstance();
  }

  private static Group group(Database db, String name) throws Exception {
    Group g = Group.create(db);
    g.setName(name);
    g.setFlags("");
    g = g.insert(db);
    GroupURI folder = GroupURI.create(db);
    Host host = DatabaseQuery.getHostByName(db, "localhost");
    if (host == null) {
      host = Host.create(db);
      host.setName("localhost");
      host = host.insert(db);
    }
    folder.setHost(host);
    folder.setScheme("http");
    folder.setPath("/ps/" + name.replace('-', '/'));
    folder = folder.insert(db);
    g.addGroupURIs(folder);
    return g;
  }

  /** @return a new text document in the folder of the group, with the text. */
  private static Long document(String groupName, String name, String text) throws Exception {
    Database db = Database.open();
    try {
      Transaction tr = new Transaction(db);
      tr.begin();
      Group g = DatabaseQuery.getGroupByName(db, groupName);
      GroupURI folder = g.getGroupURIs().next();
      Host host = Host.create(db);
      host.setName("localhost");
      URI uri = URI.create(db);
      uri.setHost(host.insert(db));
      uri.setScheme("http");
      uri.setPath(folder.getPath() + "/" + name);
      uri.setType("text/plain");
      uri.setUserTitle(name);
      uri = uri.insert(db);
      uri.addGroupURIs(folder);
      tr.commit();
      write(uri.getPath(), text);
      return uri.getId();
    } finally {
      db.close();
    }
  }

  private static void write(String path, String text) throws Exception {
    File f = new File(Settings.getDocumentPath(), path.substring("/ps".length()));
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
  }

  /** Indexes the document in both groups (deleted, when asked) and waits for the jobs to end. */
  private static void index(Long uriId, boolean delete) throws Exception {
    IndexMaster master = start();
    Database db = Database.open();
    try {
      Transaction tr = new Transaction(db);
      tr.begin();
      URI uri = uriId == null ? null : DatabaseQuery.getURIById(db, uriId);
      List<Group> groups = Arrays.asList(DatabaseQuery.getGroupById(db, acme), DatabaseQuery.getGroupById(db, other),
          DatabaseQuery.getGroupById(db, open), DatabaseQuery.getGroupById(db, kit));
      if (uri == null) { /* only wait */ }
      else if (delete) master.delete(db, uri, groups.iterator(), new PSRequester("test"));
      else master.indexUrgent(db, uri, groups.iterator(), new PSRequester("test"));
      tr.commit();
      for (int i = 0; i < 200; i++) {
        if (groups.stream().allMatch(g -> master.getIndexJobs(db, g).isEmpty())) break;
        Thread.sleep(50);
      }
    } finally {
      db.close();
    }
  }

  /** @return the number of documents of the group's index with the value in the field. */
  private static int count(Long group, String field, String value) throws Exception {
    Database db = Database.open();
    try {
      return start().count(db, DatabaseQuery.getGroupById(db, group), new TermQuery(new Term(field, value)));
    } finally {
      db.close();
    }
  }

  @Test
  public void groupIndexHoldsOnlyItsGroupsContent() throws Exception {
    Long mine = document("acme-docs", "mine.txt", "lighthouse keeper");
    Long theirs = document("other-docs", "theirs.txt", "lighthouse keeper");
    index(mine, false);
    index(theirs, false);
    assertEquals(1, count(acme, "pscontent", "lighthouse"));
    assertEquals(1, count(acme, "psid", mine.toString()));
    assertEquals(0, count(acme, "psid", theirs.toString()));
    assertEquals(1, count(other, "psid", theirs.toString()));
  }

  @Test
  public void newFolderIsIndexedWithItsTitle() throws Exception {
    FileUtils.deleteDirectory(new File(Settings.getDocumentPath(), "acme/docs/nests"));
    Long guri;
    Database db = Database.open();
    try {
      guri = DatabaseQuery.getGroupById(db, acme).getGroupURIs().next().getId();
    } finally {
      db.close();
    }
    TestServer.Response res = TestServer.request("POST", "/ps/servlet/com.obvavik.NewFolder",
        "guri=" + guri + "&folderName=nests&folderTitle=Nest+sites", TestServer.login(editor));
    assertTrue(res.body, res.status == 200 && res.body.contains("Folder created successfully"));
    index(null, false);
    assertEquals(1, count(acme, "pstype", "folder"));
    assertEquals(1, count(acme, "pstitle", "nest"));
  }

  @Test
  public void deletedContentLeavesTheIndex() throws Exception {
    Long doc = document("acme-docs", "gone.txt", "walrus");
    index(doc, false);
    assertEquals(1, count(acme, "pscontent", "walrus"));
    index(doc, true);
    assertEquals(0, count(acme, "pscontent", "walrus"));
  }

  @Test
  public void movedContentIsFoundUnderItsNewPath() throws Exception {
    Long doc = document("acme-docs", "before.txt", "penguin");
    index(doc, false);
    assertEquals(1, count(acme, "pspath", "/ps/acme/docs/before.txt"));
    Database db = Database.open();
    try {
      Transaction tr = new Transaction(db);
      tr.begin();
      DatabaseQuery.getURIById(db, doc).setPath("/ps/acme/docs/sub/after.txt");
      tr.commit();
    } finally {
      db.close();
    }
    write("/ps/acme/docs/sub/after.txt", "penguin");
    index(doc, false);
    assertEquals(0, count(acme, "pspath", "/ps/acme/docs/before.txt"));
    assertEquals(1, count(acme, "pspath", "/ps/acme/docs/sub/after.txt"));
  }

  @Test
  public void searchFindsTheWordInItsDocumentOnly() throws Exception {
    Long doc = document("acme-docs", "birds.txt", "albatross and gull");
    document("acme-docs", "fish.txt", "cod and haddock");
    index(doc, false);
    Database db = Database.open();
    try {
      Group group = DatabaseQuery.getGroupById(db, acme);
      GenericQuery.Builder builder = new GenericQuery.Builder().database(db).group(group);
      builder.addSearchField("pscontent").question("albatross");
      assertEquals(1, start().search(db, group, builder.build(), 10, 1).getTotalNbOfResults());
      builder.addType("comment");
      assertEquals(0, start().search(db, group, builder.build(), 10, 1).getTotalNbOfResults());
    } finally {
      db.close();
    }
  }

  @Test
  public void indexLogTellsWhatWasIndexed() throws Exception {
    index(document("acme-docs", "logged.txt", "heron"), false);
    PSIndexListener log = (PSIndexListener) start().getListener();
    DailySummary summary = new DailySummary(log);
    summary.setGroup(acme);
    summary.build();
    XMLStringWriter xml = new XMLStringWriter(false);
    summary.toXML(xml);
    assertTrue(xml.toString(), xml.toString().contains("status=\"complete\""));
    String ticket = xml.toString().replaceAll("(?s).*<ticket id=\"([^\"]+)\".*", "$1");
    XMLStringWriter events = new XMLStringWriter(false);
    new TicketLog(log, ticket, acme, null).toXML(events);
    assertTrue(events.toString(), events.toString().contains("type=\"END\""));
  }

  @Test
  public void helpIndexHoldsTheHelpDocuments() throws Exception {
    File help = new File(WEBAPP, "WEB-INF/help/getting-started.psml");
    help.getParentFile().mkdirs();
    Files.write(help.toPath(), "<document level='portable'><section id='s'><fragment id='1'><heading>Start</heading><para>puffin</para></fragment></section></document>"
        .getBytes(StandardCharsets.UTF_8));
    IndexMaster master = start();
    IndexBatch batch = new IndexBatch("help/help/test", 2);
    master.clearHelpIndex(batch, new PSRequester("test"));
    assertTrue(master.indexHelpDocument("getting-started.psml", batch, new PSRequester("test")));
    assertFalse(master.indexHelpDocument("missing.psml", batch, new PSRequester("test")));
    assertNotNull(HelpIndexVersion.getHelpIndexVersion());
    int found = 0;
    for (int i = 0; i < 100 && found == 0; i++) {
      Thread.sleep(50);
      try (DirectoryReader reader = DirectoryReader.open(FSDirectory.open(new File(WEBAPP, "WEB-INF/state/index/help").toPath()))) {
        found = new IndexSearcher(reader).count(new TermQuery(new Term("pscontent", "puffin")));
      } catch (IOException ex) {
        // not written yet
      }
    }
    assertEquals(1, found);
  }

  @Test
  public void searchServletAnswersOverHTTP() throws Exception {
    index(document("acme-open", "notice.txt", "kittiwake colony"), false);
    TestServer.Response found = TestServer.request("GET",
        "/ps/servlet/com.obvavik.search.GenericSearch?groups=acme-open&question=kittiwake&facets=pstype", null);
    assertEquals(found.body, 200, found.status);
    assertTrue(found.body, found.body.contains("total-results=\"1\""));
    assertTrue(found.body, found.body.contains("text=\"document\" cardinality=\"1\""));
    TestServer.Response empty = TestServer.request("GET", "/ps/servlet/com.obvavik.search.GenericSearch?groups=acme-open", null);
    // no question: the search element of the group, without results
    assertEquals(200, empty.status);
    assertTrue(empty.body, empty.body.contains("groupname=\"acme-open\"") && !empty.body.contains("<results"));
    assertEquals(400, TestServer.request("GET", "/ps/servlet/com.obvavik.search.GenericSearch?question=x", null).status);
    // a bound too long for a number is searched as text
    TestServer.Response big = TestServer.request("GET",
        "/ps/servlet/com.obvavik.search.GenericSearch?groups=acme-open&question=kittiwake&ranges=psnest%3A%5B1%3B99999999999999999999%5D", null);
    assertEquals(big.body, 200, big.status);
  }

  @Test
  public void commentIsIndexedInItsGroupAndLeavesItWhenDeleted() throws Exception {
    Long id;
    Database db = Database.open();
    try {
      Transaction tr = new Transaction(db);
      tr.begin();
      XLink xl = XLink.create(db);
      xl.setContentRole("Comment");
      xl.setContentTitle("Nesting cormorants");
      xl.setAccepted(true);
      xl.setDate(new Date());
      xl = xl.insert(db);
      Content text = Content.create(db);
      text.setType("text/plain");
      text.setData("three cormorant nests");
      xl.addContents(text.insert(db));
      GroupForXLink shared = GroupForXLink.create(db);
      shared.setGroup(DatabaseQuery.getGroupById(db, acme));
      shared.setXlink(xl);
      shared.insert(db);
      tr.commit();
      id = xl.getId();
    } finally {
      db.close();
    }
    comment(id, false);
    assertEquals(1, count(acme, "pstype", "comment"));
    assertEquals(0, count(other, "pstype", "comment"));
    comment(id, true);
    assertEquals(0, count(acme, "pstype", "comment"));
  }

  /** Indexes the comment in two groups (deletes it, when asked) and waits for the jobs to end. */
  private static void comment(Long id, boolean delete) throws Exception {
    IndexMaster master = start();
    Database db = Database.open();
    try {
      List<Group> groups = Arrays.asList(DatabaseQuery.getGroupById(db, acme), DatabaseQuery.getGroupById(db, other));
      if (delete) master.deleteUrgent(db, id, groups.iterator(), new PSRequester("test"));
      else master.indexUrgent(db, DatabaseQuery.getXLinkById(db, id), groups.iterator(), new PSRequester("test"));
      for (int i = 0; i < 200 && !groups.stream().allMatch(g -> master.getIndexJobs(db, g).isEmpty()); i++) Thread.sleep(50);
    } finally {
      db.close();
    }
  }

  /** @return the output of the generator for the group and the parameters (name, value...). */
  private static String generate(Generator generator, Long group, String... params) throws Exception {
    Database db = Database.open();
    try {
      Request req = new Request();
      req.setDatabase(db);
      req.setGroup(DatabaseQuery.getGroupById(db, group));
      HashMap<String, String> map = new HashMap<>();
      for (int i = 0; i < params.length; i += 2) map.put(params[i], params[i + 1]);
      req.putParameters(map);
      Response res = new Response();
      generator.process(req, res);
      res.out.flush();
      return res.status() + res.text.toString();
    } finally {
      db.close();
    }
  }

  @Test
  public void indexGeneratorsAnswer() throws Exception {
    index(document("acme-docs", "gens.txt", "shearwater"), false);
    assertTrue(generate(new GetCatalog(), acme).contains("<catalog"));
    String status = generate(new IndexStatus(), acme);
    assertTrue(status, status.startsWith("200<indexing><status") && status.contains("<overall-summary"));
    String daily = generate(new GetDailyLog(), acme);
    assertTrue(daily, daily.contains("<daily-summary") && daily.contains("status=\"complete\""));
    String ticket = daily.replaceAll("(?s).*<ticket id=\"([^\"]+)\".*", "$1");
    assertTrue(generate(new GetTicketLog(), acme, "ticket", ticket).contains("type=\"END\""));
    assertTrue(generate(new GetDailyLog(), acme, "date", "yesterday").startsWith("400"));
    assertEquals("200", generate(new IndexLogFile(), acme));
    Request notANumber = new Request();
    notANumber.putParameters(Collections.singletonMap("index", "acme"));
    assertTrue(new IndexLogFile().getPermissionCheck(notANumber) instanceof ForbiddenCheck);
    assertTrue(new com.obvavik.flint.log.IndexLogFile().getPermissionCheck(notANumber) instanceof ForbiddenCheck);
    assertTrue(generate(new FindGraphics(), acme, "results", "5000").startsWith("400"));
    Long image = document("acme-docs", "logo.png", "not really an image");
    Database db = Database.open();
    try {
      Transaction tr = new Transaction(db);
      tr.begin();
      DatabaseQuery.getURIById(db, image).setType("image/png");
      tr.commit();
    } finally {
      db.close();
    }
    index(image, false);
    String graphics = generate(new FindGraphics(), acme);
    assertTrue(graphics, graphics.contains("total-results=\"1\""));
  }

  @Test
  public void savedSynonymsFindTheWord() throws Exception {
    index(document("acme-kit", "bird.txt", "puffin"), false);
    String saved = generate(new SaveSynonyms(), kit, "synonyms", "seabird:puffin");
    assertTrue(saved, saved.contains("<word value=\"seabird\" synonyms=\"puffin\""));
    Database db = Database.open();
    try {
      Group group = DatabaseQuery.getGroupById(db, kit);
      GenericQuery query = new GenericQuery.Builder().database(db).group(group).addSearchField("pscontent").question("seabird").build();
      assertEquals(1, start().search(db, group, query, 10, 1).getTotalNbOfResults());
    } finally {
      db.close();
    }
  }

  private static final class Request extends GeneratorRequestBase {
    @Override public Member getAuthenticatedMember() { return null; }
    @Override public HttpServletRequest getHttpServletRequest() { return null; }
    @Override public String getHeader(String name) { return null; }
    @Override public String getContent() { return null; }
    @Override public byte[] getData() { return new byte[0]; }
    @Override public OutputType getOutputType() { return OutputType.XML; }
    @Override public int getTimezone() { return 0; }
  }

  private static final class Response extends GeneratorResponseBase {
    private final StringWriter text = new StringWriter();
    private final PrintWriter out = new PrintWriter(this.text);
    private final XMLWriter xml = new XMLWriterImpl(this.out);
    @Override public PrintWriter getPrinter() { return this.out; }
    @Override public XMLWriter getXMLWriter() { return this.xml; }
    @Override public UniversalPrinter getUniversalWriter() { return UniversalPrinter.newWriter(this.out, OutputType.XML); }
    String status() throws Exception { this.xml.flush(); return String.valueOf(getStatus().toHttpCode()); }
  }

  @Test
  public void indexBlocksAnswerAtTheirLayoutURLs() throws Exception {
    index(document("acme-docs", "layout.txt", "guillemot"), false);
    CookieManager cookies = new CookieManager();
    CookieHandler.setDefault(cookies);
    try {
      String block = "/ps/block/acme-docs/index/status?ps-transform=false";
      assertEquals(401, TestServer.request("GET", block, null).status);
      assertEquals(303, TestServer.request("POST", "/ps/page/~/home", "username=indexeditor&password=secret").status);
      TestServer.Response status = TestServer.request("GET", block, null);
      assertTrue(status.body, status.body.contains("<indexing><status"));
      TestServer.Response daily = TestServer.request("GET", "/ps/block/acme-docs/index/log/daily?ps-transform=false", null);
      assertTrue(daily.body, daily.body.contains("<daily-summary"));
      // the catalog is for administrators only
      assertEquals(403, TestServer.request("GET", "/ps/block/acme-docs/index/catalog?ps-transform=false", null).status);
      // each index and search block shown through its style
      for (String path : new String[] { "index/catalog", "index/status", "index/synonyms", "index/log/daily", "index/log/ticket?ticket=x",
          "index/log/file", "flint/log/file", "search/graphics", "search?groups=acme-docs" }) {
        TestServer.Response page = TestServer.request("GET", "/ps/block/acme-docs/" + path, null);
        assertTrue(path + page.body, page.body.contains("class=\"ps-content ps-block\""));
      }
    } finally {
      CookieHandler.setDefault(null);
    }
  }

}
