package com.obvavik.filter;

import static org.junit.Assert.assertEquals;

import com.obvavik.TestServer;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;

/**
 * The port redirect filter on /*: the test server's second port is listed in redirectPorts.
 */
public final class PortRedirectFilterTest {

  private static final String ECHO = "/ps/servlet/com.obvavik.resource.EchoServlet?message=hi";

  @Test
  public void redirectsARequestOnAListedPortToTheSitePort() throws Exception {
    HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + TestServer.redirectPort() + ECHO).openConnection();
    con.setInstanceFollowRedirects(false);
    assertEquals(302, con.getResponseCode());
    // The filter keeps the host and path, not the query.
    assertEquals("http://localhost:8080/ps/servlet/com.obvavik.resource.EchoServlet", con.getHeaderField("Location"));
  }

  @Test
  public void letsARequestOnAnotherPortThrough() throws Exception {
    assertEquals(200, TestServer.request("GET", ECHO, null).status);
  }

}
