/*
 * Builds an XML document of the logged-in member's group memberships and writes it to the
 * response. process reads the username from the servlet request, loads the member, gathers
 * memberships (with subgroups unless disabled) and sorts them by group name. It then prints the
 * member once, followed by each membership whose archived state matches the request and whose
 * group is not named "admin". One MembershipPrinter is shared across all memberships, so its
 * details config is set again for each group before printing.
 */
package com.obvavik.member;

import com.obvavik.PublicAPI;
import org.obvavik.xmlwriter.XMLStringWriter;
import com.obvavik.base.FoundationException;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.Predicates;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.MemberDetailsConfig;
import com.obvavik.base.rule.MemberForGroupRule;
import com.obvavik.base.rule.MemberGroupDetailsRule;
import com.obvavik.base.rule.Membership;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.content.xml.MemberXMLPrinter;
import com.obvavik.content.xml.MembershipPrinter;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * API called to retrieve the membership info of the user currently logged in.
 * 
 */
@Requires(database = true)
@PublicAPI
public final class SelfMemberships implements Generator, SingleCheck {

  /**
   * Application logger 
   */
  private final static Logger LOGGER = LoggerFactory.getLogger(SelfMemberships.class);
  
  /**
   * Sorts by group name
   */
  private final static Comparator<Membership> SORT_BY_GROUP_NAME = new Comparator<Membership>() {
    @Override
    public int compare(Membership m1, Membership m2) {
      // String.compareTo orders by UTF-16 code units, so it is case-sensitive.
      return m1.getGroup().getName().compareTo(m2.getGroup().getName());
    }
  };

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // NoCheck lets every request through; the only gate is the login check inside process.
    return new NoCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    Database db = req.getDatabase();

    // Identify the current user and check it
    HttpServletRequest hreq = req.getHttpServletRequest();
    String username = SecurityUtils.getUsername(hreq);
    // Anonymous requests end with BAD_REQUEST and NOT_LOGGED_IN, and nothing is written to the
    // output.
    if (username == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.NOT_LOGGED_IN);
      return;
    }

    // Get the member object
    Member m = DatabaseQuery.getMemberByUsername(req.getDatabase(), username);
    if (m == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.MEMBER_NOT_FOUND,
          "Member not found with username: " + username);
      return;
    }

    // Read the request parameters
    boolean subgroups = req.getParameter("subgroups", true);
    // With the defaults, subgroup memberships are included and only non-archived groups are
    // printed.
    boolean archived = req.getParameter("archived", false);

    // Get all memberships for this member
    List<Membership> memberships = MemberForGroupRule
        .getMemberMemberships(
            m.getGroupsForMemberCol(Predicates.predicateMemberForGroupRegistered(db)), 
            subgroups, db);

    // Sorting fixes the output order; for example "beta" and "Alpha" come out as "Alpha" then
    // "beta", because uppercase letters sort before lowercase.
    Collections.sort(memberships, SORT_BY_GROUP_NAME);

    // Create the printer for the memberships
    MembershipPrinter printer = new MembershipPrinter(null, null, db, MemberDetailsConfig.Visibility.MEMBER);
    // Each membership element describes its group rather than repeating the member, which is
    // printed once before the loop.
    printer.includeGroups(true);
    printer.includeMembers(false);

    // Print the entire set of memberships
    XMLStringWriter xml = new XMLStringWriter(false);
    xml.openElement("memberships");
    MemberXMLPrinter.toXML(m, xml, true);
    for (Membership membership : memberships) {
      Group group = membership.getGroup();
      // Filter by archived state and skip the admin group
      if (archived == GroupRule.isArchived(group) && !"admin".equals(group.getName())) {
        try {
          // The config is replaced for every membership because the printer is shared; resetting
          // it to null on failure stops the previous group's config from being applied to this
          // group.
          MemberDetailsConfig config = MemberGroupDetailsRule.getMemberDetailsConfig(group);
          printer.setConfig(config);
        } catch (FoundationException ex) {
          // A config failure is logged and the membership is printed without member details.
          printer.setConfig(null);
          LOGGER.error("Unable to configure the member details for group: " + group.getName());
        }
        printer.toXML(membership, xml);
      }
    }
    xml.closeElement();
    xml.flush();
    PrintWriter out = res.getPrinter();
    // The whole document is built in memory and then written to the response in a single print.
    out.print(xml.toString());
    out.flush();
  }

}
