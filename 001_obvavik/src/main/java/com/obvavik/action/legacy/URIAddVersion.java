package com.obvavik.action.legacy;

import com.obvavik.base.FoundationException;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.mail.EmailException;
import com.obvavik.base.mail.Emails;
import com.obvavik.base.permission.AddVersionCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.ContentRule;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.Notify;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.utils.StandardParameters;
import com.obvavik.content.xml.URIXMLPrinter;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.util.Strings;
import com.obvavik.db.CommitTransactionException;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Content;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.ObjectProperties;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the version batch action.
 *
 * <p><b>HTTP Request parameters</b>
 * <table border="0">
 * <tr><td align="right"><tt>group      </tt></td><td>the group id for the version.</td></tr>
 * <tr><td align="right"><tt>content    </tt></td><td>the content of the version comment (optional).</td></tr>
 * <tr><td align="right"><tt>properties </tt></td><td>the optional properties of the version.</td></tr>
 * <tr><td align="right"><tt>title      </tt></td><td>the title of the version (required).</td></tr>
 * <tr><td align="right"><tt>notify     </tt></td><td>the notification level (default to silent).</td></tr>
 * </table>
 * </p>
 */
public final class URIAddVersion implements Action<URI> {

  /**
   * Logger for this class.
   */
  private final static Logger LOGGER = LoggerFactory.getLogger(URIAddVersion.class);

  /**
   * The maximum number of version to notify as PSML.
   */
  private static final int MAX_VERSION_NOTIFICATION_PSML = 20;

  /**
   * Name of the batch.
   */
  private String _batch = "Adding version";

  /**
   * The notification level chosen.
   */
  private Notify notify = Notify.SILENT;

  /**
   * The labels to add.
   */
  private String[] labels = null;

  /**
   * The title of the version.
   */
  private String title = null;

  /**
   * The properties in properties form.
   */
  private String properties = null;

  /**
   * The contents comment.
   */
  private String content = null;

  /**
   * The group for the version.
   */
  private Group group = null;

  /**
   * The action processor that created this action.
   */
  private ActionProcessor<URI> processor = null;

  @Override
  public PermissionCheck permissionCheck(URI uri) {
    // Relies on the group set in init; execute calls init before any permission check.
    return new AddVersionCheck(group, uri);
  }

  @Override
  public void init(ActionProcessor<URI> parent, Database db) throws ActionException {
    processor = parent;
    // Set the group
    String groupNameOrID = parent.getParameter("group");
    try {
      // Unlike addlabel, the group is required here: a missing or unknown group fails init.
      group = GroupRule.getGroup(db, groupNameOrID);
      if (group == null) throw new ActionException("Failed to load group " + groupNameOrID);
    } catch (QueryFailedException ex) {
      throw new ActionException("Failed to load group " + groupNameOrID, ex);
    }
    // Set a maximum number of notifications
    int maxPSML = GlobalSettings.get("maxVersionNotifications", MAX_VERSION_NOTIFICATION_PSML);
    // Set the notification level - only allow version notification if number of selected resources is not too large
    if (parent.getTotalIDs() <= maxPSML) {
      // Notifications are honoured only for small batches. With the default limit of 20, a batch
      // of 25 IDs is always silent, whatever notify says.
      notify = Notify.fromString(parent.getParameter(StandardParameters.notify.getName()));
      // An unrecognised level falls back to silent.
      if (notify == Notify.UNKNOWN) notify = Notify.SILENT;
    }
    // Set the comment
    content = parent.getParameter("content");
    // Set the labels
    String labelsStr = parent.getParameter("labels");
    // An empty labels parameter is treated like a missing one.
    if (labelsStr != null && labelsStr.length() > 0)
      labels = Strings.split(labelsStr, ',');
    properties = parent.getParameter("properties");
    // Convert the label parameter to a property
    final Map<String, List<String>> props = ObjectProperties.toMap(properties);
    // Map.put replaces any label entry already parsed from the properties parameter rather than
    // merging with it.
    if (labels != null)
      props.put("label", Arrays.asList(labels));
    properties = ObjectProperties.toString(props);
    // Set the title
    title = parent.getParameter("title");
    // Checked before startBatch, so a missing or empty title never opens a batch.
    if (title == null || title.length() <= 0)
      throw new ActionException("title parameter is missing.");
    // Start the batch
    ChangesManager.getInstance().startBatch(db, _batch);
  }

  @Override
  public void complete(Database db, XMLWriter xml) throws ActionException {
    ChangesManager.getInstance().completeBatch(db, _batch);
  }

  @Override
  public void process(Database db, Transaction transaction, URI uri, XMLWriter xml) throws ActionException {
    try {
      try {
        xml.openElement("action", true);
        // Add the version
        XLink release = null;
        VersionResult result;
        try {
          // A FoundationException is reported for this URI only, and the batch goes on.
          result = addVersion(db, uri);
        } catch (FoundationException ex) {
          ActionUtils.xmlError(xml, "Unknown error when creating version", ex);
          return;
        }
        // If there's an error, print it
        if (result.error_title == null) {
          // A null error title means the version was created and any email was sent.
          xml.element("title", "Version created");
          xml.element("status", "success-reload");
          xml.element("message", "The version has been created.");
        } else {
          // Only an email failure sets an error. The version itself exists, so its XLink ID is
          // still written below.
          ActionUtils.xmlError(xml, result.error_title, result.error_message);
        }
        xml.element("xlinkid", result.xl.getId().toString());
        // Keep the new XLink
        release = result.xl;
        URIXMLPrinter.toXML(uri, xml);
        if (release != null) {
          // The version is committed before the change is fired, and a new transaction starts for
          // the next ID.
          transaction.commitAndStart();
          Collection<Group> groups = XLinkRule.getGroups(release);
          ChangesManager.getInstance().createVersion(db, _batch, uri, release, groups);
        }
      } catch (StartTransactionException e) {
        // Errors are written inside this URI's action element and not rethrown, so execute still
        // processes the remaining IDs.
        ActionUtils.xmlError(xml, "Failed to start transaction", e);
        return;
      } catch (CommitTransactionException e) {
        ActionUtils.xmlError(xml, "Failed to commit transaction", e);
        return;
      } catch (DatabaseException e) {
        ActionUtils.xmlError(xml, "Failed to execute transaction", e);
        return;
      } finally {
        xml.closeElement();
      }
    } catch (IOException e) {
      throw new ActionException("Failed to write response", e);
    }

  }

  /**
   * Add a new version to the selected content.
   *
   * <p>Groups are generated from the group list provided.
   *
   * @param db    The database connection to use to execute this operation.
   * @param uri   The URI to add the new version to.
   *
   * @throws FoundationException If creating a new version failed.
   */
  private VersionResult addVersion(Database db, URI uri) throws FoundationException, DatabaseException {

    VersionResult result = new VersionResult();

    // One timestamp is shared by the XLink date and the URI's last-modified value, so the two
    // always match.
    Date createdate = new Date();

    // Create XLinks
    XLink xl = XLink.create(db);
    xl.setContentRole("Documentation-Version");
    xl.setAccepted(true);
    xl.setModeratorOnly(false);
    xl.setContentTitle(title);
    xl.setMember(DatabaseQuery.getMemberById(db, processor.getMemberID()));
    xl.setDate(createdate);
    xl.setProperties(properties);
    // Add the groups
    final Collection<Group> grps = GroupRule.getEditGroups(db, group, uri);
    result.isPublic = XLinkRule.addGroups(db, xl, grps);
    // Get the xl text
    Content cont = Content.create(db);
    cont.setType("text/plain");
    cont.setData(ContentRule.formatText(this.content));
    xl.addContents(cont);

    // Add the actual XLink
    xl = xl.insert(db);
    // Keeps the XLink returned by insert, not the one built above.
    result.xl = xl;
    XLinkRule.addXLink(db, xl, uri, "default", null);
    uri.setLastModified(createdate);

    // Notify unless silent
    try {
      // Email is sent only after the XLink is inserted and linked, so a mail failure leaves the
      // version in place and only reports an error.
      if (this.notify != Notify.SILENT)
        Emails.sendNewVersion(db, xl, uri, notify, false);
    } catch (EmailException ex) {
      result.error_title = "Comment could not be emailed";
      result.error_message = "Your version has been added, however it could not be emailed to other group members. Please copy the contents of this page and send it to the system administrator of this web site.\n\nError: " + ex.getMessage();
    }
    return result;

  }

  /**
   * Class holding info about the result of the AddVersion action.
   */
  private static class VersionResult {
    /**
     * Null means the version was created without error.
     */
    private String  error_title   = null;
    private String  error_message = null;
    private boolean isPublic      = false;
    private XLink   xl             = null;
  }
}
