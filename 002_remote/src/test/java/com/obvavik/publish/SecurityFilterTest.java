package com.obvavik.publish;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The publisher's services and kit files are for logged-in administrators of the main web app only.
 */
public final class SecurityFilterTest {

  @Test
  public void refusesAnAnonymousUser() throws Exception {
    for (String path : new String[] {"/ps-publisher/service/projects", "/ps-publisher/service/publish?type=ant&script=build.xml",
        "/ps-publisher/service/resources/create?location=/WEB-INF/config/template/sample/a.xml",
        "/ps-publisher/resource?location=/WEB-INF/template/sample/document/publish/build.xml"}) {
      TestServer.Response res = TestServer.request("GET", path, null);
      assertEquals(path, 401, res.status);
      assertEquals(path, "FORM", res.authenticate);
    }
  }
}
