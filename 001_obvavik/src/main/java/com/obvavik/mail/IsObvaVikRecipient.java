package com.obvavik.mail;

import com.obvavik.base.organization.EmailConfig;
import com.obvavik.base.organization.OrganizationManager;
import com.obvavik.common.properties.TemplateConstants;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.mail.MessagingException;

import org.apache.mailet.Mail;
import org.apache.mailet.MailAddress;
import org.apache.mailet.base.GenericMatcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Check if email is a ObvaVik recipient.
 *
 */
public final class IsObvaVikRecipient extends GenericMatcher {

  /**
   * The Java logger for this class.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(IsObvaVikRecipient.class);

  /**
   * A list of hosts deduced from the pshosts table.
   *
   * <p>
   * Loaded once and then cached.
   */
  public static Collection<String> internalHosts = null;

  /**
   * Identifies recipients of a mail message belonging to a PS host.
   *
   * <p>
   * This method is called by the MailServer for each mail message passing through.
   *
   * @param mail The mail message to analyse.
   *
   * @return All recipients of the mail identified as belonging to a ObvaVik host
   *
   * @throws MessagingException If any database error occurs.
   */
  @Override
  public Collection<MailAddress> match(Mail mail) throws MessagingException {
    // When emailDomain is "pshosts", the database host names are the allowed domains; otherwise
    // the setting itself is the single domain.
    String emailDomain = TemplateConstants.get("emailDomain");

    // check if address is a obvavik host
    List<String> allowedDomains = new ArrayList<String>();
    if ("pshosts".equals(emailDomain)) {
      allowedDomains.addAll(loadHosts(mail));
    } else {
      allowedDomains.add(emailDomain);
    }

    // get email domains from email configs
    OrganizationManager org_manager = OrganizationManager.instance();
    Set<String> configs = org_manager.getEmailConfigTemplates();
    for (String template : configs) {
      EmailConfig config = org_manager.getEmailConfig(template);
      if (config != null  && config.getEmailDomain() != null) {
        allowedDomains.add(config.getEmailDomain());
      }
    }

    // keep recipients with an allowed domain
    Collection<MailAddress> matched = new ArrayList<MailAddress>();
    Collection<MailAddress> to = mail.getRecipients();
    for (MailAddress mailAddress : to) {
      MailAddress ma = mailAddress;
      LOGGER.debug("Checking domain of email for: {}@{}", ma.getLocalPart(), ma.getDomain());
      // Exact, case-sensitive match on the domain.
      if (allowedDomains.contains(ma.getDomain()))
        matched.add(ma);
    }

    // Returns an empty collection, never null, when nothing matches.
    return matched;
  }

  /**
   * Loads the list of hosts from the database.
   *
   * @param mail The mail message.
   *
   * @return A list of internal hosts.
   *
   * @throws MessagingException If the database is unavailable or causes an error.
   */
  private Collection<String> loadHosts(Mail mail) throws MessagingException {
    // Once loaded, the list is reused and never reloaded by this class.
    if (IsObvaVikRecipient.internalHosts != null)
      return IsObvaVikRecipient.internalHosts;

    Database db = null;
    try {
      db = Database.open();

    } catch (OpenDatabaseException ex) {
      LOGGER.error("Unable to open database", ex);
      MessagingException mex = new MessagingException("Please try again later, there was an error opening database: "+ex.getMessage());
      // The error attributes are set before throwing, so they stay with the mail.
      mail.setAttribute("com.obvavik.mail.GeneralError", "true");
      mail.setAttribute(IsValidObvaVikRecipient.DELIVERY_ERROR, mex);
      throw mex;
    }

    Collection<String> hosts = new ArrayList<String>();
    Transaction tr = null;
    try {
      tr = new Transaction(db);
      tr.begin();
      for (Host h: DatabaseQuery.getAllHostsAlpha(db, false, -1, -1, false))
        hosts.add(h.getName());

      // finally commit
      tr.commit();

    } catch (QueryFailedException ex) {
      tr.abort();
      LOGGER.error("Database query failed", ex);
      MessagingException mex = new MessagingException("Please try again later, there was an error connecting to database: "+ex.getMessage());
      mail.setAttribute("com.obvavik.mail.GeneralError", "true");
      mail.setAttribute(IsValidObvaVikRecipient.DELIVERY_ERROR, mex);
      throw mex;
    } catch (DatabaseException ex) {
      if (tr != null) tr.abort();
      MessagingException me = new MessagingException("Unknown error in matcher: "+ex.getMessage(), ex);
      mail.setAttribute(IsValidObvaVikRecipient.DELIVERY_ERROR, me);
      throw me;
    } finally {
      // close db regardless
      db.close(); db = null;
    }

    // Every failure above throws, so only a complete list is cached.
    IsObvaVikRecipient.internalHosts = hosts;
    return hosts;
  }

}
