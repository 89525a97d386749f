package com.obvavik.action.legacy;

import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.db.Database;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.DBObject;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * An action on a {@link DBObject} to run on a batch.
 *
 * <p>An action will be called using {@link #permissionCheck(DBObject)} first to check if the action can be executed on the database object, then
 * {@link #init(ActionProcessor, Database)} will be called to allow for the action to do any initalization using the given parameters.
 * Then the {@link #process} method will be called on all selected ids.
 * Finally, the {@link #complete(Database, XMLWriter)} method will be called.</p>
 *
 * <p>An action is normally attached to an {@link ActionProcessor} that creates it.</p>
 *
 * @param <T> The type of action processed.
 */
public interface Action<T extends DBObject> {

  /**
   * Returns the permission check to be applied for this action.
   *
   * <p>Typically the permission is checked using the same group as the one used for the action itself.
   *
   * <p>For instance, adding a version should be done using
   * {@link com.obvavik.base.permission.AddVersionCheck AddVersionCheck}.</p>
   *
   * @param object the object that is being processed.
   * @return the permission check.
   */
  PermissionCheck permissionCheck(T object);

  /**
   * When an action processor is about to run an action through its execute method, it will call this method
   * once to allow for an action to initialize.
   *
   * This method will be called for all IDs and will therefore only run once.
   *
   * @param parent                  The action processor parent.
   * @param db                      The database connection for this transaction.
   *
   * @throws ActionException If something goes wrong with this action.
   */
  void init(ActionProcessor<T> parent, Database db) throws ActionException;

  /**
   * When an action is executed, this method will be called once for all keys.
   *
   * @param db                    The database connection.
   * @param tr                    The transaction object.
   * @param obj                   The database object corresponding for the current ID.
   * @param xml                   The XML writer to create the results.
   *
   * @throws ActionException If something goes wrong with this action.
   */
  void process(Database db, Transaction tr, T obj, XMLWriter xml) throws ActionException;

  /**
   * When an administration action is executed and all ids are processed,
   * this method will be called to finalize the action.
   *
   * @param db                    The database connection.
   * @param xml                   The XML writer to create the results.
   *
   * @throws ActionException If something goes wrong with this action.
   */
  void complete(Database db, XMLWriter xml) throws ActionException;
}
