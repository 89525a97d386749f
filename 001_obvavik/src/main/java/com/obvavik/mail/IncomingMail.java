package com.obvavik.mail;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.apache.mailet.Mail;
import org.apache.mailet.MailAddress;

/**
 * A mail received by the incoming mail server, as the mailets and matchers see it.
 */
public final class IncomingMail implements Mail {

  private static final long serialVersionUID = 1L;

  private String name;
  private MimeMessage message;
  private Collection<MailAddress> recipients;
  private final MailAddress sender;
  private final String remoteAddr;
  private String state = DEFAULT;
  private String error;
  private Date lastUpdated = new Date();
  private final Map<String, Serializable> attributes;

  /**
   * @param name       The name of this mail
   * @param message    The message received
   * @param sender     The envelope sender (may be <code>null</code>)
   * @param recipients The envelope recipients
   * @param remoteAddr The address of the client that sent it
   */
  public IncomingMail(String name, MimeMessage message, MailAddress sender, Collection<MailAddress> recipients, String remoteAddr) {
    this(name, message, sender, recipients, remoteAddr, new HashMap<String, Serializable>());
  }

  private IncomingMail(String name, MimeMessage message, MailAddress sender, Collection<MailAddress> recipients,
      String remoteAddr, Map<String, Serializable> attributes) {
    this.name = name;
    this.message = message;
    this.sender = sender;
    this.recipients = new ArrayList<MailAddress>(recipients);
    this.remoteAddr = remoteAddr;
    this.attributes = attributes;
  }

  /**
   * A copy of this mail for other recipients, sharing the message and the attributes, so that what a
   * matcher or mailet notes on one part shows on the whole mail.
   */
  IncomingMail split(Collection<MailAddress> to) {
    return new IncomingMail(this.name, this.message, this.sender, to, this.remoteAddr, this.attributes);
  }

  @Override public String getName() { return this.name; }
  @Override public void setName(String name) { this.name = name; }
  @Override public MimeMessage getMessage() { return this.message; }
  @Override public void setMessage(MimeMessage message) { this.message = message; }
  @Override public Collection<MailAddress> getRecipients() { return this.recipients; }
  @Override public void setRecipients(Collection<MailAddress> recipients) { this.recipients = recipients; }
  @Override public MailAddress getSender() { return this.sender; }
  @Override public String getState() { return this.state; }
  @Override public void setState(String state) { this.state = state; }
  @Override public String getRemoteHost() { return this.remoteAddr; }
  @Override public String getRemoteAddr() { return this.remoteAddr; }
  @Override public String getErrorMessage() { return this.error; }
  @Override public void setErrorMessage(String msg) { this.error = msg; }
  @Override public Serializable getAttribute(String key) { return this.attributes.get(key); }
  @Override public Iterator<String> getAttributeNames() { return this.attributes.keySet().iterator(); }
  @Override public boolean hasAttributes() { return !this.attributes.isEmpty(); }
  @Override public Serializable removeAttribute(String key) { return this.attributes.remove(key); }
  @Override public void removeAllAttributes() { this.attributes.clear(); }
  @Override public Serializable setAttribute(String key, Serializable value) { return this.attributes.put(key, value); }
  @Override public long getMessageSize() throws MessagingException { return this.message.getSize(); }
  @Override public Date getLastUpdated() { return this.lastUpdated; }
  @Override public void setLastUpdated(Date date) { this.lastUpdated = date; }
}
