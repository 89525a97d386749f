package com.obvavik.base.publication;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Refreshes the publication data of the groups queued in the {@link UpdateQueue}: their tables of
 * contents and update lists (caches <code>publication-tocs</code> and <code>publication-updates</code>,
 * keyed by group ID) are dropped, to be built again from the changed documents when next asked for.
 */
public final class UpdateThread implements Runnable {

  private static final Logger LOGGER = LoggerFactory.getLogger(UpdateThread.class);

  /** The publication caches refreshed. */
  static final String[] CACHES = { "publication-tocs", "publication-updates" };

  @Override
  public void run() {
    UpdateQueue queue = UpdateQueue.singleton();
    while (!Thread.currentThread().isInterrupted()) {
      try {
        Long group = queue.take();
        CacheManager manager = CacheManager.getInstance();
        for (String name : CACHES) {
          Cache cache = manager.getCache(name);
          if (cache != null) cache.remove(group);
        }
        LOGGER.debug("Publication data of group {} refreshed", group);
      } catch (InterruptedException ex) {
        break;
      } catch (RuntimeException ex) {
        LOGGER.error("Unable to refresh publication data", ex);
      }
    }
  }

}
