package com.obvavik.flint;

import org.obvavik.flint.api.Requester;

/**
 * Represents the requester of a search request.
 *
 */
public class PSRequester extends Requester {

  /**
   * The group for the request.
   */
  private final String _groupName; 
  
  /**
   * The process that sent the request.
   */
  private final String _process;
  
  
  /**
   * Creates a new requester.
   */
  public PSRequester(String process) {
    // The ID is a hash of the nanosecond clock, so it is not guaranteed unique; the group stays
    // null.
    super(Integer.toString(Long.toString(System.nanoTime()).hashCode()));
    _process = process;
    _groupName = null;
  }
  
  private PSRequester(String groupname, String process) {
    super(Integer.toString(Long.toString(System.nanoTime()).hashCode()));
    _groupName = groupname; 
    _process = process;
  }

  public String groupName() {
    return _groupName;
  }

  public String process() {
    return _process;
  }

  /**
   * The clone keeps the process but gets a new ID.
   */
  public PSRequester cloneForGroup(String groupname) {
    return new PSRequester(groupname, _process);
  }

}
