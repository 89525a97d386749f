/*
 * Marks each mail passing through by setting the bounce attribute to the string "true", leaving
 * its state and recipients unchanged.
 */
package com.obvavik.mail;

import javax.mail.MessagingException;

import org.apache.mailet.Mail;
import org.apache.mailet.base.GenericMailet;

public final class AddBounceAttribute extends GenericMailet {

  private static final String BOUNCE_ATTRIBUTE = "com.obvavik.mail.Bounce";

  @Override
  public void service(Mail mail) throws MessagingException {
    mail.setAttribute(BOUNCE_ATTRIBUTE, "true");
  }
}
