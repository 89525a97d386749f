package com.obvavik.base.logback;

import java.io.IOException;

/**
 * An event that can be written to an XML log by an {@link XLoggerAdaptor}.
 */
public interface XLoggable {

  /**
   * Whether the event starts or ends the entry of its ticket.
   */
  enum TYPE {
    START, END
  }

  /**
   * Writes the XML of this event.
   *
   * @param xml where to write it
   * @throws IOException if it cannot be written
   */
  void toXMLLog(Appendable xml) throws IOException;

  /**
   * @return the ID of the group of this event, or <code>null</code>
   */
  Long getGroupID();

  /**
   * @return the name of the group of this event, or <code>null</code>
   */
  String getGroup();

  /**
   * @return the ticket that events of one task share
   */
  String getTicket();

  /**
   * @return the user who caused the event, or <code>null</code>
   */
  String getUser();

  /**
   * @return the title of the task
   */
  String getTitle();

  /**
   * @return whether the event starts or ends its task; <code>null</code> for neither
   */
  TYPE getType();

}
