package com.obvavik.thread;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the server-wide background jobs (publication updates, publish scheduler, notifications), each
 * in its own daemon thread, and stops them all when the web app stops.
 */
public final class BackgroundThreadsManager {

  private static final Logger LOGGER = LoggerFactory.getLogger(BackgroundThreadsManager.class);

  /** How long to wait for each thread to end on shutdown, in ms. */
  private static final long JOIN_TIMEOUT = 5000;

  private static final BackgroundThreadsManager INSTANCE = new BackgroundThreadsManager();

  /** The threads started so far. */
  private final List<Thread> _threads = new ArrayList<>();

  private BackgroundThreadsManager() {
  }

  /**
   * @return the single instance.
   */
  public static BackgroundThreadsManager getInstance() {
    return INSTANCE;
  }

  /**
   * Starts the job in a new daemon thread named after its class.
   *
   * @param job the job to run
   */
  public synchronized void start(Runnable job) {
    Thread t = new Thread(job, "obvavik-" + job.getClass().getSimpleName());
    t.setDaemon(true);
    t.start();
    this._threads.add(t);
    LOGGER.info("Started background thread {}", t.getName());
  }

  /**
   * Interrupts every thread started and waits for each to end.
   */
  public synchronized void shutdown() {
    for (Thread t : this._threads) {
      t.interrupt();
    }
    for (Thread t : this._threads) {
      try {
        t.join(JOIN_TIMEOUT);
      } catch (InterruptedException ex) {
        Thread.currentThread().interrupt();
        break;
      }
      if (t.isAlive()) LOGGER.warn("Background thread {} did not stop", t.getName());
    }
    this._threads.clear();
  }

}
