/*
 * Lets the requesting member join the request's group. It refuses the admin group and personal
 * "member-" groups. It reuses a deleted membership row or creates a new one, and sets the reviewer
 * or contributor role from the group's 't' flag. When a details config exists it attaches group
 * details, and it adds pending flags when the group flags call for confirmation or moderation. It
 * then inserts the membership, sends the matching email and prints the membership as XML. Role and
 * pending flags are all set before the insert, and emails are sent only after it.
 */
package com.obvavik.member;

import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;
import com.obvavik.base.FoundationException;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.MemberGroupDetails;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorException;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.mail.EmailException;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.RegisterForGroupCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.rule.MemberDetailsConfig;
import com.obvavik.base.rule.MemberForGroupRule;
import com.obvavik.base.rule.MemberGroupDetailsRule;
import com.obvavik.base.rule.Notification;
import com.obvavik.base.rule.Role;
import com.obvavik.base.util.EmailUtilities;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.content.xml.MemberForGroupPrinter;

import java.io.IOException;
import java.util.List;

/**
 * Generator for a member to join a group
 *
 * <p>The member must be allowed to register for the group.
 *
 * <p>Request Parameters:
 * <dl>
 * <dt>notification</dt>
 * <dd>(optional) The notification type for this group; if none is specified
 * then a default value will be chosen.</dd>
 * <dt>welcome-email</dt>
 * <dd>(optional, default=true) Boolean indicating whether a welcome message
 * should be sent when the group requires neither confirmation nor moderation.</dd>
 * </dl>
 */
@Requires(database=true, group=true, member=true)
public final class InviteSelf implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req)
      throws DatabaseException {
    // The register-for-group check is passed into the view check on the same member.
    return new ViewMemberCheck(req.getMember(), new RegisterForGroupCheck(req.getMember(), req.getGroup()));
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws GeneratorException,
      DatabaseException, IOException {
    String notification = req.getParameter("notification");
    boolean listed = req.getParameter("listed", false);
    boolean send_welcome_email = req.getParameter("welcome-email", true);

    Group group = req.getGroup();
    // Joining the admin group or any personal group is rejected before anything is read or
    // written.
    if ("admin".equals(group.getName())) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.GROUP_NOT_ALLOWED);
      return;
    } else if (group.getName().startsWith("member-")) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.NOT_IN_PERSONAL_GROUP);
      return;
    }

    Database db = req.getDatabase();

    // Check details config for group
    MemberDetailsConfig config = null;
    if (group.getDetailsForm() != null) {
      try {
        config = MemberGroupDetailsRule.getMemberDetailsConfig(group);
      } catch (FoundationException ex) {
        res.setError(GeneratorStatus.SERVER_ERROR, MemberErrorID.UNABLE_TO_CONFIGURE_MEMBER_DETAILS);
        return;
      }
    }

    // Defaults to "Reviewer" unless contributor mode
    Role psrole = Role.REVIEWER;
    // A 't' anywhere in the group flags, as in flags "tc", gives the contributor role; null flags
    // keep the reviewer role.
    if (Boolean.valueOf(group.getFlags() != null && group.getFlags().indexOf('t') != -1)) {
      psrole = Role.CONTRIBUTOR; // contributor mode so need to be contributor
    }

    Member mem = req.getMember();

    // Create membership
    XMLWriter xml = new XMLWriterImpl(res.getPrinter());

    xml.openElement("membership-creation");

    // Add Member to group
    Notification notify = Notification.forType(notification);
    // An absent or unknown notification parameter falls back to the value derived from the group
    // flags.
    if (notify == null) {
      String flags = group.getFlags();
      notify = Notification.forFlags(flags);
    }

    // Check if member is already a member of group
    MemberForGroup mfg = DatabaseQuery.getMemberForGroupByGroupIdMemberId(db, group.getId(), mem.getId());
    // An existing row that is not marked deleted blocks the join. A deleted row is reused and
    // overwritten below, so no second row is made for the same member and group.
    if (mfg != null) {
      if (!MemberForGroupRule.isDeletedMember(mfg)) {
        res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.MEMBER_ALREADY_IN_GROUP);
        return;
      }
    } else {
      // create new membership for group
      mfg = MemberForGroup.create(db);
    }
    mfg.setNotification(notify.type());
    mfg.setListed(listed);
    mfg.setMember(mem);
    // Role flags are set first so that the pending flags added further down extend them instead of
    // being replaced.
    mfg.setEditorFlags(psrole.getFlags());
    mfg.setEditor(psrole.isEditor());

    group.addMembersForGroup(mfg);

    MemberGroupDetails mgd = null;
    // Details are read from the request fields only when the group has a details config.
    if (config != null) {
      List<String> details = MemberGroupDetailsRule.toFieldValues(req);
      mgd = MemberGroupDetailsRule.updateDetails(db, mem, details, group, mfg, true);
      // assign details to current membership
      mfg.setMemberGroupDetails(mgd);
    }

    // Set pending flags if the group requires confirmation or moderation
    boolean confirmed = group.getFlags() != null && group.getFlags().indexOf("c") != -1;
    // Confirmation wins over moderation: with flags "cr" only 'd' and 's' are added, and only the
    // confirm email is sent.
    boolean moderated = group.getFlags() != null && group.getFlags().indexOf("r") != -1;
    if (confirmed) {
      mfg.setEditorFlags(RuleUtils.addFlag(RuleUtils.addFlag(mfg.getEditorFlags(), 'd'), 's'));
    } else if (moderated) {
      mfg.setEditorFlags(RuleUtils.addFlag(RuleUtils.addFlag(mfg.getEditorFlags(), 'd'), 'm'));
    }

    // The membership is inserted before any email is attempted, so an email failure never undoes
    // it.
    mfg.insert(db);

    if (confirmed) {
      try {
        EmailUtilities.sendMembershipConfirm(db, mfg, null);
      } catch (EmailException ex) {
        // Each email failure is caught, flagged as an attribute on the root element and logged,
        // and the request still completes.
        xml.attribute("confirm-email-failed", "true");
        req.getLogger(this).error("Failed to send group confirm email", ex);
      }
    } else if (moderated) {
      try {
        EmailUtilities.sendMembershipAccept(db, mfg);
      } catch (EmailException ex) {
        xml.attribute("moderator-email-failed", "true");
        req.getLogger(this).error("Failed to send group confirm email", ex);
      }
    } else if (send_welcome_email) {
      try {
        EmailUtilities.sendMembershipComplete(db, mfg, null);
      } catch (EmailException ex) {
        xml.attribute("welcome-email-failed", "true");
        req.getLogger(this).error("Failed to send group welcome email", ex);
      }
    }

    // output new membership
    MemberForGroupPrinter printer = new MemberForGroupPrinter(null, config, db, MemberDetailsConfig.Visibility.MEMBER);
    // The membership is printed at MEMBER visibility inside the membership-creation element, which
    // is then closed along with the writer.
    printer.toXML(mfg, xml);

    xml.closeElement();
    xml.close();
  }

}
