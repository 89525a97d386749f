package com.obvavik.publish;

import com.obvavik.base.logback.XLoggable;
import com.obvavik.publish.Publisher.PublisherAction;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.obvavik.xmlwriter.XMLStringWriter;

/**
 * The jobs this web app started on the Publish Engine and that are still in progress there, by process
 * ID: a job is added when the engine answers a publication with the status <code>in-progress</code>,
 * and removed when a check, peek or publication answers any other status, when a peek of every job no longer
 * lists it, or when it is cancelled.
 */
public final class PublishJobs {

  /** The status of a publication in the engine's answer. */
  private static final Pattern STATUS = Pattern.compile("<status>\\s*([^<\\s]+)\\s*</status>");

  /** A publication in the engine's answer to a peek. */
  private static final Pattern PUBLISH = Pattern.compile("<publish id=\"([^\"]*)\">(.*?)</publish>", Pattern.DOTALL);

  /** One job: what it publishes and when it started. */
  private static final class Job {
    private final Map<String, String> parameters;
    private final String script;
    private final String target;
    private final String path;
    private final Date started = new Date();

    private Job(Map<String, String> parameters) {
      this.parameters = new LinkedHashMap<>(parameters);
      this.script = parameters.get("script");
      this.target = parameters.get("target");
      String path = parameters.get("ps-uriPath");
      this.path = path != null ? path : parameters.get("ps-groupFolder");
    }
  }

  private static final Map<String, Job> JOBS = new LinkedHashMap<>();

  private PublishJobs() {
  }

  /**
   * @return <code>true</code> if a job is in progress.
   */
  public static synchronized boolean hasJobs() {
    return !JOBS.isEmpty();
  }

  /**
   * @param processId the process ID of a job
   * @return <code>true</code> if this job is in progress.
   */
  public static synchronized boolean hasJob(String processId) {
    return processId != null && JOBS.containsKey(processId);
  }

  /**
   * @return the jobs in progress as <code>&lt;jobs&gt;&lt;job id="" script="" target="" path=""
   *         started=""/&gt;...&lt;/jobs&gt;</code>.
   */
  public static synchronized String getCurrentJobsAsXML() {
    XMLStringWriter xml = new XMLStringWriter(false);
    xml.openElement("jobs", true);
    for (Map.Entry<String, Job> e : JOBS.entrySet()) {
      Job job = e.getValue();
      xml.openElement("job");
      xml.attribute("id", e.getKey());
      if (job.script != null) xml.attribute("script", job.script);
      if (job.target != null) xml.attribute("target", job.target);
      if (job.path != null) xml.attribute("path", job.path);
      xml.attribute("started", job.started.getTime());
      xml.closeElement();
    }
    xml.closeElement();
    return xml.toString();
  }

  /**
   * Follows a job from the engine's answer to an action on it, and logs its start and end in the
   * publishing log.
   */
  static synchronized void update(PublisherAction action, String processId, Map<String, String> parameters, String response) {
    if (action == PublisherAction.PEEK) {
      // The engine's state of each job: the ones no longer in progress end
      if (response == null || !response.contains("<peeks")) return;
      Map<String, Job> unlisted = new LinkedHashMap<>(JOBS);
      Matcher m = PUBLISH.matcher(response);
      while (m.find()) {
        unlisted.remove(m.group(1));
        if (JOBS.containsKey(m.group(1))) update(PublisherAction.CHECK, m.group(1), parameters, m.group(2));
      }
      // A job the engine no longer holds ended unchecked, and was forgotten when a later one started
      for (Map.Entry<String, Job> e : unlisted.entrySet()) {
        JOBS.remove(e.getKey());
        PublishLogger.log(e.getKey(), e.getValue().parameters, XLoggable.TYPE.END, "unchecked");
      }
      return;
    }
    if (processId == null) return;
    if (action == PublisherAction.CANCEL) {
      Job job = JOBS.remove(processId);
      if (job != null) PublishLogger.log(processId, job.parameters, XLoggable.TYPE.END, "cancel");
    } else if (action == PublisherAction.PUBLISH || action == PublisherAction.CHECK) {
      Matcher m = STATUS.matcher(response == null ? "" : response);
      String status = null;
      while (m.find()) status = m.group(1);
      Job known = JOBS.get(processId);
      if (action == PublisherAction.PUBLISH) PublishLogger.log(processId, parameters, XLoggable.TYPE.START, status);
      if ("in-progress".equals(status)) {
        if (known == null) JOBS.put(processId, new Job(parameters));
      } else if (action == PublisherAction.PUBLISH || known != null) {
        JOBS.remove(processId);
        PublishLogger.log(processId, known != null ? known.parameters : parameters, XLoggable.TYPE.END, status);
      }
    }
  }
}
