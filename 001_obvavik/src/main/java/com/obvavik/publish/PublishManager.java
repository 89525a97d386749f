package com.obvavik.publish;

import com.obvavik.publish.ant.PublishThread;
import com.obvavik.publish.exceptions.AlreadyRunningException;
import org.obvavik.xmlwriter.XMLStringWriter;
import com.obvavik.common.util.Base64Coder;

import java.io.File;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.weborganic.berlioz.BerliozException;
import org.weborganic.berlioz.xml.XMLUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A Manager used to handle a list of all of the publications currently running.
 * 
 * <p>This class is used to create threads to execute the process.</p>
 * 
 * <p>This class is <i>thread safe</i>, if you want to use it.
 */
public final class PublishManager {

  // A singleton of this manager
  private static final PublishManager INSTANCE = new PublishManager();

  /**
   * Logger
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(PublishManager.class);

  /**
   * Factory to create a W3C DOM document from an in memory XML string!
   */
  private static final DocumentBuilderFactory DOM_FACTORY = DocumentBuilderFactory.newInstance();

  /**
   * The priority to use on the publishing threads
   */
  private static final int THREAD_PRIORITY = Math.round(4);

  // Managing the publish threads
  // ----------------------------------------------------------------------------------------------

  /**
   * A thread safe list of all of the publishing threads currently running
   */
  private static PublishThreadList threadsList = new PublishThreadList();

  /**
   * A pool of threads to run publishing jobs.
   * 
   * <p>Threads within the pool are recycled when necessary.
   */
  private final ExecutorService threadPool = Executors.newCachedThreadPool(new ThreadFactory() {
    @Override
    public Thread newThread(Runnable r) {
      // Every pool thread gets this name and runs at THREAD_PRIORITY, below the default
      // Thread.NORM_PRIORITY of 5, so publishing jobs receive less CPU than normal-priority
      // threads.
      final Thread t = new Thread(r, "Publishing Thread with priority of "+THREAD_PRIORITY);
      t.setPriority(THREAD_PRIORITY);
      return t;
    }
  });

  // Constructor and factory
  // ----------------------------------------------------------------------------------------------

  /**
   * Singleton, no instances.
   */
  private PublishManager() {
  }

  /**
   * Single instance of this service.
   * 
   * <p>Since this class is not atomic there is no need to set up a lazy loading. The class is
   * however thread safe due to the use of thread safe collection.
   * 
   * @return the singleton service controlling publication tasks.
   */
  public static PublishManager getInstance() {
    // Created eagerly during class initialisation, which the JVM runs only once, so every caller
    // gets the same instance.
    return INSTANCE;
  }

  // Launching new publishing threads
  // ----------------------------------------------------------------------------------------------

  /**
   * Initialises data before running a publishing job.
   * 
   * @param id          Unique identifier for this publishing job.
   * @param script      Reference to the Ant script to process.
   * @param target      The default target to run.
   * @param level       The log level to log (info, warn,..).
   * @param properties  The publish properties, also used to build the publish key.
   * @param inputs      The Ant script inputs/options.
   * 
   * @throws IllegalArgumentException if the input script doesn't exist.
   * @throws AlreadyRunningException  If the same publication is already running.
   */
  public synchronized void publish(String id, File script, String target, String level,
    Map<String, String> properties,  Map<String, String> inputs)
    throws AlreadyRunningException {
    
    // Checked before anything else so that an invalid script never reaches the thread list or the
    // pool.
    if (script == null || !script.exists() || !script.isFile())
      throw new IllegalArgumentException("Invalid publish script");
    
    // Check if active thread already exists...
    String key = buildPublishKey(properties);
    // Only one job per publish key may run. Two calls whose properties build the same key conflict
    // even when their ids differ.
    PublishThread thread = threadsList.getWithKey(key);
    if (thread != null) {
      // A finished job with the same key does not block a new one; it is removed below and
      // replaced.
      if (!thread.isFinished()) {
        // Need to output information about current publication process...
        String sb = thread.getMessages(true);
        // Parse the messages returned by the publication thread.
        MessagesParser handler = new MessagesParser();
        try {
          // The running job's messages are parsed only to fill the exception with its id, status
          // and last message.
          XMLUtils.parse(handler, new StringReader(sb), false);
        } catch (BerliozException ex) {
          LOGGER.error("Failed to parse publish job messages: {}", ex);
          // can't continue, throwing error
          throw new AlreadyRunningException(null, null, null);
        }

        // Any of the three values is null if the messages had no matching element.
        throw new AlreadyRunningException(handler.jobid, handler.status, handler.lastMessage);
      }
        
      // if already finished, let's remove it from our list
      threadsList.removeWithKey(key);
    }
        
    // Create the object to do the work.
    PublishThread job = new PublishThread(id, script, target, properties, inputs);
    // The log level is set before the thread goes to the pool, so it applies from the start of the
    // run.
    job.setLogLevel(level);
    // Add the runnable to the pool for execution
    this.threadPool.execute(job);

    // Add the publication job to our pool
    threadsList.add(id, key, job);
  }

  // Controlling publication progress
  // ----------------------------------------------------------------------------------------------

  /**
   * Cancel the execution of a publication job.
   * 
   * @param processID the process id of the thread to stop
   */
  public void cancel(String processID) {
    // A null or unknown id is ignored.
    PublishThread thread = threadsList.getWithID(processID);
    if (thread != null) thread.cancel();
  }

  /**
   * Cancel the execution of a publication job.
   * 
   * @param properties the properties identifying the job to stop
   */
  public void cancel(Map<String,String> properties) {
    // The key is built the same way as in publish, so the properties must carry the same ps-*
    // entries that started the job.
    PublishThread thread = threadsList.getWithKey(buildPublishKey(properties));
    if (thread != null) thread.cancel();
  }

  /**
   * Returns information about the progress of the given threads, or of all the threads if none
   * are given.
   */
  public Map<String,StringBuffer> peek(Collection<String> processIDs) {
    // Iterate over all the jobs posted
    Map<String,StringBuffer> msgs = new HashMap<>();
    // A null or empty collection means every tracked id. That list is a copy, so removals during
    // the loop do not affect it.
    for (String id : processIDs != null && !processIDs.isEmpty()? processIDs : threadsList.getIDs()) {
      PublishThread thread = threadsList.getWithID(id);
      // Ids without a thread get the "not running" XML, so every requested id appears in the
      // result.
      StringBuffer sb = thread == null ? notRunning(id) : new StringBuffer(thread.getMessages(true));
      msgs.put(id, sb);
    }
    return msgs;
  }

  /**
   * Returns the progress information at a given time for a process identified by its Id.
   * 
   * @param processID the id of the process to look up.
   * @param removeIfCompleted whether to remove the thread if completed.
   * 
   * @return its status.
   */
  public StringBuffer getProgressMessage(String processID, boolean removeIfCompleted) {
    PublishThread thread = threadsList.getWithID(processID);
    if (thread == null)
      return notRunning(processID);

    // Not all messages included here
    String msg = thread.getMessages(false);

    // The messages are read before removal, so a completed job still reports its final messages
    // once.
    if (removeIfCompleted && thread.isFinished()) {
      threadsList.removeWithID(processID);
    }
    return new StringBuffer(msg);
  }

  /**
   * Returns the progress information at a given time for a process identified by its
   * properties.
   * 
   * @param props             the properties
   * @param removeIfCompleted true to remove the thread if completed, false otherwise.
   * 
   * @return Its status
   */
  public StringBuffer getProgressMessage(Map<String,String> props, boolean removeIfCompleted) {
    String key = buildPublishKey(props);
    PublishThread thread = threadsList.getWithKey(key);
    // No process id is known here, so the reply has an empty id attribute.
    if (thread == null)
      return notRunning("");
    if (removeIfCompleted && thread.isFinished()) {
      threadsList.removeWithKey(key);
    }
    // Not all messages included here
    return new StringBuffer(thread.getMessages(false));
  }

  /**
   * Return the "Thread not running" message.
   * @param processID the process identifier the client is looking for
   * @return a message explaining that the process is not currently running.
   */
  private static StringBuffer notRunning(String processID) {
    // Produces the same publish/status/message structure that MessagesParser reads, with status
    // "error".
    XMLStringWriter xml = new XMLStringWriter(false);
    xml.openElement("publish", true);
    xml.attribute("id", (processID == null ? "" : processID));
    xml.element("title", "Publishing Action Not Running");
    xml.element("status", "error");
    xml.openElement("message"); {
      xml.attribute("type", "error");
      xml.writeText("This publishing action is not currently running.");
    } xml.closeElement();
    xml.closeElement();
    return new StringBuffer(xml.toString());
  }

  /**
   *  Builds the correct publish key depending on the type of template.
   */
  private static String buildPublishKey(Map<String, String> pc) {
    String key;
    String uriPath = pc.get("ps-uriPath");
    // page exception key
    if (uriPath != null)
      key = pc.get("ps-uriScheme") + "://" + pc.get("ps-uriHost") + ":" + pc.get("ps-uriPort") + uriPath;
    // upload exception key
    else if ((uriPath = pc.get("ps-uploadPath")) != null)
      key = pc.get("ps-host") + ":" + pc.get("ps-port") + "/" + pc.get("ps-groupName") + "/.upload/" + pc.get("ps-username") + uriPath;
    // website exception
    else
      key = "http://" + pc.get("ps-host") + ":" + pc.get("ps-port") + pc.get("ps-groupFolder");
    return key;
  }

  /**
   * Internal event handler to parse the messages returned by a running job.
   * 
   * <p>This is only used to extract the results from a running job.
   */
  private final static class MessagesParser extends DefaultHandler {

    // Extracted results
    private String jobid = null;
    private String status = null;
    private String lastMessage = null;

    // Text of the current element
    private StringBuilder text = null;

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
      // Text is collected only for status and message elements. When several occur, the last one
      // wins.
      if ("status".equals(localName) || "message".equals(localName)) {
        this.text = new StringBuilder();
      } else if ("publish".equals(localName)) {
        this.jobid = attributes.getValue("id");
      }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
      if (this.text != null)
        this.text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
      if ("status".equals(localName)) {
        if (this.text != null)
          this.status = this.text.toString();

      } else if ("message".equals(localName)) {
        if (this.text != null)
          this.lastMessage = this.text.toString();
      }
      // Reset at every end tag, so text is collected only up to the next closing tag.
      this.text = null;
    }

  }
 
  /**
   * Create a folder name made of a SHA-256 hash of the JSESSIONID. (see Base64Coder.encode)
   * 
   * <p>Some characters are forbidden (space, ?, %, *, : , |, <, >, /, \, $, +, =).
   * 
   * @param jsessionid The unique identifier for this session (JSESSIONID).
   * 
   * @return The session guid
   */
  public static String createSessionFolder(String jsessionid) {

    // A null session id returns null instead of a folder name.
    if (jsessionid == null) return null;
    
    try {
      // SHA-256 gives 32 bytes. Base64 turns them into 44 characters, ending with one '='.
      MessageDigest sha = MessageDigest.getInstance("SHA-256");
      sha.update(jsessionid.getBytes("UTF-8"));
      String hash = new String(Base64Coder.encode(sha.digest()));
      // Only printable ASCII characters allowed, and no ? % * :? | < > / \ $ + = 
      StringBuilder toreturn = new StringBuilder();
      String notAllowedInFolder = "/\\?%*:|<>$+=";
      int space = 32;  // the normal space(not unicode)
      int del = 127; // the ascii DEL (not unicode)
      for (int i = 0; i < hash.length() ; i++) {
        char c = hash.charAt(i);
        // Keeps only printable ASCII from 33 to 126 that is not in the list. For Base64 output
        // this removes '+', '/' and '=', so the name is at most 43 characters.
        if (notAllowedInFolder.indexOf(c) == -1 && c > space && c < del)
          toreturn.append(c);
      }
      return toreturn.toString();
    } catch (NoSuchAlgorithmException ex) {
      // Every Java platform must support SHA-256 and UTF-8, so these catches only wrap unexpected
      // failures.
      throw new IllegalStateException("Failed to create session folder", ex);
    } catch (UnsupportedEncodingException ex) {
      throw new IllegalStateException("Failed to create session folder", ex);
    }
  }
}
