package com.obvavik;

import static org.junit.Assert.assertTrue;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;

/**
 * Documents made as a member makes them: a file put into the member's loading zone of a group and loaded at once
 * (<code>autoload</code>) into a folder of the group, at <code>http://localhost:8080</code>.
 */
public final class LoadedDocuments {

  private LoadedDocuments() {
  }

  /**
   * @param session the session of a member who may edit documents in the group
   * @param group   the name of the group
   * @param folder  the path of a folder of the group, e.g. "/ps/cm/docs"
   * @param name    the file name
   * @param content the content of the file
   * @return the ID of the document loaded.
   */
  public static Long load(String session, String group, String folder, String name, String content) throws Exception {
    TestServer.Response res = TestServer.request("PUT", "/ps/servlet/com.obvavik.upload.servlets.UploadServlet?group=" + group
        + "&uploadid=" + name + "&filename=" + name + "&autoload=true&url=http://localhost:8080" + folder, content, session);
    assertTrue(res.body, res.body.contains("Loaded " + folder + "/" + name));
    Database db = Database.open();
    try {
      return DatabaseQuery.getURIBySchemeHostPortPath(db, "http", "localhost", 8080, folder + "/" + name).getId();
    } finally {
      db.close();
    }
  }

}
