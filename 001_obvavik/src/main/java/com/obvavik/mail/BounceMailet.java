/*
 * Swallows bounced mail, so every mail that reaches the service ends in the GHOST state. If a
 * returned-mail address is configured and the first recipient is the sender address of an email
 * config, the message is forwarded there and not counted. Otherwise the first recipient and first
 * From address are tallied in two shared static maps under a class lock. On the first bounce of a
 * new day, the counts so far are logged as top-ten summaries and then reset.
 */
package com.obvavik.mail;

import com.obvavik.base.mail.EmailException;
import com.obvavik.base.mail.Emails;
import com.obvavik.base.organization.EmailConfig;
import com.obvavik.base.organization.OrganizationManager;
import com.obvavik.common.properties.Settings;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;

import org.apache.mailet.Mail;
import org.apache.mailet.MailAddress;
import org.apache.mailet.base.GenericMailet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BounceMailet extends GenericMailet {

    private static final Logger LOGGER = LoggerFactory.getLogger(BounceMailet.class);

    /**
     * Number of addresses named in each daily summary. It also sets the map cap: no new address is
     * added once a map holds more than MAX_ADDRESSES + 100 entries.
     */
    private static final int MAX_ADDRESSES = 10;

    /**
     * Bounce counts keyed by recipient and by sender address, shared by all instances and updated
     * only inside the synchronized block.
     */
    private static final Map<String, Integer> bouncesTo  = new ConcurrentHashMap<String, Integer>();
    private static final Map<String, Integer> bouncesFrom = new ConcurrentHashMap<String, Integer>();

    /**
     * Date of the last summary and the total number of bounces since then. The total also counts
     * bounces whose address was not added because a map was full.
     */
    private static LocalDate lastLog = LocalDate.now();
    private static AtomicInteger dailyBounces = new AtomicInteger(0);

    @Override
    public void service(Mail mail) throws MessagingException {
      try {

        // ignore bounces but remove from server
        Collection<MailAddress> to = mail.getRecipients();
        // Returning here still ghosts the mail, through the finally block.
        if (to == null || to.isEmpty()) return;
        String toa = to.iterator().next().toInternetAddress().getAddress();
        if (forwardReturnedEmail(mail, toa)) return;

        // address the email was sent from
        Address[] from = mail.getMessage().getFrom();
        if (from == null || from.length == 0) return;
        String froma = ((InternetAddress)from[0]).getAddress();

        // log error details
        MessagingException me = (MessagingException)mail.getAttribute("delivery-error");
        // Prefers the exception stored by the recipient matcher under delivery-error, then the
        // mail's error message, and otherwise uses an empty string.
        String error = me != null ? me.getMessage() : mail.getErrorMessage() != null ? mail.getErrorMessage() : "";
        String subject = mail.getMessage().getSubject();

        LOGGER.debug("Ignored email TO: {}, FROM: {}, ERROR: {}, SUBJECT: {}",
            new Object[] { toa, froma, error, subject });

        // count bounces per address
        synchronized (BounceMailet.class) {
        dailyBounces.addAndGet(1);
        Integer count = bouncesTo.get(toa);
        // An existing address is always incremented, but a new one is added only while the map has
        // at most 110 entries, so each map holds at most 111.
        if (count != null) bouncesTo.put(toa, count + 1);
        else if (bouncesTo.size() <= MAX_ADDRESSES + 100) bouncesTo.put(toa, 1);
        count = bouncesFrom.get(froma);
        if (count != null) bouncesFrom.put(froma, count + 1);
        else if (bouncesFrom.size() <= MAX_ADDRESSES + 100) bouncesFrom.put(froma, 1);

        // log a summary of bounces once a day
        LocalDate today = LocalDate.now();
        // The bounce that triggers the rollover is already counted, so it appears in the summary
        // being logged before the maps are cleared.
        if (today.isAfter(lastLog)) {
          lastLog = today;
          logBounces(bouncesTo, true);
          logBounces(bouncesFrom, false);
          bouncesTo.clear();
          bouncesFrom.clear();
          dailyBounces.getAndSet(0);
        }
        }

      } finally {
        mail.setState(Mail.GHOST);
      }
    }

    /**
     * Returns true only when the message was forwarded. It returns false when no returned address
     * is set in the group or groupDefault settings, when that address is already a recipient, or
     * when toa matches no config's sender address.
     */
    private boolean forwardReturnedEmail(Mail mail, String toa)
        throws MessagingException {
      // check if there is a email address set up in the properties to forward
      String ret_address = Settings.get("group", "mailReturnedAddress");
      if (ret_address == null)
        ret_address = Settings.get("groupDefault", "mailReturnedAddress");
      if (ret_address == null || ret_address.length() == 0)
        return false;

      // check if the email address is not already part of message
      for (MailAddress add: mail.getRecipients()) {
        if (ret_address.equalsIgnoreCase(add.toString()))
          return false;
      }

      // find if the message was sent to the sender address of an email config
      OrganizationManager org_manager = OrganizationManager.instance();
      Set<String> templates = org_manager.getEmailConfigTemplates();
      for (String template : templates) {
        EmailConfig config = org_manager.getEmailConfig(template);
        if (toa.equalsIgnoreCase(config.getSenderEmail())) {
          try {
            Emails.sendIncomingMail(mail.getMessage(), ret_address, 
                "RETURNED: ", "This email was returned to ObvaVik.");
            return true;
          } catch (EmailException ex) {
            LOGGER.error("Error sending message", ex);
            // The exception propagates out of service, but the finally there still ghosts the
            // mail.
            throw new MessagingException("ReturnMailet - Error Forwarding Email: "+ex.getMessage());
          }
        }
      }
      return false;
    }

    private void logBounces(Map<String, Integer> bounces, boolean to) {
      List<Map.Entry<String, Integer>> list = new ArrayList<Map.Entry<String, Integer>>(bounces.entrySet());
      int s = list.size();
      int dtotal = dailyBounces.get();
      if (s > 0) {
        StringBuffer sb = new StringBuffer("Ignored emails "+(to ? "to" : "from")+" the following addresses: ");
        // Sorts ascending by count, so the loop walks from the end to take the largest counts
        // first.
        list.sort(Map.Entry.<String, Integer>comparingByValue());
        int total = 0;
        // Takes at most MAX_ADDRESSES entries; e.g. with 15 entries, i runs from 14 down to 5.
        for (int i = s - 1; i >= 0 && i >= s - MAX_ADDRESSES; i--) {
          Map.Entry<String, Integer> e = list.get(i);
          sb.append(e.getKey()).append(" (").append(e.getValue()).append(")");
          total += e.getValue();
          if (total < dtotal) sb.append(", ");
        }
        // The remaining bounces are reported as other; e.g. a daily total of 25 with listed counts
        // summing to 20 appends "other (5)".
        if (total < dtotal)
          sb.append("other (").append(dtotal - total).append(")");
        LOGGER.warn(sb.toString());
      }
    }

}
