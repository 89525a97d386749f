// Stands in for the security library of the publisher that cannot be had: a small replacement written
// from its callers in this project.
package com.weborganic.bastille.security.ps;

import java.io.IOException;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import com.weborganic.bastille.obvavik.PSConnector;
import com.weborganic.bastille.security.User;

/**
 * A member of the main application logged in through it: the session id it gave is sent with each
 * call of {@link PSConnector}.
 */
public final class ObvaVikUser implements User {

  private static final long serialVersionUID = 1L;

  /** The member's id in the main application's URLs (the username). */
  private final String id;

  /** The session id of the main application. */
  private final String jsessionid;

  /**
   * @param id         The member's id in the main application's URLs (the username).
   * @param jsessionid The session id of the main application.
   */
  public ObvaVikUser(String id, String jsessionid) {
    this.id = id;
    this.jsessionid = jsessionid;
  }

  /**
   * @return The member's id in the main application's URLs (the username).
   */
  public String id() {
    return this.id;
  }

  /**
   * @return The session id of the main application.
   */
  public String getJSessionId() {
    return this.jsessionid;
  }

  /**
   * Logs in to the main application: posts <code>username</code> and <code>password</code> to its
   * servlet <code>com.obvavik.Login</code>, which redirects (3xx, elsewhere than a login page) once
   * the member is logged in, with the session cookie.
   *
   * @param username The username.
   * @param password The password.
   * @return The user, <code>null</code> if the main application refused the login.
   *
   * @throws IOException If the main application cannot be reached.
   */
  public static ObvaVikUser login(String username, String password) throws IOException {
    String form = "username=" + URLEncoder.encode(username, StandardCharsets.UTF_8)
        + "&password=" + URLEncoder.encode(password, StandardCharsets.UTF_8);
    HttpRequest request = HttpRequest.newBuilder(URI.create(PSConnector.servletURL("com.obvavik.Login")))
        .header("Content-Type", "application/x-www-form-urlencoded")
        .POST(HttpRequest.BodyPublishers.ofString(form)).build();
    HttpResponse<Void> response;
    try {
      response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.discarding());
    } catch (InterruptedException ex) {
      Thread.currentThread().interrupt();
      throw new IOException(ex);
    }
    int status = response.statusCode();
    String location = response.headers().firstValue("Location").orElse("");
    if (status < 300 || status >= 400 || location.contains("login")) return null;
    for (String header : response.headers().allValues("Set-Cookie")) {
      for (HttpCookie cookie : HttpCookie.parse(header)) {
        if ("JSESSIONID".equals(cookie.getName())) return new ObvaVikUser(username, cookie.getValue());
      }
    }
    return null;
  }

}
