/*
 * Turns one local part of a recipient into a stored comment, or forwards a returned mail, inside
 * one database transaction. handle strips an optional "-silent", reads a numeric prefix before the
 * first dash, and picks the target: a group by name, a parent comment for "reply", or a document
 * by ID whose role is the text after the dash. It then builds an XLink with one Content, either
 * plain text found by text or the raw message, and links it to the target. Refusals are thrown as
 * MessagingException, so the caller can record the reason per recipient.
 */
package com.obvavik.mail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;

import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.obvavik.base.GroupProperties;
import com.obvavik.base.mail.EmailException;
import com.obvavik.base.mail.Emails;
import com.obvavik.base.rule.ContentRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Content;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

/**
 * Stores an incoming mail as a comment, following the address grammar of {@link IsValidObvaVikRecipient}:
 * <code>group</code> posts to the group's general discussion, <code>group//returned</code> forwards to the
 * group's returned-mail address, <code>xlinkid-reply</code> replies to a comment and <code>uriid-role</code>
 * comments on a document; <code>-silent</code> may end each.
 */
public final class IncomingMailHandler {

  private static final Logger LOGGER = LoggerFactory.getLogger(IncomingMailHandler.class);

  /**
   * Set when the web app stops: no mail is handled any more.
   */
  public static volatile boolean shutdown = false;

  /**
   * Holds only static methods, so no instance is made.
   */
  private IncomingMailHandler() {
  }

  /**
   * @param message  The message received
   * @param user     The local part of the recipient, without quotes
   * @param announce Whether it is an announcement
   * @param preserve Whether the message is kept whole rather than as its text
   * @throws MessagingException If it is refused (the message says why)
   */
  public static void handle(MimeMessage message, String user, boolean announce, boolean preserve) throws MessagingException {
    if (shutdown) throw new MessagingException("The server is shutting down, please try again later.");
    // The suffix is seven characters long, so "42-reply-silent" becomes "42-reply" before any
    // parsing.
    if (user.endsWith("-silent")) user = user.substring(0, user.length() - 7);
    Database db;
    try {
      db = Database.open();
    } catch (DatabaseException ex) {
      throw new MessagingException("Failed opening database, please try again later.", ex);
    }
    Transaction tr = new Transaction(db);
    try {
      tr.begin();
      // Only the first dash counts: for "42-reply", dash is 2 and prefix is 42; for "my-team",
      // "my" is not a number, so prefix stays null and the whole name is read as a group.
      int dash = user.indexOf('-');
      Long prefix = null;
      if (dash != -1) {
        try {
          prefix = Long.valueOf(user.substring(0, dash));
        } catch (NumberFormatException ex) { /* a group name */ }
      }
      // Checked before the prefix, so "12-team//returned" is still read as group "12-team".
      int returned = user.indexOf("//returned");
      URI uri;
      Long replyTo = null;
      Collection<Group> groups;
      if (returned != -1 || prefix == null) {
        String name = returned != -1 ? user.substring(0, returned) : user;
        Group group = DatabaseQuery.getGroupByName(db, name);
        if (group == null) throw new MessagingException("Group " + name + " not found.");
        // Returned mail is forwarded, not stored, and the transaction commits without creating an
        // XLink.
        if (returned != -1) {
          forwardReturned(db, group, message);
          tr.commit();
          return;
        }
        uri = URIRule.getURIForGeneralDiscussion(db, tr, group);
        if (uri == null) throw new MessagingException("There is no general comments page for group: " + name);
        groups = Collections.singleton(group);
      } else if ("reply".equals(user.substring(dash + 1))) {
        XLink parent = DatabaseQuery.getXLinkById(db, prefix);
        if (parent == null) throw new MessagingException("ReplyID: " + prefix + " Invalid.");
        replyTo = prefix;
        uri = URIRule.getContainingURI(db, null, prefix, null);
        groups = XLinkRule.getGroups(parent);
      } else {
        uri = DatabaseQuery.getURIById(db, prefix);
        if (uri == null) throw new MessagingException("URI: " + prefix + " Invalid.");
        Group group = URIRule.getGroupForURI(db, prefix);
        if (group == null) throw new MessagingException("URI: " + prefix + " has no group.");
        groups = Collections.singleton(group);
      }
      XLink xl = XLink.create(db);
      // Group posts and replies get the role "Comment"; only a comment on a document takes its
      // role from the address.
      xl.setContentRole(replyTo != null || prefix == null ? "Comment" : user.substring(dash + 1));
      xl.setContentTitle(message.getSubject() != null ? message.getSubject() : "(no subject)");
      xl.setAccepted(true);
      xl.setModeratorOnly(false);
      xl.setDate(new Date());
      if (announce) xl.setProperties("announce=true");
      InternetAddress from = from(message);
      Member author = from != null ? DatabaseQuery.getMemberByEmail(db, from.getAddress()) : null;
      // A known member is linked as the author; otherwise the From address and its personal name
      // (or the address again) are kept on the XLink.
      if (author != null) {
        xl.setMember(author);
      } else if (from != null) {
        xl.setAuthorEmail(from.getAddress());
        xl.setAuthorName(from.getPersonal() != null ? from.getPersonal() : from.getAddress());
      }
      Content content = Content.create(db);
      String text = preserve ? null : text(message);
      // Also reached without preserve when the message has no text/plain part, so such mail is
      // stored whole.
      if (text == null) {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        message.writeTo(raw);
        // Not XML: the pages write it as text.
        content.setType("message/rfc822");
        content.setData(raw.toString("UTF-8"));
      } else {
        content.setType("text/plain");
        content.setData(ContentRule.formatText(text));
      }
      xl.addContents(content);
      XLinkRule.addGroups(db, xl, groups);
      xl = xl.insert(db);
      XLinkRule.addXLink(db, xl, uri, "default", replyTo);
      tr.commit();
      LOGGER.info("Incoming mail stored as XLink {} for {}", xl.getId(), user);
    } catch (DatabaseException | IOException ex) {
      LOGGER.error("Unable to store incoming mail for {}", user, ex);
      throw new MessagingException("Unable to store the mail: " + ex.getMessage(), ex);
    } finally {
      // Runs on every exit, including the refusals, before the database is closed.
      tr.abort();
      db.close();
    }
  }

  private static void forwardReturned(Database db, Group group, MimeMessage message)
      throws MessagingException, DatabaseException, IOException {
    String address = GroupProperties.get(db, group).getProperty("mailReturnedAddress");
    // With no returned-mail address set for the group, the mail is dropped silently and the caller
    // still commits.
    if (address == null || address.isEmpty()) return;
    try {
      Emails.sendIncomingMail(message, address, "RETURNED: ", "This email was returned to group " + group.getName() + ".");
    } catch (EmailException ex) {
      throw new MessagingException("Error forwarding returned email: " + ex.getMessage());
    }
  }

  private static InternetAddress from(MimeMessage message) throws MessagingException {
    Address[] from = message.getFrom();
    // Only the first From address is used, and only when it is an InternetAddress; otherwise the
    // author is left unset.
    return from != null && from.length > 0 && from[0] instanceof InternetAddress ? (InternetAddress) from[0] : null;
  }

  /**
   * @return the first plain text of the message
   */
  private static String text(Part part) throws MessagingException, IOException {
    // A text/plain part gives its content at once; this is checked before multipart, so it holds
    // at any depth.
    if (part.isMimeType("text/plain")) return String.valueOf(part.getContent());
    if (part.isMimeType("multipart/*")) {
      Multipart multi = (Multipart) part.getContent();
      // Depth-first in part order: for multipart/alternative with text then HTML, the text part
      // wins; the first child that yields text ends the search.
      for (int i = 0; i < multi.getCount(); i++) {
        BodyPart child = multi.getBodyPart(i);
        String text = text(child);
        if (text != null) return text;
      }
    }
    // Reached for any other type, such as HTML or an attachment, and for a multipart with no
    // text/plain part anywhere.
    return null;
  }
}
