package com.obvavik.member;

import com.obvavik.PublicAPI;
import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AuthenticatedInternalCheck;
import com.obvavik.base.permission.ForbiddenCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.rule.MemberForGroupRule;

import java.io.IOException;

/**
 * Decline the invitation sent by the ObvaVik Server to the member,
 * then deletes the member {@link MemberForGroup}.
 *
 * <ul>
 * <li>URI Parameter: <b>mfgid</b></li>
 * </ul>
 *
 * <p>Sample output 1:</p>
 * <pre><xmp><?xml version="1.0" encoding="UTF-8"?>
 * <invitation><status>declined</status></invitation>
 * </xmp></pre>
 *
 * <p>Remarks:</p>
 * <ul>
 * <li>If no connected user, access is forbidden.</li>
 *
 * <li>If <b>mfgid</b> does not match a {@link MemberForGroup}
 *     in server's data, access is forbidden.</li>
 *
 * <li>If the member's ID and {@link MemberForGroup#getMember()} ID
 *     differ, access is forbidden.</li>
 *
 * <li>If no flag 'n' in member's editor flags, the status is
 *     400 "Bad Request" and the error code is
 *     {@link MemberErrorID#MEMBER_ALREADY_ACCEPTED}.</li>
 * </ul>
 */
@Requires(database=true, member=true, parameters="mfgid")
@PublicAPI
public final class DeclineInvitation implements Generator, SingleCheck {

  @Override
  @ContentPermission(AuthenticatedInternalCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    if (req.getMember() == null) return new ForbiddenCheck();
    long id = req.getParameter("mfgid", -1L);
    if (id > 0) {
      MemberForGroup mfg = DatabaseQuery.getMemberForGroupById(req.getDatabase(), id);
      if (mfg == null) return new ForbiddenCheck();
      Member member = mfg.getMember();
      if (!member.getId().equals(req.getMember().getId())) return new ForbiddenCheck();
      return new ViewMemberCheck(mfg.getMember());
    } else {
      return new ForbiddenCheck();
    }
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    long id =  req.getParameter("mfgid", -1L);
    if (id < -1) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.INVALID_MEMBERSHIP_ID);
      return;
    }

    // Loads the membership
    MemberForGroup mfg = DatabaseQuery.getMemberForGroupById(req.getDatabase(), id);
    if (mfg == null) {
      String message = "Invalid Parameter: no MemberForGroup found with ID "+id;
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.INVALID_MEMBERSHIP_ID, message);
      return;
    }

    // Verify that it's an invitation
    if (mfg.getEditorFlags() == null || mfg.getEditorFlags().indexOf('n') == -1) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.MEMBER_ALREADY_ACCEPTED);
      return;
    }

    // Deletes the MemberForGroup
    MemberForGroupRule.deleteMemberForGroup(req.getDatabase(), mfg);

    // XML output
    XMLWriter xml = new XMLWriterImpl(res.getPrinter());
    xml.openElement("invitation", true);
    xml.element("status", "declined");
    xml.closeElement();
  }

}
