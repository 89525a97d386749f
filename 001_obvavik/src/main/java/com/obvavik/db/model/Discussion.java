package com.obvavik.db.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;

/**
 * A thread of XLinks: a root and all the replies below it, loaded in one go.
 */
public final class Discussion {

  /** The first XLink of the thread. */
  private final XLink root;

  /** The replies, in the order found (breadth first). */
  private final List<XLink> comments = new ArrayList<>();

  /**
   * @param root    the first XLink of the thread
   * @param ignored not used
   */
  public Discussion(XLink root, Object ignored) {
    this.root = root;
  }

  /**
   * Loads the replies below the root, breadth first.
   *
   * @param db  the database
   * @param max the most replies to load
   * @throws DatabaseException when they cannot be loaded.
   */
  public void loadAllComments(Database db, int max) throws DatabaseException {
    this.comments.clear();
    List<XLink> level = Collections.singletonList(this.root);
    while (!level.isEmpty() && this.comments.size() < max) {
      List<XLink> next = new ArrayList<>();
      for (XLink xl : level) {
        for (XLink reply : xl.getRepliesCol()) {
          if (this.comments.size() >= max) break;
          if (reply.equals(this.root) || this.comments.contains(reply)) continue;
          this.comments.add(reply);
          next.add(reply);
        }
      }
      level = next;
    }
  }

  /**
   * @return the first XLink of the thread.
   */
  public XLink getRoot() {
    return this.root;
  }

  /**
   * @return the replies loaded.
   */
  public List<XLink> getComments() {
    return this.comments;
  }
}
