package com.obvavik.member;

import com.obvavik.PublicAPI;
import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;
import com.obvavik.base.FoundationException;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.util.Strings;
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
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.EditGroupCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.MemberDetailsConfig;
import com.obvavik.base.rule.MemberForGroupRule;
import com.obvavik.base.rule.MemberGroupDetailsRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.rule.Notification;
import com.obvavik.base.rule.Role;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.util.EmailUtilities;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.content.xml.MemberForGroupPrinter;

import java.io.IOException;
import java.util.Date;
import java.util.List;

/**
 * Generator to invite a member to a group
 *
 * <p>Must be an editor of the group to perform this action, or an
 * administrator if the <tt>invitation</tt> parameter is specified.
 *
 * <p>Request Parameters:
 * <dl>
 * <dt>member-username</dt>
 * <dd>(optional) Username for a member or new member. If none specified for
 * a new member, the email address is used as the username.</dd>
 * <dt>email</dt>
 * <dd>(optional for existing members or if username is specified) Either the
 * new members email or the existing members email. <tt>member-username</tt>
 * must match if <tt>email</tt> is specified along with a email address for
 * an existing member.</dd>
 * <dt>notification</dt>
 * <dd>(optional) The notification type for this group; if none is specified
 * then a default value will be chosen.</dd>
 * <dt>welcome-email</dt>
 * <dd>(optional, default=true) Boolean indicating whether a welcome message
 * should be sent to either a new member or an existing member. The request
 * fails if a message is required and the member has no email.</dd>
 * <dt>role</dt>
 * <dd>(optional) Role to give to the new member. Defaults to GroupContributor
 * role if group is in contributor mode (flag=t) and otherwise defaults
 * to GroupReviewer role.</dd>
 * <dt>invitation</dt>
 * <dd>(optional) Boolean indicating whether the member will
 * need to accept the invitation. Defaults to group setting if this parameter
 * is not set.</dd>
 * 
 * </dl>
 */
@Requires(database=true, group=true)
@PublicAPI
public final class InviteMember implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req)
      throws DatabaseException {
    // Only the presence of the invitation parameter is tested, so any value, even "false",
    // requires a system administrator.
    if (req.getParameter("invitation") != null) return new AdminSystemCheck();
    return new EditGroupCheck(req.getGroup());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws GeneratorException,
      DatabaseException, IOException {

    String email = req.getParameter("email");
    String username = req.getParameter("member-username");
    String notification = req.getParameter("notification");
    String role = req.getParameter("role");
    boolean listed = req.getParameter("listed", false);

    boolean sendNewMemberNotification = req.getParameter("welcome-email", true);

    Group group = req.getGroup();
    // The group named "admin" can never gain members through this generator.
    if ("admin".equals(group.getName())) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.GROUP_NOT_ALLOWED);
      return;
    }

    Database db = req.getDatabase();

    // Check group properties about member invitations
    boolean acceptInvitationRequired = GroupRule.acceptInvitationRequired(db, group);
    // Presence is tested first so that an absent parameter keeps the group's own setting.
    if (req.getParameter("invitation") != null) {
      // Override the group value if specified in the request parameter
      acceptInvitationRequired = req.getParameter("invitation", acceptInvitationRequired);
    }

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

    // An unknown title is an error only when a role was actually given. A missing role falls back
    // to a default taken from the group flags.
    Role psrole = Role.forTitle(role);
    if (role == null) {
      // Defaults to "Reviewer" unless contributor mode
      if (Boolean.valueOf(group.getFlags() != null && group.getFlags().indexOf('t') != -1)) {
        psrole = Role.CONTRIBUTOR; // contributor mode so need to be contributor
      } else {
        psrole = Role.REVIEWER; // default is reviewer role
      }
    } else if (psrole == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.ILLEGAL_ROLE);
      return;
    }

    boolean isNewMember = false;
    String password = null;
    Member mem = null;
    // Email takes precedence over username for the lookup. When both are given and the email
    // belongs to an existing member, the usernames must match.
    if(email != null) {
      mem = DatabaseQuery.getMemberByEmail(db, email);
      if (mem != null && username != null && !username.equals(mem.getUsername())) {
        res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.USERNAME_EMAIL_DO_NOT_MATCH);
        return;
      }
    } else if (username != null){
      mem = DatabaseQuery.getMemberByUsername(db, username);
    }
    // A new member has an email only if one was supplied. An existing member's email is checked
    // through MemberRule.
    boolean memberHasEmail = (mem != null && MemberRule.hasEmail(mem)) || (mem == null && email != null);

    // Don't try to send notification to member without email if we need to notify them then
    if ((!sendNewMemberNotification && !acceptInvitationRequired) || memberHasEmail) {
      XMLWriter xml = new XMLWriterImpl(res.getPrinter());

      xml.openElement("membership-creation");

      if (group.getName().startsWith("member-")) {
        res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.NOT_IN_PERSONAL_GROUP);
        return;
      }

      if (mem == null) {
        // Check configuration and return if there's a conflict
        if (!Members.checkEmailUsername(email, username, null, req.getDatabase(), res)) return;

        // Create new member
        String max_mem = GlobalSettings.get("members", "unlimited");
        // check if we have reached the maximum of registered members
        if (!"unlimited".equals(max_mem)) {
          long nbMembers = DatabaseQuery.getTotalNumberOfMembers(db);
          // The limit is compared with >=, so with a limit of 100 and 100 members already
          // registered, creation is refused.
          if (nbMembers >= Integer.parseInt(max_mem)) {
            res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.NO_MORE_MEMBERS);
            return;
          }
        }

        mem = Member.create(db);
        mem.setFirstName("Member"); // placeholder first name
        // For example, a timestamp of 1700000012345 gives the surname "2345".
        String timestamp = Long.toString(new Date().getTime());
        // placeholder surname: last 4 digits of the current timestamp
        mem.setSurname(timestamp.substring(timestamp.length() - 4));
        mem.setEmail(email);
        // When no username is given, the email becomes the username.
        mem.setUsername(Strings.isEmpty(username) ? email : username);
        // The plain password is kept only to go into the new member's welcome email. Only the
        // salted encoding is stored.
        password = RuleUtils.generatePassword();
        try {
          mem.setPassword(SecurityUtils.encodeAndSaltPassword(password));
        } catch (FoundationException e) {
          throw new GeneratorException(e);
        }
        mem.setSubmitPref("u");
        // The member returned by insert is used from here on, since the membership lookup needs
        // its id.
        mem = mem.insert(db);

        isNewMember = true;
        xml.attribute("member-created", "true");
      }

      // Add Member to group
      Notification notify = Notification.forType(notification);
      if (notify == null) {
        String flags = group.getFlags();
        notify = Notification.forFlags(flags);
      }

      // Check if member is already a member of group
      MemberForGroup mfg = DatabaseQuery.getMemberForGroupByGroupIdMemberId(db, group.getId(), mem.getId());
      // A deleted membership record is reused instead of creating a second one. Any live
      // membership is an error.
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
      // The role flags replace the membership's editor flags, so pending flags must be added after
      // this.
      mfg.setEditorFlags(psrole.getFlags());
      mfg.setEditor(psrole.isEditor());
      // a moderator replaces any other moderator of the group
      if (psrole == Role.MODERATOR || psrole == Role.MODERATOR_AND_APPROVER) {
        MemberForGroup moderator = Members.findModerator(group);
        // The id comparison keeps a re-added membership from being demoted when it is itself the
        // current moderator record.
        if (moderator != null && !moderator.getId().equals(mfg.getId())) {
          Members.removeAsModerator(moderator, db);
        }
        // mark as moderator if not already
        if (mfg.getModerator() == null) {
          Members.setAsModerator(mfg, db);
        }
      }

      group.addMembersForGroup(mfg);
      
      MemberGroupDetails mgd = null;
      if (config != null) {
        List<String> details = MemberGroupDetailsRule.toFieldValues(req);
        mgd = MemberGroupDetailsRule.updateDetails(db, mem, details, group, mfg, true);
        // assign details to current membership
        mfg.setMemberGroupDetails(mgd);
      }

      // Set pending flag if required
      if (acceptInvitationRequired) {
        // The pending flags 'd' and 'n' are added on top of the role flags, so this must follow
        // setEditorFlags above.
        mfg.setEditorFlags(RuleUtils.addFlag(RuleUtils.addFlag(mfg.getEditorFlags(), 'd'), 'n'));
      }
 
      // The membership is inserted only after its flags and details are set. Emails go out
      // afterwards, so a mail failure leaves the membership in place.
      mfg.insert(db);
      
      // Send welcome message if requested and member has an email.
      if (sendNewMemberNotification && memberHasEmail) {
        // New members receive their generated password. Existing members get a confirmation
        // request when they must accept, otherwise a completion message.
        if (isNewMember) {
          try {
            EmailUtilities.sendNewMembershipMember(db, mfg, password);
          } catch (EmailException ex) {
            // A mail failure is reported as an output attribute and logged, not as a request
            // error.
            xml.attribute("welcome-email-failed", "true");
            req.getLogger(this).error("Failed to send new member email", ex);
          }
        } else {
          if (acceptInvitationRequired) {
            try {
              EmailUtilities.sendMembershipConfirm(db, mfg, null);
            } catch (EmailException ex) {
              xml.attribute("welcome-email-failed", "true");
              req.getLogger(this).error("Failed to send new member email", ex);
            }
          } else {
            try {
              EmailUtilities.sendMembershipComplete(db, mfg, null);
            } catch (EmailException ex) {
              xml.attribute("welcome-email-failed", "true");
              req.getLogger(this).error("Failed to send new member email", ex);
            }
          }
        }
      }

      // output new membership
      MemberForGroupPrinter printer = new MemberForGroupPrinter(null, config, db, MemberDetailsConfig.Visibility.GROUP);
      printer.toXML(mfg, xml);

      xml.closeElement();
      xml.close();

    } else {
      // The message names which need for an email applied: the welcome email, or an invitation
      // that must be accepted.
      String msg = sendNewMemberNotification ?
          "Cannot send welcome email as member has no email" :
            "Cannot invite member with no email";
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.MEMBER_HAS_NO_EMAIL, msg);
    }
  }

}
