/*
 * Matches the recipients whose local part names a valid target, checked against the database
 * inside one transaction. Each local part is unquoted, stripped of a trailing -silent, and split
 * at its first dash into a numeric prefix and a role. It then resolves to a group, a group's
 * returned box, a reply to an existing item, or a URI id. A recipient failing any check is left
 * out and its reason stored under delivery-error, so the last failure overwrites earlier ones.
 */
package com.obvavik.mail;

import com.obvavik.base.GroupProperties;
import com.obvavik.base.rule.URIRule;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.util.ArrayList;
import java.util.Collection;

import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.mailet.Mail;
import org.apache.mailet.MailAddress;
import org.apache.mailet.base.GenericMatcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Check if PSMAIL recipient uri is valid.
 *
 */
public final class IsValidObvaVikRecipient extends GenericMatcher {

  /**
   * Attribute key also read by BounceMailet; every value stored under it here is a
   * MessagingException.
   */
  public static final String DELIVERY_ERROR = "delivery-error";

  /**
   * The Java logger for this class.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(IsValidObvaVikRecipient.class);

  /**
   * Identifies recipients of a mail message with a valid ObvaVik address.
   *
   * <p>
   * This method is called by the MailServer for each mail message passing through.
   *
   * @param mail The mail message to analyse.
   *
   * @return All recipients of the mail identified as valid ObvaVik addresses
   *
   * @throws MessagingException If any database error occurs.
   */
  @Override
  public Collection<MailAddress> match(Mail mail) throws MessagingException {

    // Once the open succeeds, the finally below closes the database on every path.
    Database db = null;
    try {
      db = Database.open();

    } catch (OpenDatabaseException ex) {
      LOGGER.error("Unable to open database", ex);
      MessagingException mex = new MessagingException("Failed opening database ("+ex.getMessage()+"), please try again later.", ex);
      // Sets the general-error flag as well as the delivery error, then throws, so no recipient is
      // matched.
      mail.setAttribute("com.obvavik.mail.GeneralError", "true");
      mail.setAttribute(DELIVERY_ERROR, mex);
      throw mex;
    }

    // validate URI to send to
    Collection<MailAddress> matched = new ArrayList<MailAddress>();
    Transaction tr = null;
    try {
      tr = new Transaction(db);
      tr.begin();

      Collection<MailAddress> to = mail.getRecipients();
      for (MailAddress ma: to) {
        String user = ma.getLocalPart();
        LOGGER.debug("Validating incoming email for: {}", user);
        if (user.matches("^\".*?\"$")) { user = user.replaceAll("(^\")|(\"$)", ""); }
        // Seven is the length of -silent; e.g. "42-reply-silent" becomes "42-reply".
        if (user.endsWith("-silent")) { user = user.substring(0, user.length()-7); }
        // Only the first dash splits; e.g. "42-reply" gives prefix 42 and role "reply", while
        // "my-group" fails to parse and keeps prefix_num null.
        int dash = user.indexOf('-');
        String xl_role = null; Long prefix_num = null; String group_name = null;
        Long  reply_to_id = null; Long uri_id = null;
        if (dash != -1) {
          xl_role = user.substring(dash+1);
          try {
            prefix_num = Long.valueOf(user.substring(0, dash));
          } catch (NumberFormatException ex) {/* pass though */}
        }

        // Group returned mail box
        int returned = user.indexOf("//returned");
        // This is checked before the prefix, so "grp//returned" names group grp even when the
        // local part has a numeric prefix.
        if (returned != -1) {
          group_name = user.substring(0, returned);
        } else if (prefix_num == null) {
          group_name = user;
        } else if ("reply".equals(xl_role)) {
          try {
            // This parses the same substring that already gave prefix_num, so it cannot fail here.
            reply_to_id = Long.valueOf(user.substring(0, dash));

            // Get Comment that is being replied as content and check it is a comment role
            try {
              XLink reply_to = DatabaseQuery.getXLinkById(db, reply_to_id);
              if (reply_to == null) {
                mail.setAttribute(DELIVERY_ERROR, new MessagingException("ReplyID: "+reply_to_id+" Invalid."));
                continue;
              }
              String content_role = reply_to.getContentRole();
              // Only replies to Comment, Workflow or File Attachment items are accepted.
              if (!("Comment".equals(content_role) || "Workflow".equals(content_role) || "File Attachment".equals(content_role))) {
                mail.setAttribute(DELIVERY_ERROR, new MessagingException("ReplyID: "+reply_to_id+" Unsupported type: "+content_role));
                continue;
              }
            } catch (DatabaseException ex) {
              mail.setAttribute(DELIVERY_ERROR, new MessagingException("ReplyID: "+reply_to_id+" Invalid."));
              continue;
            }

          } catch (NumberFormatException ex) {
            mail.setAttribute(DELIVERY_ERROR, new MessagingException("Invalid Reply To XLinkId in address: "+ma));
            continue;
          }
        } else {
          try {
            // Any other role with a numeric prefix is a URI id; e.g. "45-anything" gives uri_id
            // 45.
            uri_id = Long.valueOf(user.substring(0, dash));
          } catch (NumberFormatException ex) {
            mail.setAttribute(DELIVERY_ERROR, new MessagingException("Invalid URIId in address: "+ma));
            continue;
          }
        }

        // check it's a valid group
        if (group_name != null) {
          Group grp = DatabaseQuery.getGroupByName(db, group_name);
          if (grp == null) {
            mail.setAttribute(DELIVERY_ERROR, new MessagingException("Group "+group_name+" not found."));
            continue;
          }

          // returned media mail box - check "returned" email address is an email address
          if (returned != -1) {
            // A missing or empty forward address passes; only a non-empty malformed one rejects
            // the recipient.
            String forwardAddress = GroupProperties.get(db, grp).getProperty("mailReturnedAddress");

            // validate email address has correct format if it's not empty
            if (forwardAddress != null && !"".equals(forwardAddress)) {
              try {
                new InternetAddress(forwardAddress);
              } catch (AddressException ex) {
                mail.setAttribute(DELIVERY_ERROR, new MessagingException("Invalid Return Email Address: "+ex.getMessage()));
                continue;
              }
            }
          }

          // get uri of general discussion page of group
          else {
            // The URI is only checked for existence and is not kept.
            URI uri = URIRule.getURIForGeneralDiscussion(db, tr, grp);
            if (uri == null) {
              mail.setAttribute(DELIVERY_ERROR,new MessagingException("There is no general comments page for group: "+group_name));
              continue;
            }
          }

        } else {
          // check it's a valid uri
          try {
            // For a reply, uri_id is null and the item is found from reply_to_id; for a URI
            // address, reply_to_id is null.
            URI uri = URIRule.getContainingURI(db, uri_id, reply_to_id, null);
            if (uri == null) {
              mail.setAttribute(DELIVERY_ERROR, new MessagingException("URI: "+uri_id+" or ReplyID: "+reply_to_id+" Invalid."));
              continue;
            }
          } catch (DatabaseException ex) {
            mail.setAttribute(DELIVERY_ERROR, new MessagingException("URI: "+uri_id+" or ReplyID: "+reply_to_id+" Invalid."));
            continue;
          }

        }

        // Reached only when every check for this recipient passed.
        matched.add(ma);
      }

      // finally commit
      tr.commit();

    } catch (QueryFailedException ex) {
      if (tr != null) tr.abort();
      LOGGER.error("Database query failed", ex);
      MessagingException mex = new MessagingException("Please try again later, there was an error connecting to database: "+ex.getMessage());
      mail.setAttribute("com.obvavik.mail.GeneralError", "true");
      mail.setAttribute(DELIVERY_ERROR, mex);
      throw mex;
    } catch (Exception ex) {
      if (tr != null) tr.abort();
      MessagingException me = new MessagingException("Unknown error in matcher: "+ex.getMessage(), ex);
      mail.setAttribute(DELIVERY_ERROR, me);
      return matched;
    } finally {
      // close db regardless
      db.close(); db = null;
    }

    // After the commit, this holds only the recipients that passed, and it may be empty.
    return matched;
  }

}
