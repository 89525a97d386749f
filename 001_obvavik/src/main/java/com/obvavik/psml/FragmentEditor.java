package com.obvavik.psml;

import com.obvavik.db.model.Group;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The outcome of an edit made to a fragment of a PSML document: its status and the groups that see the change.
 *
 * <p>The class also anchors the PSML grammars on the class path (<code>/com/obvavik/load/psml-portable.*</code>).
 */
public final class FragmentEditor {

  /**
   * The status of the edit.
   */
  public enum Status {

    /** The fragment was changed. */
    OK,

    /** The fragment or the document was not found. */
    NOT_FOUND,

    /** The content of the edit is not well-formed or not a fragment. */
    INVALID,

    /** The document could not be read or written. */
    ERROR
  }

  /**
   * The status.
   */
  private Status status = Status.OK;

  /**
   * The groups that see the change.
   */
  private final Collection<Group> editGroups = new ArrayList<>();

  /**
   * @return the status of the edit.
   */
  public Status getStatus() {
    return this.status;
  }

  /**
   * @param s the status of the edit.
   */
  void setStatus(Status s) {
    this.status = s;
  }

  /**
   * @return the groups that see the change.
   */
  public Collection<Group> getEditGroups() {
    return this.editGroups;
  }

}
