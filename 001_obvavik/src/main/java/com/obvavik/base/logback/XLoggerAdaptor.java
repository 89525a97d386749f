package com.obvavik.base.logback;

import com.obvavik.common.properties.Settings;
import com.obvavik.common.xml.XMLUtils;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.ParseException;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Writes {@link XLoggable} events to a daily XML log: one file a day,
 * <code>WEB-INF/state/logs/&lt;name&gt;/&lt;name&gt;-yyyy-MM-dd.xlog</code>, one
 * <code>&lt;event&gt;</code> a line; the summaries read these files back.
 */
public abstract class XLoggerAdaptor {

  private static final DateTimeFormatter DATETIME = DateTimeFormatter.ISO_OFFSET_DATE_TIME;

  private final String _name;

  private final File _folder;

  private final Logger _logger;

  /**
   * @param logName the name of the log (e.g. "Index")
   * @throws IOException if the folder of the log cannot be created
   */
  public XLoggerAdaptor(String logName) throws IOException {
    this._name = logName.toLowerCase();
    String root = Settings.getContextPath();
    File logs = root != null ? new File(root, "WEB-INF/state/logs")
        : new File(System.getProperty("java.io.tmpdir"), "obvavik-logs");
    this._folder = new File(logs, this._name);
    if (!this._folder.isDirectory() && !this._folder.mkdirs())
      throw new IOException("Unable to create log folder " + this._folder);
    this._logger = LoggerFactory.getLogger("com.obvavik.xlog." + this._name);
  }

  /**
   * @return the name of this log
   */
  public final String getName() {
    return this._name;
  }

  /**
   * @param event an information event
   */
  public void info(XLoggable event) {
    this._logger.info("{}", event);
    write("INFO", event, null);
  }

  /**
   * @param event a warning
   */
  public void warn(XLoggable event) {
    this._logger.warn("{}", event);
    write("WARN", event, null);
  }

  /**
   * @param event an error
   */
  public void error(XLoggable event) {
    this._logger.error("{}", event);
    write("ERROR", event, null);
  }

  /**
   * @param event an error
   * @param ex    its cause
   */
  public void error(XLoggable event, Throwable ex) {
    this._logger.error("{}", event, ex);
    write("ERROR", event, ex);
  }

  /**
   * @param day a day
   * @return the log file of that day
   */
  public final File getLogFile(LocalDate day) {
    return new File(this._folder, this._name + '-' + day + ".xlog");
  }

  /**
   * @return the days that have a log file, oldest first
   */
  public final List<LocalDate> getDays() {
    TreeSet<LocalDate> days = new TreeSet<>();
    String[] names = this._folder.list();
    for (int i = 0; names != null && i < names.length; i++) {
      String n = names[i];
      if (n.startsWith(this._name + '-') && n.endsWith(".xlog")) {
        try {
          days.add(LocalDate.parse(n.substring(this._name.length() + 1, n.length() - 5)));
        } catch (RuntimeException ex) {
          // not a daily log
        }
      }
    }
    return new ArrayList<>(days);
  }

  /**
   * Reads the events of a day.
   *
   * @param day the day
   * @return its events, in the order they were written (empty if none)
   * @throws XLogException if the log cannot be read
   */
  public final List<Element> read(LocalDate day) throws XLogException {
    List<Element> events = new ArrayList<>();
    File file = getLogFile(day);
    if (!file.isFile()) return events;
    try {
      String xml;
      synchronized (this) {
        xml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
      }
      Element log = DocumentBuilderFactory.newInstance().newDocumentBuilder()
          .parse(new InputSource(new StringReader("<log>" + xml + "</log>"))).getDocumentElement();
      for (Node n = log.getFirstChild(); n != null; n = n.getNextSibling()) {
        if (n instanceof Element) events.add((Element) n);
      }
      return events;
    } catch (IOException | SAXException | ParserConfigurationException ex) {
      throw new XLogException("Unable to read log " + file.getName(), ex);
    }
  }

  /**
   * @param date a day as "yyyy-MM-dd"; <code>null</code> or "today" for today
   * @return the day
   * @throws ParseException if it is no such date
   */
  static LocalDate toDay(String date) throws ParseException {
    if (date == null || "today".equals(date)) return LocalDate.now();
    try {
      return LocalDate.parse(date);
    } catch (DateTimeParseException ex) {
      throw new ParseException("Not a date (yyyy-MM-dd): " + date, 0);
    }
  }

  private synchronized void write(String level, XLoggable event, Throwable ex) {
    try {
      StringBuilder xml = new StringBuilder("<event");
      attribute(xml, "level", level);
      attribute(xml, "datetime", OffsetDateTime.now().format(DATETIME));
      if (event.getType() != null) attribute(xml, "type", event.getType().name());
      attribute(xml, "ticket", event.getTicket());
      Long groupID = groupID(event);
      if (groupID != null) attribute(xml, "groupid", groupID.toString());
      attribute(xml, "group", event.getGroup());
      attribute(xml, "user", event.getUser());
      attribute(xml, "title", event.getTitle());
      xml.append('>');
      event.toXMLLog(xml);
      if (ex != null) {
        xml.append("<error>").append(XMLUtils.escapeText(String.valueOf(ex.getMessage()))).append("</error>");
      }
      xml.append("</event>");
      try (Writer out = Files.newBufferedWriter(getLogFile(LocalDate.now()).toPath(), StandardCharsets.UTF_8,
          StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
        out.write(xml.toString().replace("\r", "&#13;").replace("\n", "&#10;") + "\n");
      }
    } catch (IOException | RuntimeException e) {
      this._logger.error("Unable to write to the {} log", this._name, e);
    }
  }

  private static Long groupID(XLoggable event) {
    try {
      return event.getGroupID();
    } catch (RuntimeException ex) {
      // e.g. the help index, whose ID is no group ID
      return null;
    }
  }

  private static void attribute(StringBuilder xml, String name, String value) {
    if (value == null) return;
    xml.append(' ').append(name).append("=\"").append(XMLUtils.escapeAttValue(value)).append('"');
  }

}
