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
import com.obvavik.db.QueryFailedException;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.ForbiddenCheck;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberGroupsCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.MemberDetailsConfig;
import com.obvavik.base.rule.MemberForGroupRule;
import com.obvavik.base.rule.MemberGroupDetailsRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.rule.Membership;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.web.UserDetails;
import com.obvavik.content.xml.MemberXMLPrinter;
import com.obvavik.content.xml.MembershipPrinter;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generator to list all the memberships for a member.
 *
 * <p>With the following parameters:
 *
 * <p><var>memberid</var> Optional. This setting is useful for members that in the majority of cases
 * will only view their own memberships. Default is the current logged in member.
 *
 * <p><var>subgroups</var> Optional. Indicate whether memberships should be listed also for subgroups (default is <code>true</code>).
 *
 * <p><var>archived</var> Optional. Indicate whether member should be listed also for archived groups (default is <code>false</code>).
 *
 * <p>Output is like the following:
 *
 * <pre><code class="language-xml">
 *  &lt;memberships&gt;
 *   &lt;member ... /&gt;
 *   &lt;membership&gt; ... &lt;/membership&gt;
 *   &lt;membership&gt; ... &lt;/membership&gt;
 *   &lt;membership&gt; ... &lt;/membership&gt;
 *   ...
 *  &lt;/memberships&gt;
 * </code></pre>
 *
 * <p>Note that if we are not requesting the memberships for a specific member or a member that
 * belong to us, then the output will only be the memberships we have access to manage.
 *
 * <p>For the details of a membership see {@link MemberForGroupPrinter}.
 *
 */
@Requires(database=true, member=true)
@PublicAPI
public final class ListMembershipsForMember implements Generator, SingleCheck {

  /**
   * Used to log groups whose member details configuration fails, without aborting the listing.
   */
  private final static Logger LOGGER = LoggerFactory.getLogger(ListMembershipsForMember.class);

  /**
   * Case-sensitive String.compareTo on group names, so "Zeta" sorts before "alpha".
   */
  private static final Comparator<Membership> SORT_BY_GROUP_NAME = new Comparator<Membership>() {
    @Override
    public int compare(Membership m1, Membership m2) {
      return m1.getGroup().getName().compareTo(m2.getGroup().getName());
    }
  };


  /**
   * Without a memberid, the logged in member is used. A failed lookup is forbidden. An unknown
   * member gets NoCheck, so process can report NOT_FOUND instead of a permission error.
   */
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    Long memberid = req.getParameter("memberid", -1L);
    Member m;
    try {
      m = memberid == -1 ? req.getMember()
                               : DatabaseQuery.getMemberById(req.getDatabase(), memberid);
    } catch (QueryFailedException e) {
      return new ForbiddenCheck();
    }
    if (m == null) return new NoCheck();
    return new ViewMemberGroupsCheck(m);
  }

  /**
   * Lists the requested member's registered memberships. Callers who are neither that member nor
   * an administrator see only the groups they manage.
   */
  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    // Response content
    Database db = req.getDatabase();

    // Check validity of member requested
    Member m = req.getMember();
    Long memberid = req.getParameter("memberid", -1L);
    // An explicit memberid that matches no member is NOT_FOUND. The null test that follows covers
    // a missing logged in member.
    if (memberid != -1) {
      m = DatabaseQuery.getMemberById(db, memberid);
      if (m == null) {
        res.setError(GeneratorStatus.NOT_FOUND, MemberErrorID.INVALID_MEMBER_ID);
        return;
      }
    }
    if (m == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.MEMBER_REQUIRED);
      return;
    }

    // Check member is the member logged in if no other memberid was specified
    final boolean checkSelf = m.getId() == req.getMember().getId();
    // Administrators see every membership with MANAGER visibility, even their own.
    boolean admin = MemberRule.isAdministrator(db, req.getMember());

    // Flag for subgroups
    final boolean subgroups = req.getParameter("subgroups", true);
    final boolean archived = req.getParameter("archived", false);

    // Get a list of all the groups for this member.
    List<Membership> all_memberships = MemberForGroupRule.
                    getMemberMemberships(
                        m.getGroupsForMemberCol(Predicates.predicateMemberForGroupRegistered(db)),
                        subgroups,
                        db);

    // Check permissions

    // Get the memberships for that all the member can view
    List<Membership> memberships = new ArrayList<Membership>();
    // Sharing the list is enough because it is only sorted and read afterwards.
    if (checkSelf || admin) {
      memberships = all_memberships;
    }
    // Only get the groups the logged in user is super user on
    else {
      // Other callers keep only memberships in groups whose names appear in the requester's
      // manager group names.
      UserDetails details = SecurityUtils.getUserDetails(db, false, req.getMember().getUsername());
      Collection<String> groupnames = MemberRule.getManagerGroupnames(details);
      for (Membership membership : all_memberships) {
        if (groupnames.contains(membership.getGroup().getName())) {
          memberships.add(membership);
        }
      }
    }

    // Sort memberships for output
    Collections.sort(memberships, SORT_BY_GROUP_NAME);

    // Output XML
    MembershipPrinter printer = new MembershipPrinter(null, null, db, checkSelf && !admin ? MemberDetailsConfig.Visibility.MEMBER : MemberDetailsConfig.Visibility.MANAGER);
    // Each membership carries its group, but not the member, which is printed once as the first
    // child.
    printer.includeGroups(true);
    printer.includeMembers(false);
    XMLStringWriter xml = new XMLStringWriter(false);
    xml.openElement("memberships");
      MemberXMLPrinter.toXML(m, xml, true);
      for (Membership membership : memberships) {
        Group group = membership.getGroup();
        // archived selects exclusively: true lists only archived groups, false only non-archived
        // ones. The group named "admin" is never listed.
        if (archived == GroupRule.isArchived(group)
         && !"admin".equals(group.getName())) {
          try {
            // The config is set per group because each group may define its own member details. On
            // failure the error is logged and the membership is still printed.
            MemberDetailsConfig config = MemberGroupDetailsRule.getMemberDetailsConfig(group);
            printer.setConfig(config);
          } catch (FoundationException ex) {
            printer.setConfig(null);
            LOGGER.error("Unable to configure the member details for group: "+group.getName());
          }
          printer.toXML(membership, xml);
        }
      }
    xml.closeElement();
    xml.flush();
    PrintWriter out = res.getPrinter();
    out.print(xml.toString());
    // Flushed explicitly after printing the whole string.
    out.flush();
  }
}
