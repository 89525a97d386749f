package com.obvavik.member;

import com.obvavik.PublicAPI;
import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.EditGroupCheck;
import com.obvavik.base.permission.PermissionCheck;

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
