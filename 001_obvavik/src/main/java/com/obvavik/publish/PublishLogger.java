package com.obvavik.publish;

import com.obvavik.base.logback.XLoggable;
import com.obvavik.base.logback.XLoggerAdaptor;
import com.obvavik.common.xml.XMLUtils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;

/**
 * The publishing log ("Publish"): one ticket a publication started from this web app (its process ID),
 * with a start event and an end event carrying the engine's status; read back by the daily summary of
 * {@link com.obvavik.PublishControl} (<code>action=showlog</code>).
 */
public final class PublishLogger extends XLoggerAdaptor {

  private static PublishLogger instance;

  private PublishLogger() throws IOException {
    super("Publish");
  }

  /**
   * @return the publishing log.
   * @throws UncheckedIOException if its folder cannot be created
   */
  public static synchronized PublishLogger getInstance() {
    if (instance == null) {
      try {
        instance = new PublishLogger();
      } catch (IOException ex) {
        throw new UncheckedIOException(ex);
      }
    }
    return instance;
  }

  /**
   * Logs the start or end of a publication.
   */
  static void log(String processId, Map<String, String> parameters, XLoggable.TYPE type, String status) {
    Event event = new Event(processId, parameters, type, status);
    if ("error".equals(status)) getInstance().error(event);
    else getInstance().info(event);
  }

  /** A start or end of a publication. */
  private static final class Event implements XLoggable {
    private final String ticket;
    private final String group;
    private final String user;
    private final String title;
    private final TYPE type;
    private final String status;

    private Event(String ticket, Map<String, String> parameters, TYPE type, String status) {
      this.ticket = ticket;
      this.group = parameters.get("ps-groupName");
      this.user = parameters.get("ps-username");
      String path = parameters.get("ps-uriPath");
      this.title = "Publish " + (path != null ? path : parameters.get("ps-groupFolder"));
      this.type = type;
      this.status = status;
    }

    @Override
    public void toXMLLog(Appendable xml) throws IOException {
      xml.append("<status>").append(XMLUtils.escapeText(String.valueOf(this.status))).append("</status>");
    }

    @Override
    public Long getGroupID() {
      return null;
    }

    @Override
    public String getGroup() {
      return this.group;
    }

    @Override
    public String getTicket() {
      return this.ticket;
    }

    @Override
    public String getUser() {
      return this.user;
    }

    @Override
    public String getTitle() {
      return this.title;
    }

    @Override
    public TYPE getType() {
      return this.type;
    }
  }
}
