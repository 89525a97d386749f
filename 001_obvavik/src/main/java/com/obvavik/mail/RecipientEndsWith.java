package com.obvavik.mail;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.mailet.Mail;
import org.apache.mailet.MailAddress;
import org.apache.mailet.base.GenericMatcher;

/**
 * Matches the recipients whose local part ends with the condition (e.g. <code>--announce</code>), as the
 * announce mailets expect.
 */
public final class RecipientEndsWith extends GenericMatcher {

  @Override
  public Collection<MailAddress> match(Mail mail) {
    Collection<MailAddress> matched = new ArrayList<MailAddress>();
    for (MailAddress to : mail.getRecipients()) {
      if (to.getLocalPart().replaceAll("(^\")|(\"$)", "").endsWith(getCondition())) matched.add(to);
    }
    return matched;
  }
}
