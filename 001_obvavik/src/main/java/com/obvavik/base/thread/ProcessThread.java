package com.obvavik.base.thread;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.XMLOutputPrinter;
import com.obvavik.db.model.Group;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A long running process, started through the {@link ProcessManager}, which reports its stages.
 *
 * <p>Subclasses do the work in {@link #process()}, reporting with {@link #updateStatus}, and end
 * with {@link #complete(String)} or {@link #fail(String)}. The status can be read as XML at any
 * time while the thread runs and after it ends.
 */
public abstract class ProcessThread implements Runnable {

  private static final Logger LOGGER = LoggerFactory.getLogger(ProcessThread.class);

  /** The user who started the process. */
  private final String _username;

  /** What the process does. */
  private final String _description;

  /** The ID of the group it runs in (may be <code>null</code>). */
  private final Long _groupID;

  /** The name of the group it runs in (may be <code>null</code>). */
  private final String _groupName;

  /** The stages reported so far. */
  private final List<ProcessStage> _stages = new ArrayList<>();

  /** The ID assigned by the manager. */
  private volatile String _threadID;

  /** Whether the process failed. */
  private volatile boolean _failed = false;

  /** Whether the process was asked to stop. */
  private volatile boolean _cancelled = false;

  /** Whether the process has ended. */
  private volatile boolean _finished = false;

  /**
   * @param username    The user who starts the process
   * @param description What the process does
   * @param group       The group it runs in (may be <code>null</code>)
   */
  protected ProcessThread(String username, String description, Group group) {
    this._username = username;
    this._description = description;
    this._groupID = group != null ? group.getId() : null;
    this._groupName = group != null ? group.getName() : null;
    this._stages.add(new ProcessStage(ProcessStage.Status.INITIALISED, description));
  }

  /**
   * Does the work; must end with {@link #complete(String)} or {@link #fail(String)}.
   */
  public abstract void process();

  /**
   * Runs the process and makes sure it reaches a final state.
   */
  @Override
  public final void run() {
    updateStatus(ProcessStage.Status.INPROGRESS, "Started");
    try {
      process();
    } catch (RuntimeException ex) {
      LOGGER.error("Process {} failed", this._threadID, ex);
      fail("Failed unexpectedly: " + ex.getMessage());
    } finally {
      if (!this._finished) {
        if (this._cancelled) updateStatus(ProcessStage.Status.CANCELLED, "Cancelled");
        else complete(null);
      }
    }
  }

  /**
   * Reports a stage. WARNING and ERROR concern one item and do not stop the process.
   *
   * @param status  The status
   * @param message The message
   */
  public void updateStatus(ProcessStage.Status status, String message) {
    synchronized (this._stages) {
      this._stages.add(new ProcessStage(status, message));
    }
    if (status == ProcessStage.Status.FAILED) this._failed = true;
    if (status.isFinal()) this._finished = true;
    LOGGER.debug("Process {}: {} {}", this._threadID, status, message);
  }

  /**
   * Marks the process as failed.
   *
   * @param message Why it failed
   */
  protected void fail(String message) {
    updateStatus(ProcessStage.Status.FAILED, message);
  }

  /**
   * Marks the process as completed, unless it failed already, in which case it only ends.
   *
   * @param message The final message (may be <code>null</code>)
   */
  protected void complete(String message) {
    if (this._failed) this._finished = true;
    else updateStatus(ProcessStage.Status.COMPLETED, message);
  }

  /** Asks the process to stop; it checks {@link #wasCancelled()}. */
  public void cancel() {
    this._cancelled = true;
  }

  /** @return <code>true</code> if the process was asked to stop. */
  protected boolean wasCancelled() {
    return this._cancelled;
  }

  /** @return <code>true</code> if the process failed or reported an error. */
  public boolean hasError() {
    if (this._failed) return true;
    synchronized (this._stages) {
      for (ProcessStage s : this._stages) {
        if (s.getStatus() == ProcessStage.Status.ERROR) return true;
      }
    }
    return false;
  }

  /** @return <code>true</code> once the process has ended. */
  public boolean isFinished() {
    return this._finished;
  }

  /** @return the last stage reported. */
  public ProcessStage getCurrentStatus() {
    synchronized (this._stages) {
      return this._stages.get(this._stages.size() - 1);
    }
  }

  /** @return a copy of the stages reported so far. */
  public List<ProcessStage> getStages() {
    synchronized (this._stages) {
      return new ArrayList<>(this._stages);
    }
  }

  /** @return the ID assigned by the manager (<code>null</code> before). */
  public String getThreadID() {
    return this._threadID;
  }

  /** @param id The ID assigned by the manager */
  void setThreadID(String id) {
    this._threadID = id;
  }

  /** @return the user who started the process. */
  public String getUsername() {
    return this._username;
  }

  /** @return what the process does. */
  public String getDescription() {
    return this._description;
  }

  /** @return the ID of the group (may be <code>null</code>). */
  public Long getGroupID() {
    return this._groupID;
  }

  /** @return the name of the group (may be <code>null</code>). */
  public String getGroup() {
    return this._groupName;
  }

  /**
   * Prints extra progress fields; nothing by default.
   *
   * @param out The printer
   */
  public void writeThreadElements(OutputPrinter out) {
  }

  /**
   * Writes extra progress XML; nothing by default.
   *
   * @param xml The XML writer
   *
   * @throws IOException If writing fails
   */
  public void addThreadElements(XMLWriter xml) throws IOException {
  }

  /**
   * Prints the status of the process.
   *
   * @param out The printer
   *
   * @throws IOException If writing fails
   */
  public void print(OutputPrinter out) throws IOException {
    ProcessStage current = getCurrentStatus();
    out.startObject("thread");
    out.field("id", this._threadID);
    out.field("username", this._username);
    out.field("description", this._description);
    out.field("group", this._groupName);
    out.field("status", current.getStatus().name().toLowerCase());
    out.field("finished", this._finished);
    writeThreadElements(out);
    out.startCollection("stages");
    for (ProcessStage s : getStages()) {
      out.startObject("stage");
      out.field("status", s.getStatus().name().toLowerCase());
      out.field("date", format(s.getDate()));
      out.field("message", s.getMessage());
      out.endObject();
    }
    out.endCollection();
    out.endObject();
  }

  /**
   * Writes the status of the process as XML.
   *
   * <pre>
   * &lt;thread id="" username="" description="" group="" status="" finished=""&gt;
   *   (progress from writeThreadElements and addThreadElements)
   *   &lt;stages&gt;&lt;stage status="" date="" message=""/&gt;*&lt;/stages&gt;
   * &lt;/thread&gt;
   * </pre>
   *
   * @param xml The XML writer
   *
   * @throws IOException If writing fails
   */
  public void toXML(XMLWriter xml) throws IOException {
    try {
      ProcessStage current = getCurrentStatus();
      xml.openElement("thread", true);
      xml.attribute("id", String.valueOf(this._threadID));
      xml.attribute("username", String.valueOf(this._username));
      xml.attribute("description", String.valueOf(this._description));
      if (this._groupName != null) xml.attribute("group", this._groupName);
      xml.attribute("status", current.getStatus().name().toLowerCase());
      xml.attribute("finished", Boolean.toString(this._finished));
      writeThreadElements(new XMLOutputPrinter(xml));
      addThreadElements(xml);
      xml.openElement("stages", true);
      for (ProcessStage s : getStages()) {
        xml.openElement("stage");
        xml.attribute("status", s.getStatus().name().toLowerCase());
        xml.attribute("date", format(s.getDate()));
        if (s.getMessage() != null) xml.attribute("message", s.getMessage());
        xml.closeElement();
      }
      xml.closeElement();
      xml.closeElement();
    } catch (UncheckedIOException ex) {
      throw ex.getCause();
    }
  }

  /**
   * @return the status of the process as XML (see {@link #toXML(XMLWriter)}).
   */
  public String toXML() {
    StringWriter out = new StringWriter();
    try {
      XMLWriter xml = new XMLWriterImpl(out);
      toXML(xml);
      xml.flush();
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
    return out.toString();
  }

  private static String format(Date date) {
    return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(date);
  }

}
