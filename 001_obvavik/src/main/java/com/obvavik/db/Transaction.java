package com.obvavik.db;

import javax.jdo.JDOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The transaction of a {@link Database}. Changes to loaded objects are stored at commit.
 *
 * <p>A begin on an active transaction, a commit on one that is not active and an abort after a
 * commit are harmless.
 */
public final class Transaction {

  private static final Logger LOGGER = LoggerFactory.getLogger(Transaction.class);

  /** The JDO transaction. */
  private final javax.jdo.Transaction tx;

  /**
   * @param db the unit of work whose transaction this is
   */
  public Transaction(Database db) {
    this.tx = db.getPersistenceManager().currentTransaction();
  }

  /**
   * Starts the transaction unless it is active.
   *
   * @throws StartTransactionException when it cannot be started.
   */
  public void begin() throws StartTransactionException {
    try {
      if (!this.tx.isActive()) this.tx.begin();
    } catch (JDOException ex) {
      throw new StartTransactionException("Unable to start transaction: " + ex.getMessage(), ex);
    }
  }

  /**
   * Stores the changes and ends the transaction; does nothing when it is not active.
   *
   * @throws CommitTransactionException when the changes cannot be stored (they are then dropped).
   */
  public void commit() throws CommitTransactionException {
    try {
      if (this.tx.isActive()) this.tx.commit();
    } catch (JDOException ex) {
      abort();
      throw new CommitTransactionException("Unable to commit transaction: " + ex.getMessage(), ex);
    }
  }

  /**
   * Commits, and starts a new transaction when asked.
   *
   * @param keepActive whether to start a new transaction after the commit
   * @throws CommitTransactionException when the commit or the new start fails.
   */
  public void commit(boolean keepActive) throws CommitTransactionException {
    commit();
    if (keepActive) {
      try {
        begin();
      } catch (StartTransactionException ex) {
        throw new CommitTransactionException(ex.getMessage(), ex);
      }
    }
  }

  /**
   * Commits and starts a new transaction.
   *
   * @throws CommitTransactionException when the commit fails.
   * @throws StartTransactionException  when the new transaction cannot be started.
   */
  public void commitAndStart() throws CommitTransactionException, StartTransactionException {
    commit();
    begin();
  }

  /**
   * Commits and starts a new transaction.
   *
   * @param label what the committed work was, for the log
   * @throws CommitTransactionException when the commit fails.
   * @throws StartTransactionException  when the new transaction cannot be started.
   */
  public void commitAndStart(String label) throws CommitTransactionException, StartTransactionException {
    LOGGER.debug("Commit and start after {}", label);
    commitAndStart();
  }

  /**
   * Drops the changes of an active transaction; never throws.
   */
  public void abort() {
    try {
      if (this.tx.isActive()) this.tx.rollback();
    } catch (JDOException ex) {
      LOGGER.warn("Unable to roll back transaction", ex);
    }
  }
}
