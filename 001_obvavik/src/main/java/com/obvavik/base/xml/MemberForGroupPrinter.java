package com.obvavik.base.xml;

import com.obvavik.base.generator.XMLPrinter;
import com.obvavik.base.rule.MemberDetailsConfig;
import com.obvavik.base.rule.MemberForGroupRule;
import com.obvavik.base.web.XTemplateNode;
import com.obvavik.content.xml.GroupXMLPrinter;
import com.obvavik.content.xml.MemberXMLPrinter;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.MemberForGroupStatus;
import com.obvavik.db.model.MemberGroupDetails;
import com.obvavik.db.model.Role;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;

import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Prints memberships as XML. Flags choose whether the nested member, group and details parts
 * appear.
 */
public final class MemberForGroupPrinter implements XMLPrinter<MemberForGroup> {

  private static final Logger LOGGER = LoggerFactory.getLogger(MemberForGroupPrinter.class);

  private final PrintWriter _out;
  private MemberDetailsConfig _config;
  private Database _db;
  /**
   * By default the member, the group and all group settings are printed, with GROUP visibility.
   */
  private MemberDetailsConfig.Visibility _visibility = MemberDetailsConfig.Visibility.GROUP;
  private boolean _group = true;
  private boolean _groupAllSettings = true;
  private boolean _member = true;

  /**
   * The minimum required for the printer to print detailed information
   * correctly. The config with the right visibility is required to print out
   * detailed information.
   * 
   * @param out
   *          Writer to print to
   * @param config
   *          Required to print details.
   * @param db
   *          Required to load details if shared.
   * @param visibility
   *          Domain to print with.
   */
  public MemberForGroupPrinter(PrintWriter out, MemberDetailsConfig config, Database db,
      MemberDetailsConfig.Visibility visibility) {
    this._out = out;
    this._config = config;
    this._db = db;
    this._visibility = visibility;
  }

  public void setVisibility(MemberDetailsConfig.Visibility visibility) {
    this._visibility = visibility;
  }

  public void setConfig(MemberDetailsConfig config) {
    this._config = config;
  }

  public void includeGroup(boolean group) {
    this._group = group;
  }

  public void includeAllGroupSettings(boolean groupAllSettings) {
    this._groupAllSettings = groupAllSettings;
  }

  public void includeMember(boolean member) {
    this._member = member;
  }

  @Override
  public void serialise(MemberForGroup mfg) throws IOException {
    // Builds the whole output in memory and prints it once. If toXML fails, nothing is written to
    // _out.
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    toXML(mfg, xml);
    xml.flush();
    this._out.print(xml.toString());
  }

  @Override
  public void serialise(List<MemberForGroup> list) throws IOException {
    serialise(list.iterator());
  }

  @Override
  public void serialise(Iterator<MemberForGroup> iterator) throws IOException {
    serialise(iterator, null);
  }

  /**
   * @param iterator List of members to add
   * @param count    A paging count for the iterator.
   * 
   * @throws IOException if an I/O error occurs.
   */
  public void serialise(Iterator<MemberForGroup> iterator, Integer count) throws IOException {
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    xml.openElement("memberships");
    // Count is written only when given. It is a paging figure, so it need not equal the number of
    // memberships printed.
    if (count != null) {
      xml.attribute("count", count.intValue());
    }
    // A null iterator produces an empty memberships element.
    if (iterator != null) {
      while (iterator.hasNext()) {
        toXML(iterator.next(), xml);
      }
    }
    xml.closeElement();
    xml.flush();
    this._out.print(xml.toString());
  }

  
  public void toXML(MemberForGroup membership, XMLWriter xml) throws IOException {
    xml.openElement("membership", true);
    xml.attribute("id", String.valueOf(membership.getId()));
    xml.attribute("email-listed", Boolean.toString(membership.getListed()));
    xml.attribute("notification", membership.getNotification().toLowerCase());
    xml.attribute("flags", membership.getEditorFlags());
    // add status if available
    MemberForGroupStatus status = MemberForGroupRule.getStatus(membership); 
    if (status != null)
      xml.attribute("status", status.toString());
    // add role if available
    Role role = MemberForGroupRule.getRole(membership);
    if (role != null)
      xml.attribute("role", role.attribute());
    if (this._member) {
      // Full member output is allowed when the membership is listed or the visibility is not
      // GROUP.
      MemberXMLPrinter.toXML(membership.getMember(), xml, membership.getListed() || this._visibility != MemberDetailsConfig.Visibility.GROUP);
    }
    if (this._group) {
      GroupXMLPrinter.toXML(membership.getGroup(), xml, true, this._groupAllSettings, false);
    }
    // The details element is written only when both config and db are set, even though non-shared
    // details never use db.
    if (this._config != null && this._db != null) {
      MemberGroupDetails details = null;
      // Shared details are looked up by member id, group owner and details form. On a query
      // failure details stays null, so fields are printed without values.
      if (this._config.isShared()) {
        try {
          details = DatabaseQuery.getMemberGroupDetailsByMemberIdOwnerForm(this._db,
              membership.getMember().getId(), membership.getGroup().getOwner(),
              membership.getGroup().getDetailsForm());
        } catch (QueryFailedException ex) {
          // WARNING: No details printed!
          LOGGER.error("Failed to load shared details for membership: {}", membership.getId());
        }
      } else {
        details = membership.getMemberGroupDetails();
      }
      toXML(xml, this._config, details, this._visibility);
    }
    xml.closeElement();
  }
  
  /**
   * Prints out the details according to its config, using the details provided
   * by the details object to print out the value. If the details should not be
   * visible (according to visibility and its config), the detail will not be
   * printed.
   * <p>
   * Config does not have to have access to the database to include form details,
   * so should print in all cases.
   * 
   * @param xml
   *          The XML string writer.
   * @param config
   *          The config of details.
   * @param details
   *          The actual details.
   * @param visibility
   *          The domain to print.
   * @throws IOException if an I/O error occurs.
   */
  public static void toXML(XMLWriter xml, MemberDetailsConfig config, MemberGroupDetails details, MemberDetailsConfig.Visibility visibility) throws IOException {
    xml.openElement("details");
    if (details != null) {
      // Fields are numbered 1 to 15 inclusive, and each one is checked for visibility on its own.
      for (int i = 1; i <= 15; i++) {
        if (config.isVisibleTo(i, visibility)) {
          config.toXML(xml, i, details.getField(i));
        }
      }
    } else {
      // With null details, the visible fields are still printed with null values so their config
      // is output.
      for (int i = 1; i <= 15; i++) {
        if (config.isVisibleTo(i, visibility)) {
          config.toXML(xml, i, null);
        }
      }
    }
    xml.closeElement();
  }

  /**
   * Prints out the details according to its config, using the details provided
   * by the details object to print out the value. If the details should not be
   * visible (according to visibility and its config), the detail will not be
   * printed.
   * <p>
   * Details object can be null, the config of fields and its details
   * (sending options) will be printed. If details are not null, details will be
   * printed out.
   * 
   * @param node
   *          The template node to print to.
   * @param config
   *          The config of details.
   * @param details
   *          The actual details.
   * @param visibility
   *          The domain to print.
   * @throws IOException if an I/O error occurs.
   */
  public static void toXML(XTemplateNode node, MemberDetailsConfig config, MemberGroupDetails details, MemberDetailsConfig.Visibility visibility) throws IOException {
    // Unlike the writer variant, no enclosing details element is written. Only the field elements
    // are produced.
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    if (details != null) {
      for (int i = 1; i <= 15; i++) {
        if (config.isVisibleTo(i, visibility)) {
          config.toXML(xml, i, details.getField(i));
        }
      }
    } else {
      for (int i = 1; i <= 15; i++) {
        if (config.isVisibleTo(i, visibility)) {
          config.toXML(xml, i, null);
        }
      }
    }
    // Turned off so the node takes the string as already-built XML.
    node.setMakeSafe(false);
    node.setObject(xml.toString());
  }
}
