/*
 * Matches all recipients when the first Auto-Submitted header is present and not exactly "no". The
 * comparison is case-sensitive, so "No" still matches.
 */
package com.obvavik.mail;

import java.util.Collection;

import javax.mail.MessagingException;

import org.apache.mailet.Mail;
import org.apache.mailet.MailAddress;
import org.apache.mailet.base.GenericMatcher;

public final class IsAutoSubmitted extends GenericMatcher {

  @Override
  public Collection<MailAddress> match(Mail mail) throws MessagingException {

    // get auto-submitted header
    String as = mail.getMessage().getHeader("Auto-Submitted", null);

    // if present and not "no"
    if (as != null &&  !"no".equals(as))
      return mail.getRecipients();

    // Returning null means no recipient matches.
    return null;

  }

}
