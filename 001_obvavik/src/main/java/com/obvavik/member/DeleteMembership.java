package com.obvavik.member;

import com.obvavik.PublicAPI;
import com.topologi.diffx.xml.XMLWriter;
import com.topologi.diffx.xml.XMLWriterImpl;
import com.weborganic.db.DatabaseException;
import com.weborganic.db.Group;
import com.weborganic.db.Member;
import com.weborganic.db.MemberForGroup;
import com.weborganic.generator.ContentPermission;
import com.weborganic.generator.Generator;
import com.weborganic.generator.GeneratorRequest;
import com.weborganic.generator.GeneratorResponse;
import com.weborganic.generator.GeneratorStatus;
import com.weborganic.generator.Requires;
import com.weborganic.generator.SingleCheck;
import com.weborganic.permission.EditGroupCheck;
import com.weborganic.permission.PermissionCheck;

import java.io.IOException;

/**
 * Deletes the membership of the requested member from the
 * supplied <b>group</b>.
 *
 * <p>Some remarks:</p>
 * <ul>
 * <li>The group must be editable by the current user.</li>
 *
 * <li>If the member is not a member of the group, the status is
 *     400 "Bad Request" and the error code is
 *     {@link MemberErrorID#NOT_A_MEMBER}.</li>
 * </ul>
 */
@Requires(database=true, member=true, group=true)
@PublicAPI
public final class DeleteMembership implements Generator, SingleCheck {

  @Override
  @ContentPermission(EditGroupCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    return new EditGroupCheck(req.getGroup());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {

    // Gets the member and group
    Member member = req.getMember();
    Group group = req.getGroup();

    // Gets the association
    MemberForGroup mfg = Members.getMemberForGroup(member, group);

    // Is not a member
    if (mfg == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.NOT_A_MEMBER, "User '"+member.getUsername()+"' is not a member of "+group.getName());
      return;
    }

    // Deletes the association
    mfg.delete(req.getDatabase());

    // XML output
    XMLWriter xml = new XMLWriterImpl(res.getPrinter());
    xml.emptyElement("membership-deletion");
    xml.close();
  }

}
