package com.obvavik.content.xml;

import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.MemberGroupDetails;
import com.obvavik.db.QueryFailedException;
import com.obvavik.base.generator.XMLPrinter;
import com.obvavik.base.rule.MemberDetailsConfig;
import com.obvavik.base.rule.MemberDetailsConfig.Visibility;
import com.obvavik.base.rule.Membership;
import com.obvavik.base.rule.Role;
import com.obvavik.base.web.XTemplateNode;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A helper class to get to convert memberships to XML.
 */
public final class MembershipPrinter implements XMLPrinter<Membership> {

  /**
   * Maximum number of detail fields
   */
  private static final int MAX_NB_FIELDS = 15;

  /**
   * Logger
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(MembershipPrinter.class);

  /**
   * The print writer to use for output
   */
  private final PrintWriter _out;

  /**
   * The member details configuration for this group.
   */
  private MemberDetailsConfig _config;

  /**
   * The database used to retrieve shared details.
   */
  private Database _db;

  /**
   * The visibility for details.
   */
  private Visibility _visibility = Visibility.GROUP;

  /**
   * True to include the group details.
   */
  private boolean _group = true;

  /**
   * True to include the member details.
   */
  private boolean _member = true;

  /** The group whose details form gives the shared details, if set. */
  private Group _contextGroup;

  /**
   * Creates a new instance with a database for shared details.
   *
   * @param out        The print writer to use for output.
   * @param config     The member details configuration.
   * @param db         The database to retrieved shared details.
   * @param visibility The visibility for details.
   */
  public MembershipPrinter(PrintWriter out, MemberDetailsConfig config, Database db, Visibility visibility) {
    // Null config or null database turns off the details section entirely. The visibility given
    // here replaces the GROUP default.
    this._out        = out;
    this._config     = config;
    this._db         = db;
    this._visibility = visibility;
  }

  /**
   * @param visibility  The visibility for this printer.
   */
  public void setVisibility(Visibility visibility) {
    this._visibility = visibility;
  }

  /**
   * @param config  The configuration for this printer.
   */
  public void setConfig(MemberDetailsConfig config) {
    this._config = config;
  }

  /**
   * @param group <code>true</code> to output the group;
   *              <code>false</code> otherwise.
   */
  public void includeGroup(boolean group) {
    this._group = group;
  }

  /**
   * @param member <code>true</code> to output the member;
   *               <code>false</code> otherwise.
   */
  public void includeMember(boolean member) {
    this._member = member;
  }

  /**
   * Prints the membership details as XML.
   *
   * @param mfg the membership details.
   *
   * @throws IOException If thrown by the writer.
   */
  @Override
  public void serialise(Membership mfg) throws IOException {
    // The whole element is built in memory first, so nothing reaches the output writer if toXML
    // throws part way.
    XMLStringWriter xml = new XMLStringWriter(false);
    toXML(mfg, xml);
    xml.flush();
    this._out.print(xml.toString());
  }

  /**
   * Prints the memberships as XML.
   *
   * @param list the series of memberships.
   *
   * @throws IOException If thrown by the writer.
   */
  @Override
  public void serialise(List<Membership> list) throws IOException {
    serialise(list.iterator());
  }

  /**
   * Prints the memberships as XML.
   *
   * @param iterator the iterator over the memberships.
   *
   * @throws IOException If thrown by the writer.
   */
  public void serialise(Iterator<Membership> iterator) throws IOException {
    serialise(iterator, null);
  }

  /**
   * Prints the memberships as XML.
   *
   * @param iterator the iterator over the memberships.
   * @param count    an optional count to output with the members.
   */
  public void serialise(Iterator<Membership> iterator, Integer count) {
    // This overload never throws: a failure while writing one membership is logged, and the loop
    // carries on with the rest.
    XMLStringWriter xml = new XMLStringWriter(false);
    xml.openElement("memberships");

    // Count is null when called through the single-argument overloads, so the attribute appears
    // only when a caller supplies it.
    if (count != null) {
      xml.attribute("count", count.intValue());
    }

    // A null iterator still yields an empty memberships element rather than no output.
    if (iterator != null) {
      while (iterator.hasNext()) {
        try {
          toXML(iterator.next(), xml);
        } catch (IOException ex) {
          LOGGER.error("Failed to write XML output {}", ex);
        }
      }
    }

    xml.closeElement();
    xml.flush();
    this._out.print(xml.toString());
  }

  /**
   * Prints the membership details as XML.
   *
   * @param membership The membership details.
   * @param xml        the XML writer used to print the output.
   *
   * @throws IOException If thrown by the writer.
   */
  public void toXML(Membership membership, XMLWriter xml) throws IOException {

    // Open the membership element
    xml.openElement("membership", true);

    // Attributes common to both the member for group and the account for group
    Long id = membership.getMemberForGroupID();
    if (id != null) {
      xml.attribute("id", String.valueOf(id));
    }
    xml.attribute("email-listed", Boolean.toString(membership.getListed()));
    xml.attribute("notification", membership.getNotification().toLowerCase());
    xml.attribute("status",       membership.getStatus());

    // Add role if set
    Role r = membership.getRole();
    if (r != null) {
      xml.attribute("role", r.attribute());
    }

    // Add the deleted attribute if specified
    if (membership.isDeleted()) {
      xml.attribute("deleted", "true");
    }

    // Add the list of subgroups
    String subgroups = membership.getSubgroupsAsString();
    if (subgroups != null) {
      xml.attribute("subgroups", subgroups);
    }

    // Write the member if required
    if (this._member) {
      // The member is written in the reduced form only when the membership is not email-listed and
      // visibility is GROUP. For example, listed=false with GROUP passes false; listed=false with
      // any other visibility passes true.
      boolean lightweight = !membership.getListed() && this._visibility == Visibility.GROUP;
      MemberXMLPrinter.toXML(membership.getMember(), xml, !lightweight);
    }

    // Write the group if required
    if (this._group) {
      GroupXMLPrinter.toXML(membership.getGroup(), xml);
    }

    // Write the details if available
    if (this._config != null && this._db != null) {
      // Details need both a config and a database, so even non-shared details held on the
      // membership are skipped without a database.
      MemberGroupDetails details = null;
      // Shared details are looked up by member id, group owner and details form rather than taken
      // from the membership. If the query fails, details stay null and the details element is
      // still written, with empty values.
      if (this._config.isShared()) {
        try {
          details = DatabaseQuery.getMemberGroupDetailsByMemberIdOwnerForm(this._db,
              membership.getMember().getId(),
              (this._contextGroup != null ? this._contextGroup : membership.getGroup()).getOwner(),
              (this._contextGroup != null ? this._contextGroup : membership.getGroup()).getDetailsForm());
        } catch (QueryFailedException ex) {
          LOGGER.error("Failed to load shared details for membership: "+membership.getMemberForGroupID());
        }
      } else {
        details = membership.getMemberGroupDetails();
      }
      toXML(xml, this._config, details, this._visibility);
    }

    // Close the membership element
    xml.closeElement();
  }

  /**
   * Prints the member field details as XML to the XML writer.
   *
   * @param xml        The XML writer.
   * @param config     The group details config.
   * @param details    The member details.
   * @param visibility The visibility level.
   */
  public static void toXML(XMLWriter xml, MemberDetailsConfig config, MemberGroupDetails details, Visibility visibility)
      throws IOException {
    // Add member details
    xml.openElement("details");

    if (details != null) {
      // Field numbers are 1-based and run from 1 to 15 inclusive; only fields visible at the given
      // level are written.
      for (int i = 1; i <= MAX_NB_FIELDS; i++) {
        if (config.isVisibleTo(i, visibility)) {
          config.toXML(xml, i, details.getField(i));
        }
      }
    } else {
      // Use empty values
      for (int i = 1; i <= MAX_NB_FIELDS; i++) {
        if (config.isVisibleTo(i, visibility)) {
          config.toXML(xml, i, null);
        }
      }
    }

    xml.closeElement();
  }

  /**
   * Prints the member field details as XML to a XTemplateNode.
   *
   * @param node       The XTemplateNode.
   * @param config     The group details config.
   * @param details    The member details.
   * @param visibility The visibility level.
   */
  public static void toXML(XTemplateNode node, MemberDetailsConfig config, MemberGroupDetails details, Visibility visibility)
      throws IOException {
    // Unlike the writer variant, no details wrapper element is added; the fields go straight into
    // the node.
    XMLStringWriter xml = new XMLStringWriter(false);
    if (details != null) {
      for (int i = 1; i <= MAX_NB_FIELDS; i++) {
        if (config.isVisibleTo(i, visibility)) {
          config.toXML(xml, i, details.getField(i));
        }
      }
    } else {
      // Use empty values
      for (int i = 1; i <= MAX_NB_FIELDS; i++) {
        if (config.isVisibleTo(i, visibility)) {
          config.toXML(xml, i, null);
        }
      }
    }

    // The string holds XML markup, so the node's make-safe handling is turned off before it is
    // set.
    node.setMakeSafe(false);
    node.setObject(xml.toString());
  }

  /**
   * @param group <code>true</code> to output the group of each membership.
   */
  public void includeGroups(boolean group) {
    includeGroup(group);
  }

  /**
   * @param member <code>true</code> to output the member of each membership.
   */
  public void includeMembers(boolean member) {
    includeMember(member);
  }

  /**
   * @param group The group whose details form gives the shared details (default: each membership's own group).
   */
  public void setGroup(Group group) {
    this._contextGroup = group;
  }

}
