/*
 * Starts a small local HTTP server that counts its requests and asks the favicon servlet for the
 * icon of that host. The test expects a 200 response with an SVG in the body and no request
 * reaching the local server.
 */
package com.obvavik.url;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obvavik.TestServer;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/**
 * The favicon servlet as the web app joins it.
 */
public final class FaviconServletTest {

  @Test
  public void fetchesNothingFromAHostOfThisMachine() throws Exception {
    AtomicInteger hits = new AtomicInteger();
    // Port 0 binds a free port on the loopback address, which the request below names as the host.
    HttpServer local = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    local.createContext("/", exchange -> {
      hits.incrementAndGet();
      exchange.getResponseHeaders().add("Content-Type", "image/png");
      // The response length of 1 matches the single byte written below.
      exchange.sendResponseHeaders(200, 1);
      exchange.getResponseBody().write(1);
      exchange.close();
    });
    local.start();
    try {
      TestServer.Response res = TestServer.request("GET", "/ps/servlet/com.obvavik.url.FaviconServlet?hostname=127.0.0.1:"
          + local.getAddress().getPort(), null);
      assertEquals(200, res.status);
      assertTrue(res.body, res.body.contains("<svg"));
      // A count of zero shows the servlet answered without contacting the local host.
      assertEquals(0, hits.get());
    } finally {
      // A delay of 0 stops the server at once, even when an assertion has failed.
      local.stop(0);
    }
  }

}
