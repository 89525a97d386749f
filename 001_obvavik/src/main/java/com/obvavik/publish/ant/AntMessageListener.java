package com.obvavik.publish.ant;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildListener;
import org.apache.tools.ant.Project;

/**
 * Receives event logs from ant and put them in a {@link PublishThread}.
 * 
 */
public final class AntMessageListener implements BuildListener {

  private final PublishThread messageReceiver;

  /**
   * The lowest priority message this build listener is interested in messages<br/>
   * Messages with lower priority will be ignore.
   */
  private final int messagePriority;
    
  /**
   * Instantiates a new message listener and associates it with a build monitor.
   * @param msgRec Object to receive messages from ant.
   */
  public AntMessageListener(PublishThread msgRec) {
    // Defaults to MSG_INFO (2): errors, warnings and info pass, while verbose and debug are
    // dropped.
    this(msgRec, Project.MSG_INFO);
  }
  
  /**
   * Instantiates a new message listener and associates it with a publish thread. With a targer priority.
   * @param msgRec Object to receive messages from ant.
   * @param minPriority The priority (see Project.MSG_) that this listener is interested in.
   */
  public AntMessageListener(PublishThread msgRec, int minPriority) {
    this.messageReceiver = msgRec;
    this.messagePriority = minPriority;
  }

  /**
   * Target events are filtered by the priority of their message type, not by the event priority.
   */
  @Override
  public void targetStarted(BuildEvent event) {
    this.messageReceiver.checkCancelled();
    // Check whether we want to receive this message
    if (AntLogMessage.MessageType.TARGETSTART.getPriority() > this.messagePriority)
      return;
    
    // Create the internal object (does the required validation then convert<br/>
    // to what we use inside).
    this.messageReceiver.pushAntLogMessage(new AntLogMessage(
      AntLogMessage.MessageType.TARGETSTART,
      event.getMessage(),
      null,
      event.getTarget() == null? null : event.getTarget().getName(),
      event.getTask() == null? null : event.getTask().getTaskName()
    ));
  }

  @Override
  public void targetFinished(BuildEvent event) {
    // Check whether we want to receive this message
    if (AntLogMessage.MessageType.TARGETEND.getPriority() > this.messagePriority)
      return;
    
    // Create the internal object (does the required validation then convert<br/>
    // to what we use inside).
    this.messageReceiver.pushAntLogMessage(new AntLogMessage(
      AntLogMessage.MessageType.TARGETEND,
      event.getMessage(),
      null,
      event.getTarget() == null? null : event.getTarget().getName(),
      event.getTask() == null? null : event.getTask().getTaskName()
    ));
  }
  
  /**
   * Filtered twice: first on Ant's event priority, then on the parsed type. Parsing can raise the
   * number, e.g. a progress message becomes INPROGRESS (3) and is dropped at the default level.
   */
  @Override
  public void messageLogged(BuildEvent event) {
    // Check whether we want to receive this message
    if (event.getPriority() > this.messagePriority)
      return;
    
    // Ignore null or empty messages...
    if (event.getMessage() == null || event.getMessage().trim().isEmpty())
      return;
    
    // Ignore the messages logged by the input task when it skips an input
    if (event.getTask() != null && event.getMessage() != null
        && "input".equals(event.getTask().getTaskName())
        && event.getMessage().startsWith("skipping " + "input as property ")) {
      // This skips the input task's note that it did not prompt because a property already holds
      // the value.
      return;
    }
    // Parse the message from the event.
    AntLogMessage msg = new AntLogMessage(event);
    
    // Ensure that we want to receive message of this type (some type are not always shown)
    if (msg.getType().getPriority() > this.messagePriority)
      return;
    
    this.messageReceiver.pushAntLogMessage(msg);
  }
  
  @Override
  public void taskStarted(BuildEvent event) {
    this.messageReceiver.checkCancelled();
  }
  
  @Override
  public void taskFinished(BuildEvent event) {
    // Unused
  }
  
  @Override
  public void buildFinished(BuildEvent event) {
    // Unused
  }
  
  @Override
  public void buildStarted(BuildEvent event) {
    // Unused
  }
  
}
