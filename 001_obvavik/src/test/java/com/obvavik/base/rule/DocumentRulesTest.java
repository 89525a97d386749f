package com.obvavik.base.rule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.TestDatabase;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.URI;

/**
 * Documents are made only in the folders of groups, belong to those groups, and are deleted.
 */
public class DocumentRulesTest {

  @BeforeClass
  public static void setUp() throws Exception {
    // Must come before Database.open so that the rows go into the new empty database.
    TestDatabase.useTemporary();
    Database db = Database.open();
    try {
      Transaction tr = new Transaction(db);
      tr.begin();
      Host host = Host.create(db);
      host.setName("localhost");
      host.setExternal(Boolean.FALSE);
      host = host.insert(db);
      GroupURI folder = GroupURI.create(db);
      folder.setScheme("http");
      folder.setHost(host);
      folder.setPort(8080);
      // The tests expect a document at any path under /ps/acme/specs/ to be created in this group,
      // and one under /ps/other/ to be refused.
      folder.setPath("/ps/acme/specs/*");
      folder = folder.insert(db);
      Group g = Group.create(db);
      g.setName("acme-specs");
      g = g.insert(db);
      // The group is inserted first, so the folder is linked to a stored row.
      g.addGroupURIs(folder);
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
  public void documentsInGroupFolders() throws Exception {
    Database db = Database.open();
    try {
      Transaction tr = new Transaction(db);
      tr.begin();
      URI uri = URIRule.createURIForURLDocidBehaviorDescUserTitleType(db, tr, new URL("http://localhost:8080/ps/acme/specs/a%20b.xml"),
          "spec-1", null, null, "Spec", "application/xml");
      // No folder covers /ps/other/, so the call returns null and the commit stores nothing for
      // it.
      assertNull(URIRule.createURIForURLDocidBehaviorDescUserTitleType(db, tr, new URL("http://localhost:8080/ps/other/c.xml"),
          null, null, null, null, null));
      tr.commit();
      assertNotNull(uri);
      assertEquals("acme-specs", URIRule.getDefaultGroupForURI(db, uri.getId()).getName());
      assertTrue(URIRule.belongsToGroup(db, uri.getId(), "acme-specs"));
      // The second element of getFilename is expected to be the extension with its dot:
      // "a%20b.xml" gives ".xml".
      assertEquals(".xml", URIRule.getFilename(uri)[1]);
      // Deletion runs in a second transaction on the same Transaction object, which was committed
      // above.
      tr.begin();
      URIRule.deleteURI(db, uri);
      tr.commit();
      // Once the delete is committed, a lookup by the old id returns null.
      assertNull(DatabaseQuery.getURIById(db, uri.getId()));
    } finally {
      db.close();
    }
  }

  @Test
  public void stylesheetInstruction() {
    // The type uses double quotes and the href single quotes; both forms are expected to be read.
    byte[] xml = "<?xml version='1.0'?>\n<?xml-stylesheet type=\"text/xsl\" href='doc.xsl'?><doc/>".getBytes(StandardCharsets.UTF_8);
    Map<String, String> pi = URIRule.loadStylesheetProcessingInstruction(xml);
    assertEquals("text/xsl", pi.get("type"));
    assertEquals("doc.xsl", pi.get("href"));
  }

}
