package com.obvavik.base.document;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obvavik.common.properties.Settings;
import com.obvavik.db.Database;
import com.obvavik.db.TestDatabase;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.URI;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.servlet.ServletContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The content of a PSML document: as it is, one fragment in its section, with the document info.
 */
public class DocumentContentResolverTest {

  private static final String PSML = "<document level='portable'><documentinfo><uri title='old'/></documentinfo>"
      + "<section id='body'><fragment id='f1'><para>One</para></fragment><fragment id='f2'><para>Two</para></fragment>"
      + "</section></document>";

  private static Long uriId;

  @BeforeClass
  public static void setUp() throws Exception {
    File webapp = Files.createTempDirectory("doc-webapp").toFile();
    File doc = new File(webapp, "ps/grp/notes.psml");
    doc.getParentFile().mkdirs();
    Files.writeString(doc.toPath(), PSML);
    ServletContext ctx = (ServletContext) Proxy.newProxyInstance(ServletContext.class.getClassLoader(),
        new Class<?>[] {ServletContext.class}, (p, m, args) -> "getRealPath".equals(m.getName()) ? webapp.getPath() : null);
    Settings.init(ctx, true);
    TestDatabase.useTemporary();
    Database db = Database.open();
    try {
      Transaction tr = new Transaction(db);
      tr.begin();
      URI uri = URI.create(db);
      uri.setScheme("http");
      uri.setPath("/ps/grp/notes.psml");
      uri.setUserTitle("Notes");
      uriId = uri.insert(db).getId();
      tr.commit();
    } finally {
      db.close();
    }
  }

  @AfterClass
  public static void tearDown() {
    Database.closeAll();
  }

  @Test
  public void fragmentWithDocumentInfo() throws Exception {
    Database db = Database.open();
    try {
      assertEquals(PSML, read(new DocumentContentResolver(uriId, "grp").getContent(db)));

      DocumentContentResolver resolver = new DocumentContentResolver(uriId, "grp");
      resolver.setFragment("f2");
      resolver.setDocumentInfo(true);
      String psml = read(resolver.getContent(db));
      assertTrue(psml, psml.contains("<section id=\"body\"><fragment id=\"f2\"><para>Two</para></fragment></section>"));
      assertFalse(psml.contains("One"));
      assertTrue(psml, psml.contains("<documentinfo><uri id=\"" + uriId + "\""));
      assertTrue(psml, psml.contains("title=\"Notes\""));

      resolver.setFragment("f3");
      try {
        resolver.getContent(db);
        fail("no such fragment");
      } catch (URIException ex) {
        assertTrue(ex.getMessage().contains("f3"));
      }
    } finally {
      db.close();
    }
  }

  private static String read(InputStream in) throws Exception {
    return new String(in.readAllBytes(), StandardCharsets.UTF_8);
  }

}
