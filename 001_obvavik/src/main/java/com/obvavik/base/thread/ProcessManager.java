package com.obvavik.base.thread;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts process threads and keeps them by ID so that their status can be read while they run and
 * after they end.
 */
public final class ProcessManager {

  private static final Logger LOGGER = LoggerFactory.getLogger(ProcessManager.class);

  /** The single instance. */
  private static final ProcessManager INSTANCE = new ProcessManager();

  /** The processes by ID. */
  private final Map<String, ProcessThread> _threads = new ConcurrentHashMap<>();

  /** The running Java threads by process ID. */
  private final Map<String, Thread> _running = new ConcurrentHashMap<>();

  /** The last ID given. */
  private final AtomicLong _counter = new AtomicLong(System.currentTimeMillis());

  private ProcessManager() {
  }

  /** @return the process manager. */
  public static ProcessManager getInstance() {
    return INSTANCE;
  }

  /**
   * Registers the process and runs it in a thread of its own.
   *
   * @param process The process to start
   */
  public void start(ProcessThread process) {
    prepareForStart(process, false);
    Thread t = new Thread(() -> {
      try {
        process.run();
      } finally {
        this._running.remove(process.getThreadID());
      }
    }, "process-" + process.getThreadID());
    t.setDaemon(true);
    this._running.put(process.getThreadID(), t);
    t.start();
  }

  /**
   * Registers the process and gives it an ID without starting it: the caller runs it.
   *
   * @param process The process
   * @param log     Whether its start is logged
   */
  public void prepareForStart(ProcessThread process, boolean log) {
    String id = Long.toString(this._counter.incrementAndGet(), 36);
    process.setThreadID(id);
    this._threads.put(id, process);
    if (log) LOGGER.info("Process {} registered: {}", id, process.getDescription());
  }

  /**
   * @param threadID The ID of the process
   *
   * @return the process with that ID or <code>null</code>.
   */
  public ProcessThread getThread(String threadID) {
    return threadID != null ? this._threads.get(threadID) : null;
  }

  /**
   * Forgets the process if it has ended.
   *
   * @param threadID The ID of the process
   */
  public void clearIfFinished(String threadID) {
    ProcessThread p = getThread(threadID);
    if (p != null && p.isFinished()) this._threads.remove(threadID);
  }

  /**
   * Cancels every running process and waits a little for them to stop.
   */
  public void shutdown() {
    for (String id : this._running.keySet()) {
      ProcessThread p = this._threads.get(id);
      if (p != null) p.cancel();
    }
    for (Thread t : this._running.values()) {
      try {
        t.join(2000);
      } catch (InterruptedException ex) {
        Thread.currentThread().interrupt();
        return;
      }
    }
  }

}
