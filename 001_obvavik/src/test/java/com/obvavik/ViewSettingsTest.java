package com.obvavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * ViewSettings is for administrators only.
 */
public final class ViewSettingsTest {

  @Test
  public void refusesANonAdministrator() throws Exception {
    TestServer.Response res = TestServer.request("GET", "/ps/servlet/com.obvavik.ViewSettings", null);
    assertEquals(401, res.status);
    assertFalse(res.body.contains("webSitePort"));
  }

}
