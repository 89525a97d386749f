package com.obvavik.action.legacy;

import com.obvavik.base.permission.AuthenticatedInternalCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.DBObject;
import com.obvavik.db.model.Member;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Type of action processor handling a batch of objects to process with a given action.
 *
 * The main purpose is to convert an action to operate on a list of IDs.
 *
 * Extended by the {@link URIActionProcessor}, but can also be used to process other objects.
 *
 * @param <T> The type of object handled by this processor.
 */
public abstract class ActionProcessor<T extends DBObject> {

  /**
   * The action handled by this processor.
   */
  private final Action<T> _action;

  /**
   * The corresponding HTTP Servlet Request.
   */
  private final HttpServletRequest _req;

  /**
   * The corresponding HTTP Servlet Response .
   */
  private final HttpServletResponse _res;

  /**
   * The ID of the logged in member.
   */
  private Long _member = null;

  /**
   * The number of object IDs to be processed.
   */
  private int _totalIds = 0;

  /** Shared logger for this class. */
  private final static Logger LOGGER = LoggerFactory.getLogger(ActionProcessor.class);

  /**
   * Instantiate a new {@link ActionProcessor} and the corresponding {@link Action}.
   *
   * @param req  the HTTP request.
   * @param res  the HTTP response.
   * @param name the name of the action to execute.
   *
   * @throws ActionException If failing to create action.
   */
  public ActionProcessor(HttpServletRequest req, HttpServletResponse res, String name) throws ActionException {
    // createAction is overridable and called from this constructor, so subclass fields are not yet
    // set when it runs. An IllegalArgumentException it throws propagates to the caller.
    this._req = req;
    this._res = res;
    this._action = createAction(name);
  }

  /**
   * Create an action, should throw an IllegalArgumentException if the action is null or not valid for the object to be batched.
   *
   * @param action The name of the action to create.
   *
   * @return The action that was created by matching the name.
   */
  public abstract Action<T> createAction(String action);

  /**
   * @return the ID of the logged in member running the action.
   */
  public final Long getMemberID() {
    return this._member;
  }

  /**
   * @return the number of IDs that must be processed.
   */
  public final int getTotalIDs() {
    return this._totalIds;
  }

  /**
   * Return the value of the specified parameter.
   *
   * @param name The name of the parameter to get.
   *
   * @return the corresponding parameter.
   */
  public final String getParameter(String name) {
    return _req.getParameter(name);
  }

  /**
   * Executes an action on a list of IDs.
   *
   * <p>This method will use a single transaction and call the corresponding {@link Action} for each ID
   * </p>
   *
   * @param ids  The database IDs corresponding to the object to process.
   * @param xml  The XML result writer for this action.
   *
   * @throws ActionException If thrown if this action fails.
   */
  public final void execute(Long[] ids, XMLWriter xml) throws ActionException {
    // Set before init, so actions can read the batch size there, as URIAddVersion does to limit
    // notifications.
    this._totalIds = ids.length;
    Database db = null;
    try {
      // Opened outside the main try: if this fails, nothing has been written yet and there is no
      // connection to close.
      db = Database.open();
    } catch (final OpenDatabaseException ex) {
      throw new ActionException("Unable to open database connection.", ex);
    }
    try {
      xml.openElement("actions", true);
      Transaction tr = new Transaction(db);
      try {
        tr.begin();
        // Check the permissions
        final Permissions perm = new Permissions();
        // This only checks that the request is authenticated; each object is checked later in the
        // loop. On failure the finally block still closes the actions element and the connection,
        // and no commit is made.
        if (!PermissionManager.check(_req, db, perm, new AuthenticatedInternalCheck())) {
          _res.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
          ActionUtils.xmlError(xml, "Access denied", "You need to log in first.");
          return;
        }
        // Get the member from his ID and use it from now
        Member mem = DatabaseQuery.getMemberById(db, perm.getMemberId());
        // If no member is found, getMemberID stays null for the whole batch.
        if (mem != null) {
          this._member = mem.getId();
        }
        // Initialise the action
        _action.init(this, db);
        // Process an action on each object
        for (Long id : ids) {
          // An ActionException for one ID is reported under that ID and the loop goes on, so one
          // bad object does not stop the rest of the batch.
          try {
            // Load the object corresponding to the ID
            final T obj = loadObject(db, id);
            // Check the permission for this object
            final PermissionCheck check = _action.permissionCheck(obj);
            if (!PermissionManager.check(_req, db, perm, check)) {
              // Once set, the 403 status stays on the response even when other IDs succeed.
              _res.setStatus(HttpServletResponse.SC_FORBIDDEN);
              errorMessage(xml, id, "Access denied.", null);
            } else {
              // Process the object
              _action.process(db, tr, obj, xml);
            }
          } catch (ActionException ex) {
            errorMessage(xml, id, "Failed to run action.", ex);
            LOGGER.error(ex.getMessage());
          }
        }
        // Completing action and committing transaction
        _action.complete(db, xml);
        // All IDs share this one transaction, although actions may commit earlier through
        // commitAndStart.
        tr.commit();
      } catch (final StartTransactionException ex) {
        LOGGER.error("Unable to start a transaction.", ex);
        throw new ActionException("Unable to start a transaction.", ex);
      } catch (final DatabaseException ex) {
        // Failures that escape the actions abort whatever has not been committed yet.
        tr.abort();
        LOGGER.error("Unknown database error.", ex);
        throw new ActionException("Unknown database error.", ex);
      } catch (IOException ex) {
        tr.abort();
        LOGGER.error("Failed writing response.", ex);
        throw new ActionException("Failed writing response.", ex);
      } finally {
        // Runs on every exit path, including the early return after a failed login, so the actions
        // element is always closed.
        xml.closeElement();
        db.close();
        db = null;
      }
    } catch (final IOException ex) {
      if (db != null) {
        db.close();
      }
      LOGGER.error("Error while writing the response.", ex);
      throw new ActionException("Error while writing the response.", ex);
    }
  }

  /**
   * Loads an object from its ID.
   *
   * <p>Nulls are <b>not</b> acceptable, use an {@link ActionException} instead.</p>
   *
   * @param db The database connection to get the database object from.
   * @param id The ID for the object to create.
   *
   * @return The database object corresponding to the ID.
   *
   * @throws ActionException if the object could not be loaded.
   */
  public abstract T loadObject(Database db, Long id) throws ActionException;

  /**
   * Adds an error message to the XML writer.
   *
   * @param xml       the XML writer to create the results.
   * @param id        the ID of the object the error relates to.
   * @param message   the error message.
   * @param throwable a throwable to be printed out in the message
   *
   * @throws IOException should an error occur while writing to the XML.
   */
  private void errorMessage(XMLWriter xml, Long id, String message, Throwable throwable) throws IOException {
    // Each error gets its own action element, with the ID as an attribute of an empty object
    // element.
    xml.openElement("action", true);
    xml.openElement("object", false);
    // Requires a non-null ID.
    xml.attribute("id", id.toString());
    xml.closeElement();
    ActionUtils.xmlError(xml, message, throwable);
    xml.closeElement();
  }

}
