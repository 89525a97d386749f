package com.obvavik.load;

import com.obvavik.base.thread.ProcessThread;
import com.obvavik.db.model.Group;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Creates loading threads.
 *
 * <p>An XML request lists the actions to run before loading, for example
 * <pre>{@code <loading><validate schema="..." schematron="..."/></loading>}</pre>
 * (both attributes optional); without any action element, the files are validated.
 */
public final class LoadingThreadFactory {

  /** Utility class. */
  private LoadingThreadFactory() {
  }

  /**
   * @param in        The XML request
   * @param username  The member who loads
   * @param group     The group
   * @param jsessionid The session ID
   * @param zone      The loading zone
   * @return a thread that only runs the actions of the request.
   * @throws SAXException If the request is not valid XML
   */
  public static ProcessThread createPreviewFromXMLRequest(InputStream in, String username, Group group,
      String jsessionid, LoadingZone zone) throws SAXException {
    LoadingThread thread = new LoadingThread(username, group, group.getId(), group.getName(), zone, true);
    addActions(thread, in);
    return thread;
  }

  /**
   * @param in          The XML request
   * @param username    The member who loads
   * @param contributor Whether the member may add comments
   * @param group       The group
   * @param jsessionid  The session ID
   * @param zone        The loading zone
   * @return a thread that runs the actions of the request, then loads the files.
   * @throws SAXException If the request is not valid XML
   */
  public static LoadingThread createFromXMLRequest(InputStream in, String username, boolean contributor, Group group,
      String jsessionid, LoadingZone zone) throws SAXException {
    LoadingThread thread = new LoadingThread(username, group, group.getId(), group.getName(), zone, false);
    addActions(thread, in);
    return thread;
  }

  /**
   * @param username    The member who loads
   * @param contributor Whether the member may add comments
   * @param group       The group
   * @param zone        The loading zone
   * @return a thread that validates, then loads the files.
   */
  public static LoadingThread createDefault(String username, boolean contributor, Group group, LoadingZone zone) {
    LoadingThread thread = new LoadingThread(username, group, group.getId(), group.getName(), zone, false);
    thread.addAction(new Validate(thread));
    return thread;
  }

  /**
   * @param username    The member who loads
   * @param contributor Whether the member may add comments
   * @param groupId     The group ID
   * @param groupName   The group name
   * @param zone        The loading zone
   * @return a thread that validates, then loads the files.
   */
  public static LoadingThread createDefault(String username, boolean contributor, Long groupId, String groupName,
      LoadingZone zone) {
    LoadingThread thread = new LoadingThread(username, null, groupId, groupName, zone, false);
    thread.addAction(new Validate(thread));
    return thread;
  }

  /**
   * Adds the actions of an XML request to a thread.
   */
  private static void addActions(LoadingThread thread, InputStream in) throws SAXException {
    final List<LoadingThreadAction> actions = new ArrayList<>();
    try {
      SAXParserFactory factory = SAXParserFactory.newInstance();
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      factory.setNamespaceAware(true);
      factory.newSAXParser().parse(in, new DefaultHandler() {
        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts) {
          if ("validate".equals(localName)) {
            Validate validate = new Validate(thread);
            validate.setSchema(atts.getValue("schema"));
            validate.setSchematron(atts.getValue("schematron"));
            actions.add(validate);
          }
        }
      });
    } catch (ParserConfigurationException | IOException ex) {
      throw new SAXException(ex.getMessage(), ex);
    }
    if (actions.isEmpty()) actions.add(new Validate(thread));
    for (LoadingThreadAction action : actions) thread.addAction(action);
  }

}
