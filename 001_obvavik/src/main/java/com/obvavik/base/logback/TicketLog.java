package com.obvavik.base.logback;

import java.io.IOException;
import java.io.StringWriter;
import java.text.ParseException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.obvavik.xmlwriter.XMLWriter;
import org.w3c.dom.Element;

/**
 * The events of one ticket (one task) in an XML log, as they were written.
 */
public final class TicketLog {

  private final XLoggerAdaptor _log;

  private final String _ticket;

  private final Long _groupID;

  private final String _user;

  private LocalDate _day = LocalDate.now();

  private boolean _includeInfo = true;

  private boolean _multipleDays = false;

  private boolean _continue = false;

  private int _page = -1;

  private int _pageSize = -1;

  /**
   * @param log     the log to read
   * @param ticket  the ticket
   * @param groupID only the events of this group (<code>null</code> for any)
   * @param user    only the events of this user (<code>null</code> for any)
   */
  public TicketLog(XLoggerAdaptor log, String ticket, Long groupID, String user) {
    this._log = log;
    this._ticket = ticket;
    this._groupID = groupID;
    this._user = user;
  }

  /**
   * @param includeInfo <code>false</code> to keep only warnings and errors
   */
  public void setIncludeInfo(boolean includeInfo) {
    this._includeInfo = includeInfo;
  }

  /**
   * @param multipleDays <code>true</code> to read every day up to the date, not only the date
   */
  public void setMultipleDays(boolean multipleDays) {
    this._multipleDays = multipleDays;
  }

  /**
   * @param continueSearch <code>true</code> for a single day: if the date has no event of the ticket,
   *                       read the day before, and so on, until one has
   */
  public void setSingleDayContinueAfterNoEventsFound(boolean continueSearch) {
    this._continue = continueSearch;
  }

  /**
   * @param page     the page, from 1
   * @param pageSize the number of events a page
   */
  public void setPagination(int page, int pageSize) {
    this._page = page;
    this._pageSize = pageSize;
  }

  /**
   * @param date the day as "yyyy-MM-dd" (<code>null</code> or "today" for today)
   * @throws ParseException if it is no such date
   */
  public void setDate(String date) throws ParseException {
    this._day = XLoggerAdaptor.toDay(date);
  }

  /**
   * Writes the events of the ticket.
   *
   * @param xml the XML writer
   * @throws IOException if the log cannot be read or the XML written
   */
  public void toXML(XMLWriter xml) throws IOException {
    List<Element> events = new ArrayList<>();
    try {
      List<LocalDate> days = this._log.getDays();
      if (this._multipleDays) {
        for (LocalDate day : days) {
          if (!day.isAfter(this._day)) events.addAll(select(this._log.read(day)));
        }
      } else {
        events.addAll(select(this._log.read(this._day)));
        for (int i = days.size() - 1; this._continue && events.isEmpty() && i >= 0; i--) {
          if (days.get(i).isBefore(this._day)) events.addAll(select(this._log.read(days.get(i))));
        }
      }
    } catch (XLogException ex) {
      throw new IOException(ex.getMessage(), ex);
    }
    int size = this._pageSize > 0 ? this._pageSize : Math.max(events.size(), 1);
    int page = this._page > 0 ? this._page : 1;
    xml.openElement("ticket-log", true);
    xml.attribute("ticket", this._ticket);
    xml.attribute("date", this._day.toString());
    xml.attribute("total", events.size());
    xml.attribute("page", page);
    xml.attribute("pagesize", size);
    for (int i = (page - 1) * size; i < events.size() && i < page * size; i++) {
      xml.writeXML(toString(events.get(i)));
    }
    xml.closeElement();
  }

  private List<Element> select(List<Element> events) {
    List<Element> selected = new ArrayList<>();
    for (Element ev : events) {
      if (!this._ticket.equals(ev.getAttribute("ticket"))) continue;
      if (!DailySummary.matches(ev, this._groupID, null)) continue;
      if (this._user != null && !this._user.equals(ev.getAttribute("user"))) continue;
      if (!this._includeInfo && "INFO".equals(ev.getAttribute("level"))) continue;
      selected.add(ev);
    }
    return selected;
  }

  private static String toString(Element event) throws IOException {
    try {
      Transformer t = TransformerFactory.newInstance().newTransformer();
      t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      StringWriter out = new StringWriter();
      t.transform(new DOMSource(event), new StreamResult(out));
      return out.toString();
    } catch (TransformerException ex) {
      throw new IOException(ex.getMessage(), ex);
    }
  }

}
