package com.obvavik.publish;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.Transaction;

import java.util.Date;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Polls the scheduler's events once a minute until the thread is interrupted.
 */
public final class PublishThread implements Runnable {

  /**
   * 60 * 60 * 3 * 1000 = 10,800,000 ms.
   */
  private static final long TIMEOUT_IN_MILLIS = 60 * 60 * 3 * 1000; // 3 hours
  private static final long DELAY_IN_MILLIS = 60000; // 1 minute

  private static final Logger LOGGER = LoggerFactory.getLogger(PublishThread.class);

  /** The parent scheduler */
  private final PublishScheduler scheduler;

  /**
   * Creates a new publish thread with parent scheduler.
   *
   * @param dad The parent publish scheduler for this thread
   */
  public PublishThread(PublishScheduler dad) {
    this.scheduler = dad;
  }

  /** Runs the publish thread */
  @Override
  public void run() {
    LOGGER.info("Publish Scheduler Thread Started");
    boolean stop = false;

    while (!stop) {
      Iterator<PublishEvent> events = this.scheduler.getEvents();
      boolean stop2 = false;
      while (events.hasNext() && !stop2) {
        PublishEvent event = events.next();

        // check if event has timed out
        if (event.isCurrentlyRunning()) {
          long now = System.currentTimeMillis();
          // A run older than the timeout is no longer treated as running, so the event is
          // published again when next due rather than checked.
          if (now - event.getLastStartedDate().getTime() > TIMEOUT_IN_MILLIS) {
            event.setCurrentlyRunning(false);
            event.setLastStatus("timeout expired");
          }
        }

        // run the event! if it is running, check if job has finished, otherwise we're probably due
        if (event.isCurrentlyRunning() || (!event.isExpired() && (event.getNextDate().before(new Date())))) {
          publishEvent(event);
        }

        // check if we need to quit - check if thread was interrupted
        stop2 = Thread.interrupted();
      }

      stop = stop2;
      // ok now sleep a bit until the next event
      if (!stop) {
        try {
          Thread.sleep(DELAY_IN_MILLIS);
        } catch (InterruptedException e) {
          // An interrupt while sleeping also stops the thread.
          stop = true;
        }
      }
    }

    LOGGER.info("Publish Scheduler Thread Stopped");
  }

  private void publishEvent(PublishEvent event) {

    if (event == null) {
      return;
    }

    // A running event is only checked; an idle one is published.
    Publisher.PublisherAction action = event.isCurrentlyRunning() ? Publisher.PublisherAction.CHECK : Publisher.PublisherAction.PUBLISH;

    // create a Publisher and run
    Publisher publisher = new Publisher(action);
    publisher.setScript(event.getScript());
    publisher.setProcessID(event.getProcessID());
    publisher.setTarget(event.getTarget());

    // set each input msg / value
    Iterator<String> inputs = event.getInputMessages();
    // Parameters are numbered from 1: input-message-1 and input-value-1, then input-message-2, and
    // so on.
    int i = 1;
    while (inputs.hasNext()) {
      String pname = inputs.next();
      publisher.setParameter("input-message-"+i, pname);
      publisher.setParameter("input-value-"+i, event.getInputValue(pname));
      i++;
    }

    Database db;
    Transaction tr;

    try {
      db = Database.open();

      tr = null;
    } catch (OpenDatabaseException e) {
      // unable to open db
      LOGGER.error("Failed to open database", e);
      return;
    }

    try {
      tr = new Transaction(db);
      tr.begin();

      // the group that will be published
      Group grp = DatabaseQuery.getGroupByName(db, event.getProject());
      if (grp == null) {
        LOGGER.error("Could not publish event {} because there is no group with name {}", event.getName(), event.getProject());
        tr.abort();
        return;
      }
      publisher.setGroup(grp);

      if (!event.isCurrentlyRunning()) {
        // Only set on a fresh start, so the timeout measures from the first start, not from the
        // latest check.
        event.setLastStartedDate(new Date()); // set the date
      }

      publisher.run();

      // The event stays running while the publish job is still registered.
      event.setCurrentlyRunning(PublishJobs.hasJob(publisher.getProcessID())); // check if still running
      tr.commit();

    } catch (Exception ex) {
      LOGGER.error("Error when publishing event {}", event.getName());
      LOGGER.error("{}", ex);
      if (tr != null) {
        tr.abort();
      }

      return;
    } finally {
      // The database is closed on every path after it opens, including the early returns.
      db.close();
      db = null;
    }
  }

}
