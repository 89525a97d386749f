package com.obvavik.member;

import com.obvavik.PublicAPI;
import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;
import com.obvavik.base.FoundationException;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.MemberGroupDetails;
import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorException;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.mail.EmailException;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.rule.MemberDetailsConfig;
import com.obvavik.base.rule.MemberGroupDetailsRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.rule.Notification;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.util.EmailUtilities;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.content.xml.MemberForGroupPrinter;

import java.io.IOException;
import java.util.List;

/**
 * Used to edit the information about a Member supplied in the URL parameters.
 *
 * <p><b>Prerequisites</b></p>
 * <ul>
 * <li>A <b>member</b> matching an existing member.</li>
 * <li>A <b>group</b> the member belongs to.</li>
 * </ul>
 *
 * <p>The following is done to the Member, in order:</p>
 * <ol>
 * <li>If a first name is supplied, this is used to update the first name</li>
 * <li>If a surname is supplied, this is used to update the surname</li>
 * <li>If an email is supplied, this is used to update the Email (via the
 * email confirmation process, unless the email change is forced)</li>
 * <li>If a username is supplied, this is used to update the username</li>
 * <li>If a password is supplied, this is used to update the password
 * (if it is empty, the new password is derived from the username)</li>
 * <li>If the invitation is to be accepted, the invitation flags are removed.</li>
 * <li>If the member is to be deregistered, the membership flags are set to
 * deregistered.</li>
 * <li>If notification method is supplied, this is used to update the
 * notification method.</li>
 * <li>If listed parameter is supplied (value 'true' or 'false'), this
 * is used to update the listed status.</li>
 * </ol>
 *
 * <p>Some remarks:</p>
 * <ul>
 * <li>If the member is not a member of the group, the status is
 *     400 "Bad Request" and the error code is {@link MemberErrorID#NOT_A_MEMBER}.</li>
 *
 * <li>If some parameters are incorrect (incorrect: see
 *     {@link Members#checkNames(String, String, GeneratorResponse)}),
 *     the request is rejected.</li>
 *
 * <li>If trying to deregister and accept the invitation simultaneously,
 *     the status is 400 "Bad Request" and error is
 *     {@link MemberErrorID#CONTRADICTORY_DEREGISTRATION}.</li>
 *
 * <li>If trying to accept when there is no invitation, the status is
 *     400 "Bad Request" and error is {@link MemberErrorID#NO_INVITATION}.</li>
 * </ul>
 *
 * <p>Returns the membership in XML under the element {@code
 * membership-modification}.</p>
 *
 */
@Requires(database=true, member=true, group=true)
@PublicAPI
public final class EditMembership implements Generator, SingleCheck {

  @Override
  @ContentPermission(ViewMemberCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    Member member = req.getMember();
    if (req.getParameter("force-email-change", false)) {
      return new AdminSystemCheck();
    } else {
      return new ViewMemberCheck(member);
    }

  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws GeneratorException, DatabaseException, IOException {

    // Loads the member
    Member member = req.getMember();
    Database db = req.getDatabase();

    // Parameters
    String firstname = req.getParameter("firstname");
    String surname = req.getParameter("surname");
    String email = req.getParameter("email");
    String username = req.getParameter("member-username");
    String password = req.getParameter("member-password");
    String listed = req.getParameter("listed");
    String notify = req.getParameter("notification");
    boolean accept = req.getParameter("accept", false);
    boolean deregister = req.getParameter("deregister", false);
    boolean welcome_email = req.getParameter("welcome-email", true);

    if (!Members.checkNames(firstname, surname, res)) return;

    // Check that the member does not already exist
    if (!Members.checkEmailUsername(email, username, member, db, res)) return;

    if (!Members.checkPassword(password, MemberRule.isAdministrator(db, member), res)) return;

    Group group = req.getGroup();
    MemberForGroup mfg = Members.getMemberForGroup(member, group);

    // Is not a member
    if (mfg == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.NOT_A_MEMBER, "User '"+member.getUsername()+"' is not a member of "+group.getName());
      return;
    }

    if (deregister && accept) {
      String message = "User '"+member.getUsername()+"' cannot simultaneously accept and deregister";
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.CONTRADICTORY_DEREGISTRATION, message);
      return;
    }

    // Is there a form for member details?
    MemberDetailsConfig config = null;
    if (group.getDetailsForm() != null) {
      try {
        config = MemberGroupDetailsRule.getMemberDetailsConfig(group);
      } catch (FoundationException ex) {
        res.setError(GeneratorStatus.SERVER_ERROR, MemberErrorID.UNABLE_TO_CONFIGURE_MEMBER_DETAILS);
        return;
      }
    } // end-if: member details form

    // Copies the parameters to the member
    if (firstname != null) {
      member.setFirstName(firstname);
    }
    if (surname != null) {
      member.setSurname(surname);
    }
    if (email != null) {
      if (email.length() == 0) email = "No Email"; // Empty email is stored as "No Email"
      if (!email.equalsIgnoreCase(member.getEmail())) {
        if ("true".equals(req.getParameter("force-email-change"))) {
          member.setEmail(email);
        } else {
          // We need to send a confirmation email instead
          try {
            EmailUtilities.sendChangeEmail(group, member, email, Members.emailConfirmKey(member.getId(), email));
          } catch (EmailException e) {
            res.setError(GeneratorStatus.SERVER_ERROR, MemberErrorID.UNABLE_TO_SEND_EMAIL_CONFIRM);
            return;
          }
        }
      }
    } // end-if: new email

    if (username != null) {
      member.setUsername(username.length() > 0 ? username : member.getEmail());
    }
    try {
      if (password != null) {
        if ("".equals(password)) {
          password = member.getUsername();
        }
        member.setPassword(SecurityUtils.encodeAndSaltPassword(password));
      }
    } catch (FoundationException e) {
      throw new GeneratorException(e);
    }

    /*
     * XML output
     */
    XMLWriter xml = new XMLWriterImpl(res.getPrinter());
    xml.openElement("membership-modification");

    // Accept an invitation from a member
    String flags = mfg.getEditorFlags();
    if (accept) {
      if (flags == null || (flags.indexOf('n') == -1 && flags.indexOf('s') == -1)) {
        res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.NO_INVITATION);
        return;
      } else {
        mfg.setEditorFlags(RuleUtils.removeFlag(RuleUtils.removeFlag(RuleUtils.removeFlag(flags, 'd'), 'n'), 's'));
        // Refresh the member for group
        req.setSessionStale();
        // Do we send confirmation email now?
        if (welcome_email) {
          try {
            EmailUtilities.sendMembershipConfirm(db, mfg, null);
          } catch (EmailException ex) {
            xml.attribute("welcome-email-failed", "true");
            req.getLogger(this).error("Failed to send new member email", ex);
          }
        }
      }
    }

    // Process the deregistration
    if (deregister) {
      if (mfg.getModerator() != null) Members.removeAsModerator(mfg, db);
      mfg.setEditor(Boolean.FALSE);
      mfg.setEditorFlags("d");
      // Refresh the member from group
      req.setSessionStale();
    }

    // Copies the new value of the different elements
    Notification notification = Notification.forType(notify);
    if (notification != null) {
      mfg.setNotification(notification.type());
    }
    if (listed != null) {
      mfg.setListed("true".equals(listed));
    }


   // Update the member details if we can
   if (config != null) {
      List<String> fields = MemberGroupDetailsRule.toFieldValues(req);
      MemberGroupDetails mgd = MemberGroupDetailsRule.updateDetails(db, member, fields, group, mfg, false);
      mfg.setMemberGroupDetails(mgd);
    }

    MemberForGroupPrinter printer = new MemberForGroupPrinter(null, config, db, MemberDetailsConfig.Visibility.MEMBER);
    printer.toXML(mfg, xml);
    xml.closeElement();
    xml.close();
  }

}
