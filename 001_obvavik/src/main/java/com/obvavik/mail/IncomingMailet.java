package com.obvavik.mail;

import java.util.ArrayList;
import java.util.Collection;

import javax.mail.MessagingException;

import org.apache.mailet.Mail;
import org.apache.mailet.MailAddress;
import org.apache.mailet.base.GenericMailet;

/**
 * Hands a mail to the incoming mail handler, once for each recipient: a reply to a comment, a post to a
 * group, a comment on a document, or, in the subclasses, an announcement.
 *
 * <p>The recipients that the handler refuses stay on the mail, with the reason in its
 * <code>delivery-error</code> attribute; the others are taken off.
 */
public class IncomingMailet extends GenericMailet {

  /** The attribute set on a mail once it is stored for one of its recipients. */
  public static final String STORED = "com.obvavik.mail.Stored";

  /**
   * @return whether the mail is an announcement (no reply address)
   */
  public boolean isAnnounce() {
    return false;
  }

  /**
   * @return whether the message is kept as it is (not reduced to its text)
   */
  public boolean isPreserve() {
    return false;
  }

  /**
   * @param toAddress The recipient
   * @return the address local part that names the target, without quotes
   */
  public String getUser(MailAddress toAddress) {
    String user = toAddress.getLocalPart();
    if (user.matches("^\".*?\"$")) { user = user.replaceAll("(^\")|(\"$)", ""); }
    return user;
  }

  @Override
  public void service(Mail mail) throws MessagingException {
    Collection<MailAddress> refused = new ArrayList<MailAddress>();
    for (MailAddress to : mail.getRecipients()) {
      try {
        IncomingMailHandler.handle(mail.getMessage(), getUser(to), isAnnounce(), isPreserve());
        mail.setAttribute(STORED, "true");
      } catch (MessagingException ex) {
        mail.setAttribute(IsValidObvaVikRecipient.DELIVERY_ERROR, ex);
        refused.add(to);
      }
    }
    mail.setRecipients(refused);
    if (refused.isEmpty()) mail.setState(Mail.GHOST);
  }
}
