package com.obvavik.publish;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Properties;

import com.obvavik.common.properties.Settings;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.startup.Tomcat;
import org.weborganic.berlioz.GlobalSettings;

/**
 * The publisher's test server: an embedded Tomcat started once for the test run, serving
 * <code>/ps-publisher</code> from its own web.xml and a copy of src/main/webapp under target/test-webapp
 * (as the main web app's test server does; the classes come from the test class path), and the main web
 * app <code>/ps</code> from a copy of its web app under target/test-ps-webapp, whose settings point at
 * this server's port (<code>apiPort</code>), so that it calls this publisher.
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
      Context publisher = tomcat.addWebapp("/ps-publisher", new File(target, "test-webapp").getPath());
      publisher.setParentClassLoader(TestServer.class.getClassLoader());
      // The main web app's database and logs start empty on each run
      for (String dir : new String[] {"data", "state"}) delete(new File(target, "test-ps-webapp/WEB-INF/" + dir));
      Context ps = tomcat.addWebapp("/ps", new File(target, "test-ps-webapp").getPath());
      ps.setParentClassLoader(TestServer.class.getClassLoader());
      tomcat.start();
      port = tomcat.getConnector().getLocalPort();
      try {
        Files.write(new File(target, "test-ps-webapp/WEB-INF/config/global.properties").toPath(),
            ("\napiPort=" + port + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
      } catch (IOException ex) {
        throw new IllegalStateException(ex);
      }
      Settings.init(ps.getServletContext(), false);
      // The publisher's login and security filter call the main web app on this port
      File config = GlobalSettings.getPropertiesFile();
      Properties p = new Properties();
      try (InputStream in = Files.newInputStream(config.toPath())) {
        p.loadFromXML(in);
        p.setProperty("bastille.obvavik.port", String.valueOf(port));
      } catch (IOException ex) {
        throw new IllegalStateException(ex);
      }
      try (OutputStream out = Files.newOutputStream(config.toPath())) {
        p.storeToXML(out, null);
      } catch (IOException ex) {
        throw new IllegalStateException(ex);
      }
      GlobalSettings.load();
      Runtime.getRuntime().addShutdownHook(new Thread(TestServer::stop));
    }
    return port;
  }

  private static void delete(File file) {
    File[] children = file.listFiles();
    if (children != null) for (File child : children) delete(child);
    file.delete();
  }

  private static void stop() {
    try {
      tomcat.stop();
      tomcat.destroy();
    } catch (LifecycleException ex) {
      ex.printStackTrace();
    }
  }

  /** The response of a request: its status, body and <code>WWW-Authenticate</code> header. */
  public static final class Response {
    public final int status;
    public final String body;
    public final String authenticate;

    Response(int status, String body, String authenticate) {
      this.status = status;
      this.body = body;
      this.authenticate = authenticate;
    }
  }

  /**
   * Sends a request to the test server.
   *
   * @param method GET or POST
   * @param path   the path from the host, e.g. "/ps-publisher/PublishEngine"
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
    return new Response(status, in == null ? "" : read(in), con.getHeaderField("WWW-Authenticate"));
  }

  private static String read(InputStream in) throws IOException {
    try (InputStream i = in) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      i.transferTo(out);
      return out.toString(StandardCharsets.UTF_8);
    }
  }
}
