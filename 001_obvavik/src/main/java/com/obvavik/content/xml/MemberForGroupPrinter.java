package com.obvavik.content.xml;

import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.MemberGroupDetails;
import com.obvavik.db.QueryFailedException;
import com.obvavik.base.generator.XMLPrinter;
import com.obvavik.base.rule.MemberDetailsConfig;
import com.obvavik.base.rule.MemberForGroupRule;
import com.obvavik.base.rule.Role;
import com.obvavik.base.web.XTemplateNode;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes MemberForGroup as XML
 * 
 * 
 */
public final class MemberForGroupPrinter implements XMLPrinter<MemberForGroup> {

  /** Add some logging */
  private static final Logger LOGGER = LoggerFactory.getLogger(MemberForGroupPrinter.class);

  /** Stream used to write output to */
  private final PrintWriter _out;

  /** The member details configuration to use */
  private MemberDetailsConfig _config;

  /** Database used to load shared member details. */
  private Database _db;

  /** Visibility of the headings */
  private MemberDetailsConfig.Visibility _visibility = MemberDetailsConfig.Visibility.GROUP;

  /** Whether to include group in print */
  private boolean _group = true;

  /** Whether to include member in print */
  private boolean _member = true;

  // public methods
  // ============================================================================================

  /**
   * Pretty printing profile in XML.
   *
   * @param out        The print stream to write the profile to
   * @param config     The member details config to use
   * @param db         The database
   * @param visibility The visibility of the headings
   */
  public MemberForGroupPrinter(PrintWriter out, MemberDetailsConfig config, Database db,
                               MemberDetailsConfig.Visibility visibility) {
    // Config and db may be null; in that case memberships are written without a details element.
    this._out = out;
    this._config = config;
    this._db = db;
    this._visibility = visibility;
  }

  /**
   * Sets the visibility of the headings.
   *
   * @param visibility The visibility of the headings
   */
  public void setVisibility(MemberDetailsConfig.Visibility visibility) {
    this._visibility = visibility;
  }

  /**
   * Set the member details config;
   *
   * @param config The member details config to use
   */
  public void setConfig(MemberDetailsConfig config) {
    this._config = config;
  }

  /**
   * Sets whether to include group with membership.
   *
   * @param group Whether to include the group
   */
  public void includeGroup(boolean group) {
    this._group = group;
  }

  /**
   * Sets whether to include member with membership.
   *
   * @param member Whether to include the member
   */
  public void includeMember(boolean member) {
    this._member = member;
  }

  // XMLPrinter methods
  // ============================================================================================

  @Override
  public void serialise(MemberForGroup mfg) throws IOException {
    XMLStringWriter xml = new XMLStringWriter(false);
    toXML(mfg, xml);
    xml.flush();
    this._out.print(xml.toString());
  }

  /**
   * Serialises the members.
   *
   * @param list The list of memberships
   *
   * @throws IOException If thrown by the writer.
   */
  @Override
  public void serialise(List<MemberForGroup> list) throws IOException {
    // Delegates to the iterator form with no count, so a list never produces a count attribute.
    serialise(list.iterator());
  }

  public void serialise(Iterator<MemberForGroup> iterator) throws IOException {
    serialise(iterator, null);
  }

  /**
   * Serialises the members.
   *
   * @param iterator The iterator over members
   * @param count    The number of members in group (if null this count will not be output)
   *
   * @throws IOException If thrown by the writer.
   */
  public void serialise(Iterator<MemberForGroup> iterator, Integer count) throws IOException {
    XMLStringWriter xml = new XMLStringWriter(false);
    xml.openElement("memberships");
    if (count != null) {
      // The count is given by the caller and is not checked against the number of membership
      // elements written.
      xml.attribute("count", count);
    }
    // A null iterator yields an empty memberships element.
    if (iterator != null) {
      while (iterator.hasNext()) {
        toXML(iterator.next(), xml);
      }
    }
    xml.closeElement();
    xml.flush();
    this._out.print(xml.toString());
  }

  // helper static methods
  // ============================================================================================

  /**
   * Used to serialise a membership to XML.
   *
   * @param membership The membership object we are printing out
   * @param xml        The XMLWriter that will receive the data.
   * 
   * @throws IOException If thrown by the writer.
   */
  public void toXML(MemberForGroup membership, XMLWriter xml) throws IOException {
    // The member's email is included when the membership is email-listed or the visibility is not
    // GROUP. The listed value must not be null when the member is included.
    xml.openElement("membership", true);
    xml.attribute("id", String.valueOf(membership.getId()));
    xml.attribute("email-listed", Boolean.toString(membership.getListed()));

    // Notification must not be null here; unlike subgroups, there is no "inherit" fallback.
    xml.attribute("notification", membership.getNotification().toLowerCase());
    xml.attribute("flags", membership.getEditorFlags());
    // status
    Object statusValue = MemberForGroupRule.getStatus(membership);
    String status = statusValue != null ? String.valueOf(statusValue) : null;
    if (status != null) {
      xml.attribute("status", status);
    }
    // role
    com.obvavik.db.model.Role role = MemberForGroupRule.getRole(membership);
    if (role != null) {
      xml.attribute("role", role.attribute());
    }
    // member
    if (this._member) {
      // Always show email if user has requested emails to be shown to other members
      MemberXMLPrinter.toXML(membership.getMember(), xml, membership.getListed().booleanValue() || this._visibility != MemberDetailsConfig.Visibility.GROUP);
    }
    // group
    if (this._group) {
      GroupXMLPrinter.toXML(membership.getGroup(), xml);
    }
    // details
    if (this._config != null && this._db != null) {
      // Details are written only when both config and db are set. Shared details are looked up by
      // member, group owner and group details form, not by this membership.
      MemberGroupDetails details = null;
      if (this._config.isShared()) {
        try {
          details = DatabaseQuery.getMemberGroupDetailsByMemberIdOwnerForm(this._db, membership.getMember().getId(), membership.getGroup().getOwner(), membership.getGroup().getDetailsForm());
        } catch (QueryFailedException ex) {
          // On failure the error is logged and details stay null, so a details element with empty
          // fields is still written.
          LOGGER.error("Failed to load shared details for membership: "+membership.getId());
        }
      } else {
        details = membership.getMemberGroupDetails();
      }
      toXML(xml, this._config, details, this._visibility);
    }
    xml.closeElement();
  }

  /**
   * Used to serialise details to XML as a details element.
   *
   * @param xml        The XMLWriter that will receive the data.
   * @param config     The member details config to use
   * @param details    The details to serialise
   * @param visibility The visibility of the headings
   * 
   * @throws IOException If thrown by the writer.
   */
  public static void toXML(XMLWriter xml, MemberDetailsConfig config, MemberGroupDetails details, MemberDetailsConfig.Visibility visibility) throws IOException {
    xml.openElement("details");
    if (details != null) {
      // Fields are numbered 1 to 15 inclusive. Only fields visible at the given visibility are
      // written.
      for (int i = 1; i <=15; i++) {
        if (config.isVisibleTo(i, visibility)) {
          config.toXML(xml, i, details.getField(i));
        }
      }
    } else {
      // Without details, each visible field is still written, with a null value.
      for (int i = 1; i <=15; i++) {
        if (config.isVisibleTo(i, visibility)) {
          config.toXML(xml, i, null);
        }
      }
    }
    xml.closeElement();
  }

  /**
   * Used to serialise details to XML into an XTemplateNode.
   *
   *
   * @param node       The node to add to
   * @param config     The member details config to use
   * @param details    The details to serialise
   * @param visibility The visibility of the headings
   * 
   * @throws IOException If thrown by the writer.
   */
  public static void toXML(XTemplateNode node, MemberDetailsConfig config, MemberGroupDetails details, MemberDetailsConfig.Visibility visibility) throws IOException {
    // Unlike the XMLWriter form, no details element wraps the fields here; the node gets only the
    // fields' serialised string.
    XMLStringWriter xml = new XMLStringWriter(false);
    if (details != null) {
      for (int i = 1; i <=15; i++) {
        if (config.isVisibleTo(i, visibility)) {
          config.toXML(xml, i, details.getField(i));
        }
      }
    } else {
      for (int i = 1; i <=15; i++) {
        if (config.isVisibleTo(i, visibility)) {
          config.toXML(xml, i, null);
        }
      }
    }
    node.setMakeSafe(false);
    node.setObject(xml.toString());
  }

}
