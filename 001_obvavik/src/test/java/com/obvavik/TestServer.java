package com.obvavik;

import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.web.UserDetails;
import com.obvavik.db.Database;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.catalina.Context;
import org.apache.catalina.Session;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.connector.Connector;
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

  /** A second port of the server, listed in the setting redirectPorts of the copy. */
  private static int redirectPort;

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
      File webapp = new File(target, "test-webapp");
      // Each run starts the web app on an empty data folder.
      deleteFolder(new File(webapp, "WEB-INF/data"));
      try (ServerSocket free = new ServerSocket(0)) {
        redirectPort = free.getLocalPort();
      } catch (IOException ex) {
        throw new LifecycleException(ex);
      }
      Path global = new File(webapp, "WEB-INF/config/global.properties").toPath();
      try {
        List<String> lines = new ArrayList<>(Files.readAllLines(global, StandardCharsets.ISO_8859_1));
        lines.removeIf(line -> line.startsWith("redirectPorts="));
        lines.add("redirectPorts=" + redirectPort);
        Files.write(global, lines, StandardCharsets.ISO_8859_1);
      } catch (IOException ex) {
        throw new LifecycleException(ex);
      }
      Connector redirect = new Connector();
      redirect.setPort(redirectPort);
      tomcat.getService().addConnector(redirect);
      Context ps = tomcat.addWebapp("/ps", webapp.getPath());
      ps.setParentClassLoader(TestServer.class.getClassLoader());
      tomcat.start();
      port = tomcat.getConnector().getLocalPort();
      Runtime.getRuntime().addShutdownHook(new Thread(TestServer::stop));
    }
    return port;
  }

  /**
   * @return the second port of the server, listed in the setting <code>redirectPorts</code>.
   */
  public static int redirectPort() throws LifecycleException {
    start();
    return redirectPort;
  }

  private static void deleteFolder(File f) {
    File[] files = f.listFiles();
    for (int i = 0; files != null && i < files.length; i++) {
      deleteFolder(files[i]);
    }
    f.delete();
  }

  private static void stop() {
    try {
      tomcat.stop();
      tomcat.destroy();
    } catch (LifecycleException ex) {
      ex.printStackTrace();
    }
  }

  /** The response of a request: its status, body and redirect location. */
  public static final class Response {
    public final int status;
    public final String body;
    public final String location;

    Response(int status, String body, String location) {
      this.status = status;
      this.body = body;
      this.location = location;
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
    return request(method, path, form, null);
  }

  /**
   * Sends a request to the test server in a session.
   *
   * @param session the session ID (see {@link #login(Long)}), or <code>null</code>
   */
  public static Response request(String method, String path, String form, String session) throws Exception {
    HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + start() + path).openConnection();
    con.setRequestMethod(method);
    con.setInstanceFollowRedirects(false);
    if (session != null) con.setRequestProperty("Cookie", "JSESSIONID=" + session);
    if (form != null) {
      con.setDoOutput(true);
      con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      try (OutputStream out = con.getOutputStream()) {
        out.write(form.getBytes(StandardCharsets.UTF_8));
      }
    }
    int status = con.getResponseCode();
    InputStream in = status >= 400 ? con.getErrorStream() : con.getInputStream();
    return new Response(status, in == null ? "" : read(in), con.getHeaderField("Location"));
  }

  private static String read(InputStream in) throws IOException {
    try (InputStream i = in) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      i.transferTo(out);
      return out.toString(StandardCharsets.UTF_8);
    }
  }

  /**
   * @param memberId the member
   * @return the ID of a new session of the main web app in which the member is logged in.
   */
  public static String login(Long memberId) throws Exception {
    Session s = context().getManager().createSession(null);
    Database db = Database.open();
    try {
      s.getSession().setAttribute(SecurityUtils.MEMBER_ID_ATTRIBUTE, memberId);
      s.getSession().setAttribute(UserDetails.SESSION_ATTRIBUTE, SecurityUtils.getUserDetails(db, true, memberId));
    } finally {
      db.close();
    }
    return s.getId();
  }

  /**
   * @return the main web app, started (for its servlet context and sessions).
   */
  public static Context context() throws LifecycleException {
    start();
    return (Context) tomcat.getHost().findChild("/ps");
  }
}
