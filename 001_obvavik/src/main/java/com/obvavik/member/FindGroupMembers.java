package com.obvavik.member;

import com.obvavik.PublicAPI;
import com.obvavik.base.FoundationException;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForGroup;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.ObvavikQuery;
import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.EditGroupCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMembersCheck;
import com.obvavik.base.rule.MemberDetailsConfig;
import com.obvavik.base.rule.MemberForGroupRule;
import com.obvavik.base.rule.MemberGroupDetailsRule;
import com.obvavik.base.rule.Membership;
import com.obvavik.base.rule.Role;
import com.obvavik.content.xml.MembershipPrinter;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Generator that will search for group members for a group.
 *
 * <p>Must be able to view the members of the group to perform this action;
 * editing rights on the group are required if the "role" parameter is set
 * to manager.
 *
 * <p>Parameters "<i>field</i><sub><i>i</i></sub>" are not returned but the
 * query is narrowed down using them.
 *
 * <p>Request Parameters:
 * <dl>
 * <dt><i>field</i><sub><i>i</i></sub></dt>
 * <dd>(optional) SQL substring to match against when searching
 * group members for details.</dd>
 * <dt>subgroups</dt>
 * <dd>(optional, default=true) Boolean indicating whether subgroups should
 * be included when requesting the members of the current group.</dd>
 * <dt>countonly</dt>
 * <dd>(optional, default=false) Boolean indicating whether only a count of
 * the number of members is requested.</dd>
 * <dt>member-username</dt>
 * <dd>(optional) Search by member username.</dd>
 * <dt>firstname</dt>
 * <dd>(optional) Search by member first name.</dd>
 * <dt>surname</dt>
 * <dd>(optional) Search by member surname.</dd>
 * <dt>member-role</dt>
 * <dd>(optional) Filters the members by role.</dd>
 * <dt>role</dt>
 * <dd>(optional) If set to manager, the member details visible to
 * managers are returned instead of those visible to the group.</dd>
 * <dt>status</dt>
 * <dd>(optional) Filters based on the status of the membership.</dd>
 * </dl>
 *
 */
@Requires(database=true, group=true)
@PublicAPI
public final class FindGroupMembers implements Generator, SingleCheck {

  /**
   * Default page size.
   */
  private static final long DEFAULT_MAX_NB = 1000L;

  /**
   * {@inheritDoc}
   */
  @Override
  @ContentPermission(ViewMembersCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // The manager view shows member details reserved for managers, so it requires edit rights on
    // the group instead of view rights. The same test picks the printer visibility further down.
    if ("manager".equals(req.getParameter("role"))) {
      return new EditGroupCheck(req.getGroup());
    } else {
      return new ViewMembersCheck(req.getGroup());
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void process(GeneratorRequest req, GeneratorResponse res)
      throws DatabaseException, IOException {
    Database db = req.getDatabase();
    Group group = req.getGroup();

    // Get the field query parameters
    Map<String, String> fields = new HashMap<>();
    for (String param : req.getParameters().keySet()) {
      // Only names made of "field" and one or two digits are kept, e.g. field1 or field42. Plain
      // "field" and field123 are ignored.
      if (param.matches("field\\d\\d?")) {
        fields.put(param, req.getParameter(param));
      }
    }

    // Check group details
    MemberDetailsConfig config = null;
    // A group with no details form leaves config null, and the printer is given null.
    if (group.getDetailsForm() != null) {
      try {
        config = MemberGroupDetailsRule.getMemberDetailsConfig(group);
      } catch (FoundationException ex) {
        res.setError(GeneratorStatus.SERVER_ERROR, MemberErrorID.UNABLE_TO_CONFIGURE_MEMBER_DETAILS);
        return;
      }
    }

    // Read all the query request parameters from the request
    int pagesize = (int)req.getParameter("pagesize", DEFAULT_MAX_NB);
    // Both paging values are read as long and cast to int. Page numbering starts at 1 by default.
    int page = (int)req.getParameter("page", 1L);
    boolean subgroups = req.getParameter("subgroups", true);

    String username = req.getParameter("member-username");
    String firstname = req.getParameter("firstname");
    String surname = req.getParameter("surname");
    String email = req.getParameter("email");
    Role role = Role.forAttribute(req.getParameter("member-role"));
    String status = req.getParameter("status");

    // should only a count be returned instead of a list
    boolean countOnly = req.getParameter("countonly", false);

    // map to store the member details to display
    Long count = null;
    List<Membership> memberships = null;

    Collection<GroupForGroup> gfgs = group.getMemberGroups();
    // Subgroup memberships are resolved only when the group has member groups. Otherwise the
    // direct query below covers this group alone, even when subgroups is true.
    if (subgroups && !gfgs.isEmpty()) {
      memberships = MemberForGroupRule.getGroupMemberships(gfgs,
          DatabaseQuery.getMemberForGroupByGroupIDDetailsSubgroups(db,
              group.getId(), username, firstname, surname, email, role == null ? null : com.obvavik.db.model.Role.valueOf(role.name()), status, fields, page, countOnly ? -1 : pagesize));
      // A MODERATOR_AND_APPROVER member is kept when filtering by either APPROVER or MODERATOR, so
      // the combined role matches both of its parts.
      if (role != null) {
        List<Membership> role_members = new ArrayList<>();
        for (Membership m : memberships) {
          if (role == m.getRole() || (m.getRole() == Role.MODERATOR_AND_APPROVER && (role == Role.APPROVER ||role == Role.MODERATOR))) {
            role_members.add(m);
          }
        }
        memberships = role_members;
      }
      if (countOnly) {
        // In this branch the count is the size of the list built from the whole query (no page),
        // taken after the role filter.
        count = (long)memberships.size();
        memberships = null;
      }
    } else {
      ObvavikQuery<MemberForGroup> pq =
          DatabaseQuery.queryMemberForGroupByGroupIDDetails(
              db, group.getId(), username, firstname, surname, email, role == null ? null : com.obvavik.db.model.Role.valueOf(role.name()), status, fields, page, pagesize);

      if (countOnly) {
        // Here the query computes the count itself, so the member rows are not loaded.
        count = pq.executeCount();
      } else {
        memberships = MemberForGroupRule.getGroupMemberships(null, pq.execute());
      }
    }

    // open the XML writer
    PrintWriter out = res.getPrinter();
    MembershipPrinter xml = new MembershipPrinter(out,
        config,
        db,
        "manager".equals(req.getParameter("role")) ? MemberDetailsConfig.Visibility.MANAGER :
          MemberDetailsConfig.Visibility.GROUP);
    xml.includeGroups(false);
    xml.setGroup(group);

    // just output the count
    if (count != null) {
      // Exactly one of count and memberships is non-null at this point, and that selects the
      // output form. intValue truncates a count beyond the int range.
      xml.serialise(null, Integer.valueOf(count.intValue()));
    } else {
      // Output is ordered by member name whatever order the query returned. The list is sorted in
      // place.
      Collections.sort(memberships, MemberForGroupRule.SORT_MEMBERSHIP_BY_MEMBER_NAME);
      xml.serialise(memberships.iterator(), Integer.valueOf(memberships.size()));
    }
  }


}
