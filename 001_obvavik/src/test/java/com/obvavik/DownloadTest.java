/*
 * Builds two documents directly in a temporary database, one in a group with the flags p and one
 * with no flags, then requests both from the download servlet with no login. setUp writes a host
 * and, for each group, a group URI, the group and a URI, all in one transaction committed at the
 * end. document() returns each URI's ID into open or closed. The test expects the public
 * document's body to be its full URL and the other request to get 401.
 */
package com.obvavik;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

import com.obvavik.db.Database;
import com.obvavik.db.TestDatabase;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.URI;

/**
 * The download servlet lets an anonymous user have a document of a public group, and refuses one
 * of a members-only group.
 */
public class DownloadTest {

  private static Long open, closed;

  @BeforeClass
  public static void setUp() throws Exception {
    TestDatabase.useTemporary();
    Database db = Database.open();
    try {
      // The inserts share one transaction, so they become visible together at the commit.
      Transaction tr = new Transaction(db);
      tr.begin();
      Host host = Host.create(db);
      host.setName("docs.example.org");
      // Host and URIs are external, and the expected body is the URL built from scheme, host and
      // path.
      host.setExternal(Boolean.TRUE);
      host = host.insert(db);
      open = document(db, host, "dl-public", "p");
      closed = document(db, host, "dl-private", "");
      tr.commit();
    } finally {
      db.close();
    }
  }

  private static Long document(Database db, Host host, String group, String flags) throws Exception {
    GroupURI folder = GroupURI.create(db);
    folder.setScheme("http");
    folder.setHost(host);
    folder.setPort(80);
    folder.setPath("/" + group + "/*");
    folder = folder.insert(db);
    Group g = Group.create(db);
    g.setName(group);
    // p for the public group; empty for the members-only one.
    g.setFlags(flags);
    g = g.insert(db);
    g.addGroupURIs(folder);
    URI uri = URI.create(db);
    uri.setScheme("http");
    uri.setHost(host);
    uri.setPort(80);
    uri.setPath("/" + group + "/spec.pdf");
    uri.setExternal(Boolean.TRUE);
    uri = uri.insert(db);
    uri.addGroupURIs(folder);
    return uri.getId();
  }

  @Test
  public void anonymousUserGetsPublicDocumentsOnly() throws Exception {
    TestServer.Response res = TestServer.request("GET", "/ps/servlet/com.obvavik.Download?uri=" + open, null);
    assertEquals(200, res.status);
    assertEquals("http://docs.example.org/dl-public/spec.pdf", res.body);
    assertEquals(401, TestServer.request("GET", "/ps/servlet/com.obvavik.Download?uri=" + closed, null).status);
  }

}
