package com.obvavik.base.publication;

import com.obvavik.base.changes.ChangesListener;

import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The groups whose publication data must be refreshed, queued as their documents and comments change
 * and drained by the {@link UpdateThread}.
 */
public final class UpdateQueue implements ChangesListener {

  private static final UpdateQueue SINGLETON = new UpdateQueue();

  /** The IDs of the groups to update, each queued once until taken. */
  private final LinkedBlockingQueue<Long> _groups = new LinkedBlockingQueue<>();

  private UpdateQueue() {
  }

  /**
   * @return the single instance.
   */
  public static UpdateQueue singleton() {
    return SINGLETON;
  }

  @Override
  public void changed(Set<Long> groupIds) {
    for (Long id : groupIds) {
      synchronized (this._groups) {
        if (!this._groups.contains(id)) this._groups.add(id);
      }
    }
  }

  /**
   * Waits for the next group to update.
   *
   * @return the ID of the group
   * @throws InterruptedException when the thread is stopped
   */
  Long take() throws InterruptedException {
    return this._groups.take();
  }

}
