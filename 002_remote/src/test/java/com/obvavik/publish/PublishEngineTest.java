package com.obvavik.publish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The publish engine (/ps-publisher/PublishEngine) as the main web app calls it: query a script, run the
 * sample project's Ant build and follow it, cancel a run, ask for a script or an action that does not exist.
 */
public final class PublishEngineTest {

  private static final String ENGINE = "/ps-publisher/PublishEngine";

  /** The form of a publication of a document with the sample project's build. */
  private static String publish(String id, String uri, String more) {
    return "action=publish&target=publish&ps-processId=" + id + "&source-projectname=sample&source-type=document"
        + "&source-actiontype=publish&ps-uriScheme=http&ps-uriHost=localhost&ps-uriPort=8080&ps-uriPath=" + uri + more;
  }

  /** Peeks at a run until it leaves the in-progress status, and returns its XML. */
  private static String waitFor(String id) throws Exception {
    for (int i = 0; i < 100; i++) {
      String peek = TestServer.request("POST", ENGINE, "action=peek&ps-processId=" + id).body;
      if (!peek.contains("<status>in-progress</status>")) return peek;
      Thread.sleep(100);
    }
    throw new AssertionError("Run " + id + " did not end");
  }

  @Test
  public void queryDescribesTheScript() throws Exception {
    String xml = TestServer.request("POST", ENGINE, "action=query&script=build.xml").body;
    assertTrue(xml, xml.contains("<ant-script name=\"default\" default=\"publish\">"));
    assertTrue(xml, xml.contains("<target name=\"publish\" description=\"Writes published.html"));
  }

  @Test
  public void publishRunsTheSampleBuild() throws Exception {
    TestServer.Response res = TestServer.request("POST", ENGINE, publish("run-1", "/ps/docs/a.psml", ""));
    assertEquals(200, res.status);
    assertTrue(res.body, res.body.startsWith("<check><publish id=\"run-1\">"));
    String peek = waitFor("run-1");
    assertTrue(peek, peek.contains("<status>complete</status>"));
    assertTrue(peek, peek.contains("Publishing /ps/docs/a.psml"));
    File page = new File("target/test-webapp/WEB-INF/working/localhost/ps/docs/a.psml/published.html");
    assertTrue(new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8).contains("Published: /ps/docs/a.psml"));
  }

  @Test
  public void cancelStopsARun() throws Exception {
    File page = new File("target/test-webapp/WEB-INF/working/localhost/ps/docs/b.psml/published.html");
    page.delete();
    TestServer.request("POST", ENGINE, publish("run-2", "/ps/docs/b.psml", "&ps-param-delay=30"));
    // cancelled while its build waits
    for (int i = 0; i < 100 && !TestServer.request("POST", ENGINE, "action=peek&ps-processId=run-2").body.contains("Publishing /ps"); i++) {
      Thread.sleep(100);
    }
    String cancel = TestServer.request("POST", ENGINE, "action=cancel&ps-processId=run-2").body;
    assertTrue(cancel, cancel.startsWith("<peek><publish id=\"run-2\">"));
    String peek = waitFor("run-2");
    assertTrue(peek, peek.contains("<status>cancel</status>"));
    assertTrue(peek, peek.contains("Publishing cancelled"));
    assertFalse(page.exists());
  }

  @Test
  public void unknownScriptOrActionAnswersAnError() throws Exception {
    String xml = TestServer.request("POST", ENGINE, publish("run-3", "/ps/docs/c.psml", "").replace("source-type=document", "source-type=none")).body;
    assertTrue(xml, xml.contains("<title>Publish Script Not Found</title>"));
    assertTrue(xml, xml.contains("<status>error</status>"));
    TestServer.Response res = TestServer.request("POST", ENGINE, "action=unknown&ps-processId=run-4");
    assertEquals(400, res.status);
    assertTrue(res.body, res.body.contains("Invalid Action parameter specified: unknown"));
  }
}
