package com.obvavik.base.mail;

import com.obvavik.NotificationThread;
import com.obvavik.base.rule.Notify;
import com.obvavik.base.util.EmailUtilities;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Sends emails through the SMTP server of the global settings <code>smtpHost</code> (localhost)
 * and <code>smtpPort</code> (25), from the address <code>emailSender</code> (by default
 * <code>obvavik@</code> and the <code>emailDomain</code>).
 */
public final class Emails {

  private Emails() {
  }

  /**
   * @return the address emails are sent from.
   */
  public static String sender() {
    return GlobalSettings.get("emailSender", "obvavik@" + GlobalSettings.get("emailDomain", "localhost"));
  }

  /**
   * Sends a plain text email, one message to all the recipients.
   *
   * @param from    The sender (the default sender if <code>null</code>)
   * @param to      The recipients
   * @param subject The subject
   * @param body    The text
   * @throws EmailException If an address is invalid or the SMTP server refuses the message
   */
  public static void send(String from, Collection<String> to, String subject, String body) throws EmailException {
    if (to.isEmpty()) return;
    try {
      Transport.send(message(from, to, subject, body));
    } catch (MessagingException ex) {
      throw new EmailException("Unable to send email to " + to + ": " + ex.getMessage(), ex);
    }
  }

  /**
   * Queues a plain text email to each recipient, from the default sender, for the notification thread
   * to send.
   *
   * @param to      The recipients
   * @param subject The subject
   * @param body    The text
   * @throws EmailException If an address is invalid or the queue cannot be written
   */
  public static void queue(Collection<String> to, String subject, String body) throws EmailException {
    try {
      for (String address : to) NotificationThread.queue(message(null, Collections.singletonList(address), subject, body));
    } catch (MessagingException | IOException ex) {
      throw new EmailException("Unable to queue email to " + to + ": " + ex.getMessage(), ex);
    }
  }

  private static MimeMessage message(String from, Collection<String> to, String subject, String body)
      throws MessagingException {
    MimeMessage message = new MimeMessage(session());
    message.setFrom(new InternetAddress(from != null ? from : sender()));
    for (String address : to) message.addRecipient(Message.RecipientType.TO, new InternetAddress(address, true));
    message.setSubject(subject, "UTF-8");
    message.setText(body, "UTF-8");
    message.setSentDate(new Date());
    return message;
  }

  /**
   * Forwards an incoming message to an address, its subject prefixed, with a note before its text.
   *
   * @param incoming The incoming message
   * @param to       The address to forward it to
   * @param prefix   The prefix of the subject
   * @param note     The note
   * @throws EmailException If the message cannot be read or sent
   */
  public static void sendIncomingMail(MimeMessage incoming, String to, String prefix, String note) throws EmailException {
    try {
      MimeMessage message = new MimeMessage(session());
      message.setFrom(new InternetAddress(sender()));
      message.addRecipient(Message.RecipientType.TO, new InternetAddress(to, true));
      message.setSubject(prefix + (incoming.getSubject() != null ? incoming.getSubject() : ""), "UTF-8");
      MimeMultipart parts = new MimeMultipart();
      MimeBodyPart text = new MimeBodyPart();
      text.setText(note, "UTF-8");
      parts.addBodyPart(text);
      MimeBodyPart original = new MimeBodyPart();
      original.setContent(incoming, "message/rfc822");
      parts.addBodyPart(original);
      message.setContent(parts);
      Transport.send(message);
    } catch (MessagingException ex) {
      throw new EmailException("Unable to forward email to " + to + ": " + ex.getMessage(), ex);
    }
  }

  /**
   * Notifies the members of the groups of a new version: with {@link Notify#ANNOUNCE} (or
   * <code>all</code>) every member but those who want no notification, otherwise those who want
   * them at once; nothing with {@link Notify#SILENT}.
   *
   * @param db     The database
   * @param xl     The version
   * @param uri    The document
   * @param notify How to notify
   * @param all    Whether to notify every member whatever its notification
   * @throws EmailException    If an email cannot be sent
   * @throws DatabaseException If the recipients cannot be loaded
   */
  public static void sendNewVersion(Database db, XLink xl, URI uri, Notify notify, boolean all)
      throws EmailException, DatabaseException {
    if (notify == Notify.SILENT) return;
    EmailUtilities.sendNewVersion(db, xl, uri, true, all || notify == Notify.ANNOUNCE);
  }

  /**
   * @return a mail session on the SMTP server of the settings.
   */
  public static Session session() {
    Properties props = new Properties();
    props.put("mail.smtp.host", GlobalSettings.get("smtpHost", "localhost"));
    props.put("mail.smtp.port", String.valueOf(GlobalSettings.get("smtpPort", 25)));
    props.put("mail.smtp.connectiontimeout", "20000");
    props.put("mail.smtp.timeout", "20000");
    return Session.getInstance(props);
  }

}
