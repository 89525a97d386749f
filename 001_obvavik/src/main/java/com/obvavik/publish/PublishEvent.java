package com.obvavik.publish;

import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A scheduled publication: a publish script run for a group (project) from a start date, once or
 * every <code>repeat</code> minutes until an optional end date.
 */
public final class PublishEvent {

  private final String name;
  private final String project;
  private final String script;
  private final String target;
  private final Date start;
  private final long repeatMillis;
  private final Date end;

  /** Input values of the script by input message, in order. */
  private final Map<String, String> inputs = new LinkedHashMap<>();

  private Date lastStarted;
  private boolean running;
  private String lastStatus;

  /**
   * @param name    the name of the event
   * @param project the name of the group to publish
   * @param script  the publish script
   * @param target  the target of the script
   * @param start   the first date of the publication
   * @param repeat  the minutes between two publications (0 for once)
   * @param end     the date after which the event no longer runs (<code>null</code> for none)
   */
  PublishEvent(String name, String project, String script, String target, Date start, int repeat, Date end) {
    this.name = name;
    this.project = project;
    this.script = script;
    this.target = target;
    this.start = start;
    this.repeatMillis = repeat * 60000L;
    this.end = end;
  }

  void addInput(String message, String value) {
    this.inputs.put(message, value);
  }

  public String getName() {
    return this.name;
  }

  public String getProject() {
    return this.project;
  }

  public String getScript() {
    return this.script;
  }

  public String getTarget() {
    return this.target;
  }

  /**
   * @return the process ID of the event's publications on the Publish Engine.
   */
  public String getProcessID() {
    return "schedule-" + this.name;
  }

  public Iterator<String> getInputMessages() {
    return this.inputs.keySet().iterator();
  }

  public String getInputValue(String message) {
    return this.inputs.get(message);
  }

  public Date getLastStartedDate() {
    return this.lastStarted;
  }

  public void setLastStartedDate(Date date) {
    this.lastStarted = date;
  }

  /**
   * @return the start date before the first run, then the first repeat after the last start (or the
   *         start date again for an event that runs once).
   */
  public Date getNextDate() {
    if (this.lastStarted == null || this.repeatMillis == 0 || this.lastStarted.before(this.start)) return this.start;
    long periods = (this.lastStarted.getTime() - this.start.getTime()) / this.repeatMillis + 1;
    return new Date(this.start.getTime() + periods * this.repeatMillis);
  }

  /**
   * @return <code>true</code> once an event that runs once has started, or when its next date is
   *         after its end date.
   */
  public boolean isExpired() {
    if (this.repeatMillis == 0 && this.lastStarted != null) return true;
    return this.end != null && getNextDate().after(this.end);
  }

  public boolean isCurrentlyRunning() {
    return this.running;
  }

  public void setCurrentlyRunning(boolean running) {
    this.running = running;
  }

  public void setLastStatus(String status) {
    this.lastStatus = status;
  }

  @Override
  public String toString() {
    return this.name + (this.lastStatus != null ? " (" + this.lastStatus + ")" : "");
  }
}
