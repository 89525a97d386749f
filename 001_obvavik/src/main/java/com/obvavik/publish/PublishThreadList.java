package com.obvavik.publish;

import com.obvavik.publish.ant.PublishThread;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A thread-safe list of all of the publication threads.
 * 
 * <p>it is used as an internal variable in {@link PublishManager}.
 *  
 */
public final class PublishThreadList {

  /**
   * Threads currently running
   */
  private Map<String, PublishThread> threads;


  /**
   * process ids currently running
   * from key to id
   */
  private Map<String, String> ids;
  
  /**
   * Creates a new way to manage the publishing threads.
   */
  public PublishThreadList() { 
    // There are two maps: key to id, and id to thread. Each add or remove updates them in two
    // separate steps.
    this.threads = new ConcurrentHashMap<String, PublishThread>();
    this.ids = new ConcurrentHashMap<String, String>();
  }

  /**
   * Adds a new thread to this list.
   * 
   * @param processID The id of this thread
   * @param processKey  The key identifying this thread
   * @param pthread A thread to add to this map
   */
  public void add(String processID, String processKey, PublishThread pthread) {
    // Adding again with the same key replaces the key's id. The older id's thread stays in threads
    // until it is removed by id.
    this.ids.put(processKey,processID);
    this.threads.put(processID, pthread);
  }

  /**
   * Returns the IDs in the list.
   */
  public List<String> getIDs() {
    // Only ids still reachable from a key are listed.
    return new ArrayList<String>(this.ids.values());
  }

  /**
   * Returns a PublishThread with a given Id.
   * 
   * @param id The id of the thread
   * @return the thread corresponding to that id
   */
  public PublishThread getWithID(String id) {
    if (id == null) return null;
    return this.threads.get(id);
  }

  /**
   * Returns a PublishThread with a given key.
   * 
   * @param key The key identifying this thread
   * @return the thread corresponding to that key
   */
  public PublishThread getWithKey(String key) {
    // The key must not be null, because ConcurrentHashMap rejects null lookups.
    return getWithID(this.ids.get(key));
  }

  /**
   * Remove a PublishThread with a given key.
   * 
   * <p>Also removes the key.
   * 
   * @param key The key identifying this thread
   * @return the thread instance.
   */
  public PublishThread removeWithKey(String key) {
    String id = this.ids.remove(key);
    if (id != null) {
      return this.threads.remove(id);
    }
    return null;
  }

  /**
   * Remove a PublishThread with a given processId.
   * 
   * <p>Also removes the key.
   * 
   * @param id The process id identifying this thread
   * @return the thread instance.
   */
  public PublishThread removeWithID(String id) {
    if (id != null) {
      String key = null;
      // The reverse lookup from id to key is a linear scan over all keys.
      for (String akey : this.ids.keySet()) {
        if (id.equals(this.ids.get(akey))) {
          key = akey;
          break;
        }
      }
      if (key != null) {
        this.ids.remove(key, id);
      }
      return this.threads.remove(id);
    }
    return null;
  }
  
  /**
   * Tests whether a thread with a given key exists.
   * 
   * @param key The key identifying a thread
   * @return <code>true</code>if thread with a given key exists; <code>false</code> otherwise.
   */
  public boolean hasKey(String key) {
    // A key whose id no longer maps to a thread counts as absent.
    if (getWithID(this.ids.get(key)) != null)
      return true;
    return false;
  }

}
