package com.obvavik.publish;

import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.obvavik.xmlwriter.XMLStringWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The client of the Publish Engine (the publisher's <code>/PublishEngine</code> servlet): posts one action
 * with its parameters and keeps the XML answer.
 *
 * <p>The engine is the one set by the global setting <code>publishEngineUrl</code>, else the publisher of
 * this machine ({@link PublisherUtils#getPublisherURL()}).
 */
public final class Publisher {

  /** The actions of the Publish Engine. */
  public enum PublisherAction {
    PUBLISH, CHECK, CANCEL, QUERY, PEEK;

    /** @return the value of the <code>action</code> parameter. */
    String parameter() {
      return name().toLowerCase();
    }
  }

  private static final Logger LOGGER = LoggerFactory.getLogger(Publisher.class);

  /** The process ID of the publication in the engine's answer. */
  private static final Pattern PROCESS_ID = Pattern.compile("<publish id=\"([^\"]+)\"");

  private final PublisherAction action;

  private final Map<String, String> parameters = new LinkedHashMap<>();

  private String response;

  /**
   * @param action what the Publish Engine is asked to do.
   */
  public Publisher(PublisherAction action) {
    this.action = action;
  }

  public void setScript(String script) {
    set("script", script);
  }

  public String getScript() {
    return this.parameters.get("script");
  }

  public void setTarget(String target) {
    set("target", target);
  }

  public void setProcessID(String id) {
    set("ps-processId", id);
  }

  public String getProcessID() {
    return this.parameters.get("ps-processId");
  }

  public void setJsessionid(String jsessionid) {
    set("ps-jsessionid", jsessionid);
  }

  public void setUsername(String username) {
    set("ps-username", username);
  }

  public void setUserID(String id) {
    set("ps-userID", id);
  }

  public void setUserFirstname(String firstname) {
    set("ps-userFirstname", firstname);
  }

  public void setUserSurname(String surname) {
    set("ps-userSurname", surname);
  }

  /**
   * @param name  the name of a parameter sent to the Publish Engine
   * @param value its value (none if <code>null</code>)
   */
  public void setParameter(String name, String value) {
    set(name, value);
  }

  /**
   * Sets the kit (style owner and format) and folder of the group to publish.
   *
   * @param group the group
   */
  public void setGroup(Group group) {
    if (group == null) return;
    set("ps-groupName", group.getName());
    set("ps-groupFolder", GlobalSettings.get("sitePrefix", "/ps") + '/' + group.getName().replace('-', '/'));
    set("style-owner", group.getOwnerDirectory());
    if (this.parameters.get("style-format") == null) set("style-format", group.getSiteFormat());
  }

  /**
   * Sets the document to publish: its scheme, host, port, path and type, and the format and configuration of its
   * behaviour (<code>format-config-css</code>).
   *
   * @param uri the document or folder
   */
  public void setUri(URI uri) {
    if (uri == null) return;
    set("ps-uriId", String.valueOf(uri.getId()));
    set("ps-uriScheme", uri.getScheme());
    if (uri.getHost() != null) set("ps-uriHost", uri.getHost().getName());
    if (uri.getPort() != null) set("ps-uriPort", uri.getPort().toString());
    set("ps-uriPath", uri.getPath());
    set("uri-type", uri.getType());
    String path = uri.getPath();
    int dot = path == null ? -1 : path.lastIndexOf('.');
    if (dot >= 0 && dot > path.lastIndexOf('/')) set("ps-uriExtension", path.substring(dot + 1));
    String behavior = uri.getBehavior();
    if (behavior != null) {
      String[] parts = behavior.split("-", -1);
      if (parts.length == 3) {
        set("style-format", parts[0]);
        set("style-config", parts[1]);
      }
    }
  }

  /**
   * Posts the action to the Publish Engine and waits for its answer; a failed call leaves an error
   * answer in the same form as the engine's.
   */
  public void run() {
    if (this.action == PublisherAction.PUBLISH && getProcessID() == null) {
      setProcessID("ps-" + UUID.randomUUID());
    }
    String url = GlobalSettings.get("publishEngineUrl", PublisherUtils.getPublisherURL());
    try {
      this.response = post(url, form());
    } catch (IOException ex) {
      LOGGER.warn("Publish Engine {} failed: {}", url, ex.getMessage());
      this.response = error("Publish Engine Unavailable", "Failed to call the Publish Engine at " + url + ": " + ex.getMessage());
    }
    // A check or cancel by document or group: the engine names the publication it found
    Matcher id = PROCESS_ID.matcher(this.response);
    if (getProcessID() == null && this.action != PublisherAction.PEEK && id.find()) setProcessID(id.group(1));
    PublishJobs.update(this.action, getProcessID(), this.parameters, this.response);
  }

  /**
   * @return the XML answer of the Publish Engine (may start with an XML declaration).
   */
  public String getResponse() {
    return this.response;
  }

  // private helpers
  // ---------------------------------------------------------------------------------------------

  private void set(String name, String value) {
    if (value == null) this.parameters.remove(name);
    else this.parameters.put(name, value);
  }

  private String form() {
    StringBuilder form = new StringBuilder("action=").append(this.action.parameter());
    for (Map.Entry<String, String> p : this.parameters.entrySet()) {
      form.append('&').append(URLEncoder.encode(p.getKey(), StandardCharsets.UTF_8));
      form.append('=').append(URLEncoder.encode(p.getValue(), StandardCharsets.UTF_8));
    }
    return form.toString();
  }

  private static String post(String url, String form) throws IOException {
    HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
    con.setDoOutput(true);
    con.setInstanceFollowRedirects(false);
    con.setRequestMethod("POST");
    con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
    try (OutputStream out = con.getOutputStream()) {
      out.write(form.getBytes(StandardCharsets.UTF_8));
    }
    int status = con.getResponseCode();
    InputStream in = status >= 400 ? con.getErrorStream() : con.getInputStream();
    if (in == null) throw new IOException("HTTP " + status);
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    try (InputStream i = in) {
      i.transferTo(body);
    }
    String xml = body.toString(StandardCharsets.UTF_8);
    String type = con.getContentType();
    if (status >= 400 && (type == null || !type.contains("xml"))) throw new IOException("HTTP " + status);
    return xml;
  }

  private String error(String title, String message) {
    XMLStringWriter xml = new XMLStringWriter(false);
    xml.openElement("root", true);
    xml.openElement("publish", true);
    xml.attribute("id", getProcessID() == null ? "" : getProcessID());
    xml.element("title", title);
    xml.element("status", "error");
    xml.openElement("message");
    xml.attribute("type", "error");
    xml.writeText(message);
    xml.closeElement();
    xml.closeElement();
    xml.closeElement();
    return xml.toString();
  }
}
