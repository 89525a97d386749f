package com.obvavik.publish;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The scheduled publications of this web app, read from <code>WEB-INF/config/publish-events.xml</code>:
 *
 * <pre>
 * &lt;publish-events&gt;
 *   &lt;event name="nightly" project="acme-authors" script="build.xml" target="publish"
 *          start="2026-12-17 02:00" repeat="1440" end="2027-12-31 00:00"&gt;
 *     &lt;input message="Which format?"&gt;html&lt;/input&gt;
 *   &lt;/event&gt;
 * &lt;/publish-events&gt;
 * </pre>
 *
 * <p>Dates are local times (<code>yyyy-MM-dd HH:mm</code>); <code>repeat</code> (minutes, none for once)
 * and <code>end</code> are optional. The scheduler loop ({@link PublishThread}) runs the due events.
 */
public final class PublishScheduler {

  private static final Logger LOGGER = LoggerFactory.getLogger(PublishScheduler.class);

  private static final PublishScheduler INSTANCE = new PublishScheduler();

  private volatile List<PublishEvent> events = new ArrayList<>();

  private PublishScheduler() {
  }

  public static PublishScheduler getInstance() {
    return INSTANCE;
  }

  /**
   * Replaces the events by those of <code>config/publish-events.xml</code> (none if there is no such
   * file); an event that cannot be read is logged and left out.
   *
   * @param webInfDir the WEB-INF folder of the web app
   */
  public static void reloadAllEvents(File webInfDir) {
    List<PublishEvent> loaded = new ArrayList<>();
    File file = new File(webInfDir, "config" + File.separator + "publish-events.xml");
    if (file.isFile()) {
      try {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        NodeList nodes = factory.newDocumentBuilder().parse(file).getElementsByTagName("event");
        for (int i = 0; i < nodes.getLength(); i++) {
          Element e = (Element) nodes.item(i);
          try {
            loaded.add(toEvent(e));
          } catch (ParseException | NumberFormatException ex) {
            LOGGER.error("Publish event {} left out: {}", e.getAttribute("name"), ex.getMessage());
          }
        }
      } catch (Exception ex) {
        LOGGER.error("Unable to read the publish events {}", file, ex);
      }
    }
    INSTANCE.events = loaded;
    LOGGER.info("{} publish events loaded", loaded.size());
  }

  /**
   * @return the loop that runs the due events.
   */
  public Runnable getThread() {
    return new PublishThread(this);
  }

  public Iterator<PublishEvent> getEvents() {
    return this.events.iterator();
  }

  private static PublishEvent toEvent(Element e) throws ParseException {
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    String repeat = e.getAttribute("repeat");
    String end = e.getAttribute("end");
    Date endDate = end.isEmpty() ? null : format.parse(end);
    PublishEvent event = new PublishEvent(e.getAttribute("name"), e.getAttribute("project"), e.getAttribute("script"),
        e.getAttribute("target"), format.parse(e.getAttribute("start")), repeat.isEmpty() ? 0 : Integer.parseInt(repeat), endDate);
    NodeList inputs = e.getElementsByTagName("input");
    for (int i = 0; i < inputs.getLength(); i++) {
      Element input = (Element) inputs.item(i);
      event.addInput(input.getAttribute("message"), input.getTextContent());
    }
    return event;
  }
}
