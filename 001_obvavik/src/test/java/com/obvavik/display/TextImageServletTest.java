package com.obvavik.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obvavik.TestServer;

import org.junit.Test;

/**
 * The text image servlet as the web app joins it.
 */
public final class TextImageServletTest {

  @Test
  public void drawsTheTextAsPNG() throws Exception {
    TestServer.Response res = TestServer.request("GET",
        "/ps/servlet/com.obvavik.display.TextImageServlet?text=Hello&color=%23336699&font-size=14", null);
    assertEquals(200, res.status);
    assertTrue(res.body.startsWith("\uFFFDPNG"));
  }

}
