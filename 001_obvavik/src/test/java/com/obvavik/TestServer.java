package com.obvavik;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.startup.Tomcat;

/**
 * The test server: an embedded Tomcat started once for the whole test run, serving the main web app
 * from its own web.xml and a copy of src/main/webapp under target/test-webapp.
 *
 * <p>The web app classes come from the test class path; the copy holds no WEB-INF/lib, so that no
 * library is loaded twice.
 */
public final class TestServer {

  private static Tomcat tomcat;

  private static int port;

  private TestServer() {
  }

  /**
   * Starts the server on a free port unless it runs already.
   *
   * @return the port it listens on.
   */
  public static synchronized int start() throws LifecycleException {
    if (tomcat == null) {
      File target = new File("target").getAbsoluteFile();
      tomcat = new Tomcat();
      tomcat.setBaseDir(new File(target, "tomcat-test").getPath());
      tomcat.setPort(0);
      tomcat.getConnector();
      Context ps = tomcat.addWebapp("/ps", new File(target, "test-webapp").getPath());
      ps.setParentClassLoader(TestServer.class.getClassLoader());
      tomcat.start();
      port = tomcat.getConnector().getLocalPort();
      Runtime.getRuntime().addShutdownHook(new Thread(TestServer::stop));
    }
    return port;
  }

  private static void stop() {
    try {
      tomcat.stop();
      tomcat.destroy();
    } catch (LifecycleException ex) {
      ex.printStackTrace();
    }
  }

  /** The response of a request: its status and body. */
  public static final class Response {
    public final int status;
    public final String body;

    Response(int status, String body) {
      this.status = status;
      this.body = body;
    }
  }

  /**
   * Sends a request to the test server.
   *
   * @param method GET or POST
   * @param path   the path from the host, e.g. "/ps/servlet/com.obvavik.resource.EchoServlet?message=hi"
   * @param form   the form to post (url-encoded), or <code>null</code>
   */
  public static Response request(String method, String path, String form) throws Exception {
    HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + start() + path).openConnection();
    con.setRequestMethod(method);
    con.setInstanceFollowRedirects(false);
    if (form != null) {
      con.setDoOutput(true);
      con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      try (OutputStream out = con.getOutputStream()) {
        out.write(form.getBytes(StandardCharsets.UTF_8));
      }
    }
    int status = con.getResponseCode();
    InputStream in = status >= 400 ? con.getErrorStream() : con.getInputStream();
    return new Response(status, in == null ? "" : read(in));
  }

  private static String read(InputStream in) throws IOException {
    try (InputStream i = in) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      i.transferTo(out);
      return out.toString(StandardCharsets.UTF_8);
    }
  }

  /**
   * @return the main web app, started (for its servlet context and sessions).
   */
  public static Context context() throws LifecycleException {
    start();
    return (Context) tomcat.getHost().findChild("/ps");
  }
}
