package com.obvavik.base.logback;

import java.io.IOException;
import java.text.ParseException;
import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.obvavik.xmlwriter.XMLWriter;
import org.w3c.dom.Element;

/**
 * The summary of the tasks of one day in an XML log: one <code>&lt;ticket&gt;</code> a task, with its
 * title, group, first and last event times, status and counts of warnings and errors.
 */
public final class DailySummary {

  private final XLoggerAdaptor _log;

  private LocalDate _day = LocalDate.now();

  private Long _groupID;

  private String _group;

  private Map<String, Ticket> _tickets;

  /**
   * @param log the log to summarise
   */
  public DailySummary(XLoggerAdaptor log) {
    this._log = log;
  }

  /**
   * @param date the day as "yyyy-MM-dd" (<code>null</code> or "today" for today)
   * @throws ParseException if it is no such date
   */
  public void setDate(String date) throws ParseException {
    this._day = XLoggerAdaptor.toDay(date);
  }

  /**
   * @param groupID only the events of this group
   */
  public void setGroup(Long groupID) {
    this._groupID = groupID;
  }

  /**
   * @param group only the events of the group of this name
   */
  public void setGroup(String group) {
    this._group = group;
  }

  /**
   * Reads the log of the day.
   *
   * @throws XLogException if it cannot be read
   */
  public void build() throws XLogException {
    this._tickets = tickets(this._log.read(this._day), this._groupID, this._group);
  }

  /**
   * Writes the summary (building it first if needed; a log that cannot be read gives no tickets).
   *
   * @param xml the XML writer
   * @throws IOException if it cannot be written
   */
  public void toXML(XMLWriter xml) throws IOException {
    if (this._tickets == null) {
      try {
        build();
      } catch (XLogException ex) {
        this._tickets = new LinkedHashMap<>();
      }
    }
    xml.openElement("daily-summary", true);
    xml.attribute("log", this._log.getName());
    xml.attribute("date", this._day.toString());
    if (this._groupID != null) xml.attribute("groupid", this._groupID.toString());
    if (this._group != null) xml.attribute("group", this._group);
    xml.attribute("tickets", this._tickets.size());
    for (Map.Entry<String, Ticket> e : this._tickets.entrySet()) {
      Ticket t = e.getValue();
      xml.openElement("ticket");
      xml.attribute("id", e.getKey());
      if (t.title != null) xml.attribute("title", t.title);
      if (t.group != null) xml.attribute("group", t.group);
      xml.attribute("start", t.start);
      xml.attribute("end", t.end);
      xml.attribute("status", t.errors > 0 ? "error" : t.ended ? "complete" : t.started ? "running" : "info");
      xml.attribute("events", t.events);
      xml.attribute("warnings", t.warnings);
      xml.attribute("errors", t.errors);
      xml.closeElement();
    }
    xml.closeElement();
  }

  /**
   * Groups events by ticket.
   */
  static Map<String, Ticket> tickets(List<Element> events, Long groupID, String group) {
    Map<String, Ticket> tickets = new LinkedHashMap<>();
    for (Element ev : events) {
      if (!matches(ev, groupID, group)) continue;
      Ticket t = tickets.computeIfAbsent(ev.getAttribute("ticket"), k -> new Ticket());
      if (t.start == null) t.start = ev.getAttribute("datetime");
      t.end = ev.getAttribute("datetime");
      if (t.title == null && ev.hasAttribute("title")) t.title = ev.getAttribute("title");
      if (t.group == null && ev.hasAttribute("group")) t.group = ev.getAttribute("group");
      t.events++;
      if ("WARN".equals(ev.getAttribute("level"))) t.warnings++;
      if ("ERROR".equals(ev.getAttribute("level"))) t.errors++;
      if ("START".equals(ev.getAttribute("type"))) t.started = true;
      if ("END".equals(ev.getAttribute("type"))) t.ended = true;
    }
    return tickets;
  }

  /**
   * @return whether the event belongs to the group (any group when both are <code>null</code>)
   */
  static boolean matches(Element ev, Long groupID, String group) {
    if (groupID != null && !groupID.toString().equals(ev.getAttribute("groupid"))) return false;
    return group == null || group.equals(ev.getAttribute("group"));
  }

  /**
   * The events of one ticket.
   */
  static final class Ticket {
    String title;
    String group;
    String start;
    String end;
    boolean started;
    boolean ended;
    int events;
    int warnings;
    int errors;
  }

}
