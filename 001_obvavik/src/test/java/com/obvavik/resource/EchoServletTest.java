/*
 * Calls the echo servlet on the shared test server and checks its status and body, with and
 * without the error or status parameters.
 */
package com.obvavik.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.obvavik.TestServer;

public class EchoServletTest {

  private static final String ECHO = "/ps/servlet/com.obvavik.resource.EchoServlet";

  @Test
  public void answersWithXMLOrTheErrorAskedFor() throws Exception {
    TestServer.Response res = TestServer.request("GET", ECHO + "?message=hello", null);
    assertEquals(200, res.status);
    // With no error parameter, the message is not echoed: the body is exactly an empty echo
    // element.
    assertEquals("<echo/>", res.body);
    res = TestServer.request("GET", ECHO + "?error=400&message=hello", null);
    assertEquals(400, res.status);
    // An error response carries the message text.
    assertTrue(res.body, res.body.contains("hello"));
  }

  @Test
  public void returnsTheStatusAskedFor() throws Exception {
    assertEquals(404, TestServer.request("GET", ECHO + "?status=404", null).status);
  }
}
