package com.obvavik.base.logback;

import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * The summary of every day of an XML log: one <code>&lt;day&gt;</code> a log file, newest first, with
 * its counts of tasks, events, warnings and errors.
 */
public final class OverallSummary {

  private final XLoggerAdaptor _log;

  private Long _groupID;

  private List<String[]> _days;

  /**
   * @param log the log to summarise
   */
  public OverallSummary(XLoggerAdaptor log) {
    this._log = log;
  }

  /**
   * @param groupID only the events of this group
   */
  public void setGroup(Long groupID) {
    this._groupID = groupID;
  }

  /**
   * Reads the daily logs.
   *
   * @throws XLogException if one cannot be read
   */
  public void build() throws XLogException {
    List<String[]> days = new ArrayList<>();
    List<LocalDate> all = this._log.getDays();
    for (int i = all.size() - 1; i >= 0; i--) {
      Map<String, DailySummary.Ticket> tickets = DailySummary.tickets(this._log.read(all.get(i)), this._groupID, null);
      if (tickets.isEmpty()) continue;
      int events = 0;
      int warnings = 0;
      int errors = 0;
      for (DailySummary.Ticket t : tickets.values()) {
        events += t.events;
        warnings += t.warnings;
        errors += t.errors;
      }
      days.add(new String[] {all.get(i).toString(), String.valueOf(tickets.size()), String.valueOf(events),
          String.valueOf(warnings), String.valueOf(errors)});
    }
    this._days = days;
  }

  /**
   * @param xml the XML writer
   * @throws IOException if it cannot be written
   */
  public void toXML(XMLWriter xml) throws IOException {
    xml.openElement("overall-summary", true);
    xml.attribute("log", this._log.getName());
    if (this._groupID != null) xml.attribute("groupid", this._groupID.toString());
    for (int i = 0; this._days != null && i < this._days.size(); i++) {
      String[] d = this._days.get(i);
      xml.openElement("day");
      xml.attribute("date", d[0]);
      xml.attribute("tickets", d[1]);
      xml.attribute("events", d[2]);
      xml.attribute("warnings", d[3]);
      xml.attribute("errors", d[4]);
      xml.closeElement();
    }
    xml.closeElement();
  }

}
