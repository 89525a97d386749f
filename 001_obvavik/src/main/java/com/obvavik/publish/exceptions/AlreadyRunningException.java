package com.obvavik.publish.exceptions;

/**
 * This Exception is thrown when another task with the same ID is already running. 
 *
 */
public final class AlreadyRunningException extends Exception {

  private static final long serialVersionUID = -7178183450111496883L;

  /**
   * The Process ID.
   */
  private final String id;
  
  /**
   * The Status message.
   */
  private final String status;
  
  /**
   * The Message.
   */
  private final String message;
  
  public AlreadyRunningException(String jobid, String stat, String msg) {
    this.id = jobid;
    this.status = stat;
    this.message = msg;
  }
  
  /**
   * @return the status of the running job.
   */
  public String getStatus() {
    return this.status;
  }

  @Override
  public String getMessage() {
    return this.message;
  }
  
  /**
   * @return the id of the job
   */
  public String getJobID() {
    return this.id;
  }

}
