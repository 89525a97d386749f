/*
 * Drops every mail by setting its state to GHOST, so no later processing or delivery happens.
 */
package com.obvavik.mail;

import javax.mail.MessagingException;

import org.apache.mailet.Mail;
import org.apache.mailet.base.GenericMailet;

public final class IgnoreMailet extends GenericMailet {

  @Override
  public void service(Mail mail) throws MessagingException {
    mail.setState(Mail.GHOST);
  }
}
