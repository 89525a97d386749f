package com.obvavik.publish.ant;

import com.obvavik.publish.exceptions.BuildCancelledException;
import org.obvavik.xmlwriter.XMLStringWriter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A publication run: runs one target of an Ant script through {@link AntRunner}, keeping the messages
 * of the build for whoever checks its progress.
 *
 * <p>Not the main application's scheduler loop <code>com.obvavik.publish.PublishThread</code>: the
 * publication classes of <code>com.obvavik.publish</code> import this one.
 */
public final class PublishThread implements Runnable {

  private static final Logger LOGGER = LoggerFactory.getLogger(PublishThread.class);

  private final String id;

  private final File script;

  private final String target;

  private final Map<String, String> properties;

  private final Map<String, String> inputs;

  /** The messages of the run, in order. */
  private final List<AntLogMessage> messages = Collections.synchronizedList(new ArrayList<AntLogMessage>());

  /** How many messages were returned already. */
  private int returned = 0;

  /** The lowest priority of the Ant messages kept (Project.MSG_*). */
  private int priority = Project.MSG_INFO;

  /** The status: in-progress, complete, error or cancel. */
  private volatile String status = "in-progress";

  private volatile boolean finished = false;

  private volatile boolean cancelled = false;

  /** The thread running the build, while it runs. */
  private volatile Thread runner = null;

  /**
   * @param id         the process id
   * @param script     the Ant script
   * @param target     the target to run, or <code>null</code> for the default one
   * @param properties the properties of the build ("ps-" ones only are given to Ant)
   * @param inputs     the answers to the build's input tasks, by prompt
   */
  public PublishThread(String id, File script, String target, Map<String, String> properties, Map<String, String> inputs) {
    this.id = id;
    this.script = script;
    this.target = target;
    this.properties = properties;
    this.inputs = inputs;
  }

  /**
   * Sets the lowest level of the messages kept: error, warn, info (the default), verbose or debug.
   */
  public void setLogLevel(String level) {
    if ("error".equalsIgnoreCase(level)) this.priority = Project.MSG_ERR;
    else if ("warn".equalsIgnoreCase(level) || "warning".equalsIgnoreCase(level)) this.priority = Project.MSG_WARN;
    else if ("verbose".equalsIgnoreCase(level)) this.priority = Project.MSG_VERBOSE;
    else if ("debug".equalsIgnoreCase(level)) this.priority = Project.MSG_DEBUG;
    else this.priority = Project.MSG_INFO;
  }

  @Override
  public void run() {
    this.runner = Thread.currentThread();
    AntRunner ant = new AntRunner();
    try {
      if (this.cancelled) throw new BuildCancelledException();
      ant.addListener(new AntMessageListener(this, this.priority));
      ant.setProperties(this.properties, false);
      ant.init(this.script.getAbsolutePath(), null, this.inputs == null ? Collections.<String, String>emptyMap() : this.inputs);
      ant.runTarget(this.target);
      this.messages.add(new AntLogMessage(AntLogMessage.MessageType.COMPLETE, "Publishing complete"));
      this.status = "complete";
    } catch (BuildCancelledException ex) {
      this.messages.add(new AntLogMessage(AntLogMessage.MessageType.CANCEL, "Publishing cancelled"));
      this.status = "cancel";
    } catch (BuildException ex) {
      // cancelled while a task ran: the task may report it as its own failure
      boolean cancel = this.cancelled;
      this.messages.add(cancel ? new AntLogMessage(AntLogMessage.MessageType.CANCEL, "Publishing cancelled")
          : new AntLogMessage(AntLogMessage.MessageType.ERROR, ex.getMessage()));
      this.status = cancel ? "cancel" : "error";
    } catch (RuntimeException ex) {
      LOGGER.error("Publication {} failed", this.id, ex);
      this.messages.add(new AntLogMessage(AntLogMessage.MessageType.ERROR, String.valueOf(ex.getMessage())));
      this.status = "error";
    } finally {
      ant.destroy();
      this.runner = null;
      // a cancel that interrupted the thread must not reach the next job of the pool
      Thread.interrupted();
      this.finished = true;
    }
  }

  /**
   * Stops the run at its next task or target; a task that waits is interrupted.
   */
  public void cancel() {
    this.cancelled = true;
    Thread t = this.runner;
    if (t != null) t.interrupt();
  }

  /**
   * @return <code>true</code> once the run has ended (complete, failed or cancelled).
   */
  public boolean isFinished() {
    return this.finished;
  }

  /**
   * Keeps a message of the build; after a cancel, ends the build instead.
   *
   * @throws BuildCancelledException if the run was cancelled.
   */
  public void pushAntLogMessage(AntLogMessage msg) {
    checkCancelled();
    this.messages.add(msg);
  }

  /**
   * Ends the build once the run was cancelled: called as each task and target starts.
   *
   * @throws BuildCancelledException if the run was cancelled.
   */
  public void checkCancelled() {
    if (this.cancelled && !this.finished) throw new BuildCancelledException();
  }

  /**
   * Returns the progress of the run:
   * <code>&lt;publish id="…"&gt;&lt;status&gt;…&lt;/status&gt;&lt;message …/&gt;*&lt;/publish&gt;</code>.
   *
   * @param all <code>true</code> for every message; <code>false</code> for those not returned before.
   */
  public String getMessages(boolean all) {
    XMLStringWriter xml = new XMLStringWriter(false);
    xml.openElement("publish", true);
    xml.attribute("id", this.id == null ? "" : this.id);
    xml.element("status", this.status);
    synchronized (this.messages) {
      for (int i = all ? 0 : this.returned; i < this.messages.size(); i++) {
        AntLogMessage msg = this.messages.get(i);
        try {
          msg.toXML(xml);
        } catch (IOException ex) {
          // not thrown by a string writer
          throw new IllegalStateException(ex);
        }
        msg.setLogged(true);
      }
      this.returned = this.messages.size();
    }
    xml.closeElement();
    return xml.toString();
  }

}
