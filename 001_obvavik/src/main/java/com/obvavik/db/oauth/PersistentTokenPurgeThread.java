/*
 * Deletes every stored persistent token whose expiry is earlier than the moment of the run, inside
 * one transaction, and logs how many were removed. Each run opens its own database and closes it
 * at the end, and database or runtime failures are logged rather than thrown.
 */
package com.obvavik.db.oauth;

import java.util.Date;

import javax.jdo.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.Transaction;

/**
 * Deletes the persistent tokens that have expired; scheduled daily.
 */
public final class PersistentTokenPurgeThread implements Runnable {

  private static final Logger LOGGER = LoggerFactory.getLogger(PersistentTokenPurgeThread.class);

  @Override
  public void run() {
    Database db = null;
    try {
      db = Database.open();
      Transaction tr = new Transaction(db);
      tr.begin();
      try {
        Query<PersistentToken> q = db.getPersistenceManager().newQuery(PersistentToken.class, "expires < :now");
        // The current time fills the ":now" parameter, so a token expiring exactly now is kept
        // because the test is strictly less-than.
        long n = q.deletePersistentAll(new Date());
        tr.commit();
        LOGGER.info("Purged {} expired persistent tokens", n);
      } finally {
        tr.abort();
      }
    } catch (DatabaseException | RuntimeException ex) {
      LOGGER.error("Unable to purge persistent tokens", ex);
    } finally {
      if (db != null) db.close();
    }
  }
}
