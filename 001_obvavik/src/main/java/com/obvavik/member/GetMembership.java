/*
 * Reads one member's membership in the request's group and writes it as XML for that member to
 * see. The permission check looks at the requested member. The process method first builds the
 * group's details config, but only when the group has a details form. It then looks up the
 * membership, passing the subgroups flag (default true), and prints the membership if one is
 * found. A config failure ends the request with a server error, and a missing membership ends it
 * with a bad request.
 */
package com.obvavik.member;

import com.obvavik.PublicAPI;
import com.obvavik.base.FoundationException;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;
import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.permission.ViewMembersCheck;
import com.obvavik.base.rule.MemberDetailsConfig;
import com.obvavik.base.rule.MemberForGroupRule;
import com.obvavik.base.rule.MemberGroupDetailsRule;
import com.obvavik.base.rule.Membership;
import com.obvavik.content.xml.MembershipPrinter;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Generator that will read membership details for a group/member combination.
 *
 * <p>Will output membership details for specified member.</p>
 *
 * <p>Request parameters:</p>
 * <dl>
 * <dt>subgroups</dt>
 * <dd>(optional, default=true) Boolean indicating whether subgroups should
 *     be included when requesting the membership.</dd>
 * </dl>
 *
 */
@Requires(database=true, group=true, member=true)
@PublicAPI
public final class GetMembership implements Generator, SingleCheck {

  /**
   * {@inheritDoc}
   */
  @Override
  @ContentPermission(ViewMembersCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // Access is checked against the requested member rather than against the group.
    return new ViewMemberCheck(req.getMember());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void process(GeneratorRequest req, GeneratorResponse res)
      throws DatabaseException, IOException {
    Database db = req.getDatabase();
    Group group = req.getGroup();
    boolean subgroups = req.getParameter("subgroups", true);

    // The config stays null when the group has no details form, and the printer receives it either
    // way. A failure to build it ends the request with a server error before anything is written.
    MemberDetailsConfig config = null;
    if (group.getDetailsForm() != null) {
      try {
        config = MemberGroupDetailsRule.getMemberDetailsConfig(group);
      } catch (FoundationException ex) {
        res.setError(GeneratorStatus.SERVER_ERROR, MemberErrorID.UNABLE_TO_CONFIGURE_MEMBER_DETAILS);
        return;
      }
    }

    Membership membership = MemberForGroupRule.getMembership(group, req.getMember(), subgroups, db);

    // A null result means the member has no membership here. This is reported as a bad request
    // rather than as an empty document.
    if (membership == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.MEMBER_NOT_IN_GROUP);
      return;
    }

    PrintWriter out = res.getPrinter();
    // Details are printed at MEMBER visibility, whatever role the caller has.
    MembershipPrinter xml = new MembershipPrinter(out, config, db,
        MemberDetailsConfig.Visibility.MEMBER);

    xml.serialise(membership);
  }
}
