package com.obvavik.publish.ant;

import com.obvavik.publish.utils.XMLTools;
import org.obvavik.xmlwriter.XMLWriter;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.Project;

/**
 * Log messages coming from Ant, whether from events or from echo or echoxml tasks.
 */
public final class AntLogMessage {
  
  // The target from the Ant event
  private final String target;

  // The task name
  private final String task;
  
  // The log message sent from the Ant event
  private final String msg;

  // The type of message
  private final MessageType type;

  // The progress from 0 to 100 (null if no progress)
  private final String progress;
  
  /**
   * True when the message was empty after trimming and after removing any XML declaration.
   */
  private final boolean empty;
  
  /**
   * Type of message associated with Ant's log events.
   */
  public enum MessageType {
    
    TARGETSTART {
      public String toString() {
        return "target-start";
      }
      public int getPriority() {
        return 2;
      }
    },
    
    TARGETEND {
      public String toString() {
        return "target-end";
      }
      public int getPriority() {
        return 2;
      }
    },
    
    INFO {
      public String toString() {
        return "info";
      }
      public int getPriority() {
        return 2;
      }
    },
    WARN {
      public String toString() {
        return "warn";
      }
      public int getPriority() {
        return 1;
      }
    },
    DEBUG {
      public String toString() {
        return "debug";
      }
      public int getPriority() {
        return 4;
      }
    },
    INPROGRESS {
      public String toString() {
        return "in-progress";
      }
      public int getPriority() {
        // Sits at Ant's verbose level, so progress messages are dropped by a listener at MSG_INFO.
        return 3;
      }
    },
    COMPLETE {
      public String toString() {
        return "complete";
      }
      public int getPriority() {
        return 2;
      }
    },
    ERROR {
      public String toString() {
        return "error";
      }
      public int getPriority() {
        return 0;
      }
    },
    CANCEL {
      public String toString() {
        return "cancel";
      }
      public int getPriority() {
        return 2;
      }
    };
    
    /**
     * Lower numbers are more important. Values are compared with Project.MSG_* levels (ERR 0, WARN
     * 1, INFO 2, VERBOSE 3, DEBUG 4).
     */
    public abstract int getPriority();
    
  };
  
  /**
   * Indicates whether the task was already logged or not.
   */
  private boolean logged = false;
  
  /**
   * Best method to use
   * @param event  actual event
   */
  public AntLogMessage(BuildEvent event) {
    // The target or null if no target is defined!
    this.target = event.getTarget() == null? null : event.getTarget().getName();
    // The task or null if no task is defined!
    this.task = event.getTask() == null? null : event.getTask().getTaskName();
    // The message or ""
    String message = event.getMessage() == null? "" : event.getMessage().trim();

    // Remove XML declaration
    if (message.startsWith("<?xml")) {
      // Drops everything up to the first '>', e.g. "<?xml version="1.0"?><a/>" becomes "<a/>".
      message = message.substring(message.indexOf('>') + 1).trim();
    }
    
    // Measured before any escaping or progress parsing changes the message.
    this.empty = message.isEmpty();
    
    // The type depends on the message priority
    MessageType theType = event.getPriority() == Project.MSG_ERR ? MessageType.ERROR : 
    	                    event.getPriority() == Project.MSG_WARN ? MessageType.WARN : 
    	                    event.getPriority() == Project.MSG_DEBUG ? MessageType.DEBUG : 
    	                    MessageType.INFO;
    // Unless if there want to be in a echo...
    String theProgress = null;
    String theText;
    Matcher m, m1, m2;
    
    /*
     * Potentially parse the message if we detect a <progress> element
     * NOTE: Use the ps:log-message XSLT template in order to have them sent properly
     */
    Pattern pattern = Pattern.compile("^\b*<progress (.*?)/>(.*?)$");
    m = pattern.matcher(message);
    if (m.find()) {
      
      // Attributes are read by regex, so only double-quoted values match. Example: <progress
      // percent="40" text="Copying"/> gives progress "40" and message "Copying".
      m1 = Pattern.compile("percent=\"(.*?)\"").matcher(m.group(1));
      m2 = Pattern.compile("text=\"(.*?)\"").matcher(m.group(1));
      
      theProgress = m1.find() ? m1.group(1) : null;
      theText = m2.find() ? m2.group(1) : "";
      // Indicate that we have a progress type
      theType = MessageType.INPROGRESS;
      // The text attribute replaces the whole message and is not escaped here.
      message = theText;
    
    // If we have a echoxml or echo message -> assume it's an in progress message
    } else if ("echo".equals(this.task) || "echoxml".equals(this.task)) {

      // Is the progress actually set on the message level?
      try {
        // Attempt to extract a progress value
        theProgress = String.valueOf(Integer.parseInt(message));
        // Indicate that we have a progress type
        theType = MessageType.INPROGRESS;
      } catch (NumberFormatException e) {
        // An echo of a plain integer, e.g. "75", becomes an in-progress message with progress
        // "75". Any other echo text is info.
        theType = MessageType.INFO;
      	// If this is just a echo, we escape the message
      	if ("echo".equals(task)) {
      		// Only echo text is escaped; echoxml content stays as markup.
      		message = XMLTools.escape(message);
      	}
      }
    } else {
      // Add the task name as prefix to the message
      if (this.task != null) 
        message = XMLTools.escape(this.task+": "+message);
      else if (!message.startsWith("<")) {
        // Without a task, a message that already starts with '<' is kept as raw markup.
        message = XMLTools.escape(message);
      } 
    }
    this.type = theType;
    this.progress = theProgress;
    // An empty message is stored as null, so toXML writes a message element with no content.
    this.msg = message.isEmpty()? null : message;
  }
    
  /**
   * Initialise the logging action with a message number.
   * 
   * @param theProgress The value associated with this log message
   */
  public AntLogMessage(MessageType theType, String theMessage, String theProgress, String theTarget, String theTask) {
    this.type = theType;
    // A null message counts as not empty but is stored as "".
    this.empty = theMessage == null ? false : theMessage.isEmpty(); 
    // Messages built through these constructors are always escaped, unlike messages parsed from
    // events.
    this.msg = theMessage == null? "" : XMLTools.escape(theMessage);
    this.progress = theProgress;
    this.target = theTarget;
    this.task = theTask;
  }

  /**
   * Initialise the logging action with a message number.
   * 
   * @param theProgress The value associated with this log message
   */
  public AntLogMessage(MessageType theType, String theMessage, String theProgress, String theTarget) {
    this.type = theType;
    this.empty = theMessage == null ? false : theMessage.isEmpty(); 
    this.msg = theMessage == null ? "" : XMLTools.escape(theMessage);
    this.progress = theProgress;
    this.target = theTarget;
    this.task = null;
  }
  
  /**
   * Description of the constructor.
   * 
   * @param type      The type of this log message.
   * @param theMessage The message to log
   */
  public AntLogMessage(MessageType type, String theMessage) {
    this(type, theMessage, null, null);
  }
  
  public boolean isEmpty() {
  	return this.empty;
  }

  public void setLogged(boolean log) {
    this.logged = log;
  }
  
  public boolean isType(MessageType t) {
    // A null type never matches.
    if (this.type != null && this.type == t) {
      return true;
    }
    return false;
  }
  
  public MessageType getType() {
    return this.type;
  }
  
  /**
   * outputs the XML representation of this object.
   * @param xml the {@link XMLWriter}
   * @throws IOException if errors occurs with the writer.
   */
  public void toXML(XMLWriter xml) throws IOException {
    xml.openElement("message");
    xml.attribute("logged", this.logged ? "true" : "false");
    if (this.type != null) xml.attribute("type", this.type.toString());
    if (this.target != null) xml.attribute("target", this.target);
    if (this.task != null) xml.attribute("task", this.task);
    if (this.progress != null) xml.attribute("progress", this.progress);
    if (this.msg != null) {
    	// Written as raw XML, so msg must already be escaped text or intended markup.
    	xml.writeXML(this.msg);
    }
    xml.closeElement();
  }

  /**
   *  Returns a string representation of this object.
   */
  public String toString() {
    return "["+this.task+"]: "+this.msg+" ("+this.target+")";
  }

}
