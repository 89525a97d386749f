/*
 * Adds a new workflow to each document of a bulk action, one document per `process` call. `init`
 * reads the request parameters once into fields and opens a change batch: target group, status,
 * priority, content, labels, properties, assignee, due date, status filter and notification mode.
 * For each document, `process` checks the status filter, creates the workflow and sends its
 * notification. It then writes an `action` element to the XML response and records the document
 * and workflow changes in the batch. `complete` closes the batch, so `init` must run before every
 * `process` call and `complete` after the last one.
 */
package com.obvavik.action.legacy;

import com.obvavik.base.FoundationException;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.mail.EmailException;
import com.obvavik.base.permission.AddWorkflowCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.Notify;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.utils.StandardParameters;
import com.obvavik.content.xml.URIXMLPrinter;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.util.ISO8601;
import com.obvavik.common.util.Strings;
import com.obvavik.db.CommitTransactionException;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.ObjectProperties;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class to add workflows to a bunch of document.
 */
public final class URIAddWorkflow implements Action<URI> {

  /**
   * Logger.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(URIAddWorkflow.class);

  /**
   * Number of workflows which can be notified by PSML.
   */
  private static final int MAX_WORKFLOW_NOTIFICATION_PSML = 20; // NOPSML

  /**
   * Comparator
   */
  private static final Comparator<XLink> XLINK_ID_COMPARATOR = new Comparator<XLink>() {
    @Override
    public int compare(XLink a, XLink b) {
      // Orders workflows by ascending id, so after sorting the last element is the one with the
      // highest id.
      return a.getId().compareTo(b.getId());
    }
  };

  /**
   * Batch name for changes.
   */
  private String _batch = "Adding workflow";

  /**
   * Notify parameter
   */
  private Notify notify = Notify.SILENT;

  /**
   * Labels to add to the workflow
   */
  private String[] labels = null;

  /**
   * Workflow assign to
   */
  private Long assign_to = null;

  /**
   * Workflow due date
   */
  private Date duedate = null;

  /**
   * Workflow priority
   */
  private String priority = null;

  /**
   * The new workflow properties.
   */
  private String properties = null;

  /**
   * Current status.
   */
  private String status = null;

  /**
   * Workflow content.
   */
  private String content = null;

  /**
   * Allowed statuses.
   */
  private List<String> statuses = null;

  /**
   * The group the workflow will be added to.
   */
  private Group group = null;

  /**
   * Current processor
   */
  private ActionProcessor<URI> processor = null;

  /**
   * {@inheritDoc}
   */
  @Override
  public PermissionCheck permissionCheck(URI uri) {
    // "none" stands for documents without any workflow, so it is not a status the permission check
    // can test. For example, `uriStatus` "none,open" gives a check on ["open"], while "none" alone
    // falls back to the two-argument check.
    if (this.statuses != null) {
      List<String> permstatuses = new ArrayList<>(this.statuses);
      permstatuses.remove("none");
      if (!permstatuses.isEmpty()) {
        return new AddWorkflowCheck(group, uri, permstatuses);
      }
    }
    return new AddWorkflowCheck(group, uri);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void init(ActionProcessor<URI> parent, Database db) throws ActionException {
    // Kept so `addWorkflow` can look up the acting member for each document.
    this.processor = parent;
    // group
    String groupNameOrID = parent.getParameter("group");
    try {
      // A group that cannot be found and a failed query both abort the whole action before any
      // document is processed.
      this.group = GroupRule.getGroup(db, groupNameOrID);
      if (this.group == null)
        throw new ActionException("Failed to load group "+groupNameOrID);
    } catch (QueryFailedException ex) {
      throw new ActionException("Failed to load group "+groupNameOrID, ex);
    }
    // check the maximum number of workflow we can notify by email using PSML
    int maxPSML = GlobalSettings.get("maxWorkflowNotifications", MAX_WORKFLOW_NOTIFICATION_PSML);
    // Notification is honoured only when the action covers at most the configured number of
    // documents (default 20). With 25 documents, `notify` stays SILENT whatever was requested.
    // Unknown values also fall back to SILENT, and ANNOUNCE becomes SILENT when the role is
    // "reviewer".
    if (parent.getTotalIDs() <= maxPSML) {
      this.notify = Notify.fromString(parent.getParameter(StandardParameters.notify.getName()));
      if (this.notify == Notify.UNKNOWN)
        this.notify = Notify.SILENT;
      else if (this.notify == Notify.ANNOUNCE && "reviewer".equals(parent.getParameter("role")))
        this.notify = Notify.SILENT;
    }

    this.status = parent.getParameter("status");
    // An empty status becomes null, so every `process` call rejects the document with "Status is
    // required for bulk action."
    if (this.status != null && this.status.isEmpty()) this.status = null;
    this.priority = parent.getParameter("priority");
    this.content = parent.getParameter("content");

    String labelsStr = parent.getParameter("labels");
    if (labelsStr != null && labelsStr.length() > 0) { //NOPSML
      this.labels = Strings.split(labelsStr, ',');
    }
    this.properties = parent.getParameter("properties");
    // Add labels to the new workflow properties
    Map<String, List<String>> props = ObjectProperties.toMap(this.properties);
    if (this.labels != null) {
      // The labels go into the properties under the key "label", replacing any "label" entry
      // already given in the `properties` parameter. The properties are re-serialised even when no
      // labels were given.
      props.put("label", Arrays.asList(this.labels));
    }
    this.properties = ObjectProperties.toString(props);
    // For both values, null means the parameter was absent, while 0 or the epoch means an empty
    // parameter, used to clear the value.
    this.assign_to      = getAssignToParameter(parent);
    this.duedate        = getDueDateParameter(parent);

    String filterStatuses = parent.getParameter("uriStatus");
    if (filterStatuses != null) {
      // Split on commas without trimming, so "open, closed" yields " closed" with a leading space.
      this.statuses = Arrays.asList(filterStatuses.split(","));
    }

    // The batch is opened once here; every `process` call records changes into it and `complete`
    // closes it.
    ChangesManager.getInstance().startBatch(db, this._batch);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void complete(Database db, XMLWriter xml) throws ActionException {
    ChangesManager.getInstance().completeBatch(db, this._batch);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void process(Database db, Transaction transaction, URI uri, XMLWriter xml) throws ActionException {
    try {
    // The inner try turns transaction and query failures into an XML error inside the `action`
    // element. The outer try turns XML write failures into an `ActionException`. The `finally`
    // closes the element even after an early return or a thrown `ActionException`.
    try {
      // process action
      xml.openElement("action", true); //NOPSML
      if (this.status == null || this.status.isEmpty())
        throw new ActionException("Status is required for bulk action.");

      Member assign_mem = null;
      // Check that the assign_to member exists
      if (this.assign_to != null && !Long.valueOf(0).equals(this.assign_to)) {
        assign_mem = DatabaseQuery.getMemberById(db, this.assign_to);
        if (assign_mem == null)
          throw new ActionException("Invalid Assign To member ID "+this.assign_to); //NOPSML
      }
      WorkflowResult result = null;

      String statusElement = "status";
      XLink workflow = null;

      // A document rejected by the status filter gets an error status and no workflow, and no
      // changes are recorded for it.
      String error = matchesURI(db, uri);
      if (error != null) {
        xml.element("message", error);
        xml.element(statusElement, "error");
      } else {
        try {
          // If creation itself fails, the error is written and the method returns; the `finally`
          // still closes the element and nothing is recorded in the batch.
          result = addWorkflow(db, transaction, uri, assign_mem);
        } catch (FoundationException | DatabaseException ex) {
          ActionUtils.xmlError(xml, "Unknown error when creating workflow", ex);
          return;
        }
        // workflow
        if (result.error_title == null) {
          xml.element("title", "Workflow created");
          String message = "The workflow has been created";
          xml.element(statusElement, "success-reload");
          xml.element("message", message);
        } else {
          ActionUtils.xmlError(xml, result.error_title, result.error_message);
        }
        xml.element("xlinkid", result.xl.getId().toString());
        workflow = result.xl;
      }

      URIXMLPrinter.toXML(uri, xml);
      if (workflow != null) {
        // Commits the new workflow and opens a fresh transaction before the change records are
        // written, for the groups the workflow belongs to.
        transaction.commitAndStart();
        Collection<Group> groups = XLinkRule.getGroups(workflow);
        ChangesManager.getInstance().modifyURI(db, this._batch, uri, groups);
        ChangesManager.getInstance().createWorkflow(db, this._batch, workflow, groups);
      }
      } catch (StartTransactionException e) {
        ActionUtils.xmlError(xml, "Failed to start transaction", e);
      } catch (CommitTransactionException e) {
        ActionUtils.xmlError(xml, "Failed to commit transaction", e);
      } catch (QueryFailedException e) {
        ActionUtils.xmlError(xml, "Failed to run a database query", e);
      } finally {
        xml.closeElement();
      }
    } catch (IOException e) {
      throw new ActionException("Failed to write response", e);
    }
  }

  /**
   * Checks whether a document matches the status filter.
   * @param uri
   * @return an error message if the document does not match, <code>null</code> otherwise.
   */
  private String matchesURI(Database db, URI uri) throws QueryFailedException {
    // With no filter, or a null document or database, every document matches.
    if (this.statuses != null && !this.statuses.isEmpty() && uri != null && db != null) {

      boolean includeNoStatus = this.statuses.contains("none");
      // Only changes the wording of the rejection message, not whether the document matches.
      boolean includeOnlyNoStatus = "none".equals(this.status);
      List<XLink> allWorkflows = URIRule.getWorkflowsForURI(db, uri);

      if (allWorkflows.isEmpty()) {
        if (includeNoStatus)
          return null;
        return "Document does not have a status";
      }

      // Sorts the list in place. The workflow with the highest id gives the document's current
      // status.
      Collections.sort(allWorkflows, XLINK_ID_COMPARATOR);
      XLink lastone = allWorkflows.get(allWorkflows.size()-1);
      // Example: filter ["open","closed"] with latest status "draft" returns the "wrong status"
      // message ending in "draft". If the requested new status is "none", the message is "Document
      // has a status" instead.
      if (!this.statuses.contains(lastone.getStatus())) {
        return includeOnlyNoStatus ? "Document has a status" : "Document has wrong status or you are not allowed to change it: "+lastone.getStatus();
      }
    }
    return null;
  }

  /**
   * Adds a workflow.
   *
   * @return A workflow result. If error_title is not null, the workflow notification failed.
   */
  private WorkflowResult addWorkflow(Database db, Transaction tr, URI uri, Member assign_mem) throws FoundationException, DatabaseException {
    WorkflowResult result = new WorkflowResult();

    // prepare data
    Date createdate = new Date();
    // submit workflow
    XLink xl = XLinkRule.createWorkflowXLink(db, uri,
            DatabaseQuery.getMemberById(db, this.processor.getMemberID()),
            createdate, this.status, this.priority, this.assign_to,
            assign_mem,
            this.duedate, this.labels, this.content, this.group, true);
    // The merged properties from `init`, including the labels, are set after the workflow is
    // created.
    xl.setProperties(this.properties);
    result.xl = xl;
    // email workflow
    try {
      // A failed notification does not undo the workflow. Email failures and other failures become
      // different error titles that `process` reports while still returning the workflow.
      XLinkRule.sendWorkflowNotification(db, tr, uri, xl, this.notify, false);
    } catch (EmailException ex) {
      // workflow created, but comment could not be sent
      result.error_title = "Comment could not be emailed";
      result.error_message = "Your workflow has been added, however it could not be emailed to other group members.";
    } catch (FoundationException | DatabaseException ex) {
      // workflow created, but comment could not be sent
      LOGGER.error("Error when processign XLink change: {}", ex.getMessage());
      result.error_title = "Workflow could not be submitted";
      result.error_message = RuleUtils.defaultValue(ex.getMessage(), "An error occured");
    }
    return result;
  }

  /**
   * A class to store the results of an add workflow
   *
   */
  private static class WorkflowResult {

    /**
     * An error title if the notification of the workflow failed.
     */
    private String error_title = null;

    /**
     * An error message if the notification of the workflow failed.
     */
    private String error_message = null;

    /**
     * The workflow object
     */
    private XLink xl = null;
  }

  /**
   * Returns the assign to parameter.
   *
   * @return the assign to parameter..
   */
  private static Long getAssignToParameter(ActionProcessor<URI> processor) throws ActionException {
    // Examples: "" gives 0 (unassign), an absent parameter gives null (leave unchanged), "42"
    // gives 42, and "abc" throws `ActionException`.
    String assignToStr = processor.getParameter("assignTo");
    Long assignTo = null;
    if ("".equals(assignToStr)) {
      // empty: unassign
      assignTo = 0L;
    } else if (assignToStr != null) {
      try {
        // assign
        assignTo = Long.parseLong(assignToStr);
      } catch (NumberFormatException ex) { //NOPSML
        throw new ActionException("Invalid format for 'assignTo', parameter MUST be an integer."); //NOPSML
      }
    }
    return assignTo;
  }

  /**
   * Returns the due date parameter.
   *
   * @return the due date parameter.
   */
  private static Date getDueDateParameter(ActionProcessor<URI> processor) throws ActionException {
    // An empty string gives the epoch, used to clear the due date, and an absent parameter gives
    // null. Other values are parsed by `ISO8601.parseAuto`, and a `ParseException` aborts `init`.
    String duedateStr = processor.getParameter("duedate");
    Date duedate = null;
    if ("".equals(duedateStr)) {
      // set due date to epoch for unassign
      duedate = new Date(0);
    } else if (duedateStr != null) {
      try {
        duedate = ISO8601.parseAuto(duedateStr);
      } catch (ParseException ex) { //NOPSML
        throw new ActionException("Invalid format for due date, format MUST be yyyy-mm-dd."); //NOPSML
      }
    }
    return duedate;
  }

}
