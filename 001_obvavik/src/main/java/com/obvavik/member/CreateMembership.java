package com.obvavik.member;

import com.obvavik.PublicAPI;
import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;
import com.obvavik.base.FoundationException;
import com.obvavik.common.properties.GlobalSettings;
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
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.MemberDetailsConfig;
import com.obvavik.base.rule.MemberGroupDetailsRule;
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
 * Creates a member for a group and sends a notification to the new member.
 *
 * <p>URL parameters:</p>
 * <ul>
 * <li>email</li>
 * <li>member-username (defaults to the email)</li>
 * <li>firstname (defaults to "Member")</li>
 * <li>surname (defaults to the last four digits of the current time)</li>
 * <li>member-password</li>
 * <li>notification</li>
 * <li>role</li>
 * <li>listed</li>
 * <li>personal-group</li>
 * <li>auto-activate</li>
 * <li>invitation</li>
 * <li>welcome-email</li>
 * </ul>
 *
 * <p>Some remarks:</p>
 * <ul>
 * <li>if <b>notification</b> is not recognised, the notification is taken
 *     from the group flags.</li>
 * <li>if <b>password</b> is missing, a password is generated randomly.</li>
 * </ul>
 *
 * <p>Notes:</p>
 * <ul>
 * <li>If the names are incorrect (see {@link Members#checkNames(String,
 *     String, GeneratorResponse)}), the request is rejected.</li>
 *
 * <li>If {@code username} and {@code password} are the same,
 *     the status is 400 "Bad Request" and the error code is
 *     {@link MemberErrorID#INVALID_CREDENTIALS}.</li>
 *
 * <li>If username missing, assume email is username.</li>
 *
 * <li>If the group is a personal group, the status is 400 "Bad Request"
 *     and the error code is {@link MemberErrorID#NOT_IN_PERSONAL_GROUP}.</li>
 *
 * <li>If a member with the same email or username exists, the status is
 *     400 "Bad Request" and errors is {@link MemberErrorID#USER_EXISTS}.</li>
 *
 * <li>If the maximum number of members is reached, the status is
 *     400 "Bad Request" and the error code is {@link MemberErrorID#NO_MORE_MEMBERS}.</li>
 *
 * <li>If a personal group is created, then a personal project is created, too.</li>
 *
 * <li>The default for the parameter {@code role} depends on
 *     the {@code group} current flags:
 *     <ul>
 *     <li>If the role is {@code null} and the group flags contain 't',
 *         the member is a {@link Role#CONTRIBUTOR}.</li>
 *
 *     <li>If the role is {@code null} otherwise, the role defaults to
 *         {@link Role#REVIEWER}.</li>
 *
 *     <li>Otherwise, if the role is not recognised, the status is 400
 *         "Bad Request" and the error code is {@link MemberErrorID#ILLEGAL_ROLE}.</li>
 *     </ul></li>
 *
 * <li>If the {@code password} is {@code null}:<br/>
 *     <ul>
 *     <li>If the request comes from the "admin group", generates a 12 character password.<br/>
 *     <li>Otherwise a default generated password is used.
 *     </ul>
 * </li>
 * </ul>
 */
@Requires(database=true, group=true)
@PublicAPI
public final class CreateMembership implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    return new AdminSystemCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws GeneratorException, DatabaseException, IOException {

    /*
     * Parameters and variables
     */
    String first_name = req.getParameter("firstname", "Member");
    String timestamp = Long.toString(new Date().getTime());
    String surname = req.getParameter("surname", timestamp.substring(timestamp.length()-4));
    String email = req.getParameter("email");
    String password = req.getParameter("member-password");
    String username = req.getParameter("member-username", "");

    String notification = req.getParameter("notification");
    String role = req.getParameter("role");
    boolean listed = req.getParameter("listed", false);

    boolean sendNewMemberNotification = req.getParameter("welcome-email", true);
    boolean createPersonalGroup = req.getParameter("personal-group", false);
    boolean autoActivate = req.getParameter("auto-activate", false);

    Database db = req.getDatabase();

    /*
     * Checks the parameters
     */
    if (!Members.checkNames(first_name, surname, res)) return;

    // Check that the member does not already exist
    if (!Members.checkEmailUsername(email, username, null, req.getDatabase(), res)) return;

    // Set the username to the email if needed
    if ("".equals(username)) {
      username = email;
    }

    // Check the password
    if (!Members.checkPassword(password, "admin".equals(req.getGroup().getName()), res)) return;

    // Check that the username isn't a clone of the password
    if (username.equals(password)) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.INVALID_CREDENTIALS);
      return;
    }

    // Check that the group is not a personal group
    Group group = req.getGroup();
    if (group.getName().startsWith("member-")) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.NOT_IN_PERSONAL_GROUP);
      return;
    }

    /*
     * Requests existence of the member and the group
     */

    // Test if the member exists
    Member mem = DatabaseQuery.getMemberByUsername(db, username);
    if (mem == null && email != null) {
      mem = DatabaseQuery.getMemberByEmail(db, email);
    }

    if (mem != null) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.USER_EXISTS);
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
    } // end if

    // Check that the system allow more member
    String max_mem = GlobalSettings.get("members", "unlimited");
    if (!"unlimited".equals(max_mem)) {
      long nbMembers = DatabaseQuery.getTotalNumberOfMembers(db);
      if (nbMembers >= Integer.parseInt(max_mem)) {
        res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.NO_MORE_MEMBERS);
        return;
      }
    }

    // If no password is present, we generate a random string
    if (password == null) {
      if ("admin".equals(req.getGroup().getName())) {
        try {
          password = RuleUtils.generatePassword(12);
        } catch (RuntimeException e) {
          res.setError(GeneratorStatus.SERVER_ERROR, "Failed to generate the password: "+e.getMessage());
          return;
        }
      } else {
        password = RuleUtils.generatePassword();
      }
    }

    // Check the role
    Role psrole = Role.forTitle(role);
    if (role == null) {
      Boolean restrictRole = (group.getFlags() != null && group.getFlags().indexOf('t') != -1);
      if (restrictRole) {
        psrole = Role.CONTRIBUTOR;
      } else {
        psrole = Role.REVIEWER;
      }
    } else if (psrole == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.ILLEGAL_ROLE);
      return;
    }

    /*
     * Creates the member
     */
    mem = Member.create(db);
    mem.setFirstName(first_name);
    mem.setSurname(surname);
    mem.setEmail(email);
    mem.setUsername(username);
    try {
      mem.setPassword(SecurityUtils.encodeAndSaltPassword(password));
    } catch (FoundationException e) {
      throw new GeneratorException(e);
    }
    if (!autoActivate) {
      mem.setSubmitPref("u");
    }
    mem = mem.insert(db);

    /*
     * XML output
     */
    XMLWriter xml = new XMLWriterImpl(res.getPrinter());
    xml.openElement("membership-creation");

    /*
     * Creates the personal group
     */
    if (createPersonalGroup) {
      Group members = GroupRule.getMemberProject(db);
      GroupRule.createMemberPersonalGroup(db, mem, GroupRule.createMemberPersonalProject(db, mem, members));
    }

    /*
     * Creates the relation between the member and the group
     */

    // Check notification method
    Notification notify = Notification.forType(notification);
    if (notify == null) {
      String flags = group.getFlags();
      notify = Notification.forFlags(flags);
    }

    MemberForGroup mfg = MemberForGroup.create(db);
    mfg.setNotification(notify.type());
    mfg.setListed(listed);
    mfg.setMember(mem);
    String editorFlags = psrole.getFlags();
    if (editorFlags != null) {
      mfg.setEditorFlags(editorFlags);
    }
    mfg.setEditor(psrole.isEditor());

    // Makes the member the moderator, replacing any existing moderator of this group
    if (psrole == Role.MODERATOR || psrole == Role.MODERATOR_AND_APPROVER) {
      MemberForGroup moderator = Members.findModerator(group);
      if (moderator != null && !moderator.getId().equals(mfg.getId())) {
        Members.removeAsModerator(moderator, db);
      }
      if (mfg.getModerator() == null) {
        Members.setAsModerator(mfg, db);
      }
    }

    // Adds the membership to the group
    group.addMembersForGroup(mfg);

    // Set the member details
    if (config != null) {
      List<String> fields = MemberGroupDetailsRule.toFieldValues(req);
      MemberGroupDetails mgd = MemberGroupDetailsRule.updateDetails(db, mem, fields, group, mfg, true);
      mfg.setMemberGroupDetails(mgd);
    }

    /*
     * Activate the user if asked to do so
     */
    if (autoActivate) {

      boolean acceptInvitationRequired = GroupRule.acceptInvitationRequired(db, group);
      // Overrides the parameter if it's present
      if (req.getParameter("invitation") != null) {
        acceptInvitationRequired = req.getParameter("invitation", acceptInvitationRequired);
      }
      // Apply the setting
      if (acceptInvitationRequired) {
        mfg.setEditorFlags(RuleUtils.addFlag(RuleUtils.addFlag(mfg.getEditorFlags(), 'd'), 'n'));
      }
    }

    /*
     * Saves
     */
    mfg.insert(db);

    /*
     * Sends an email
     */
    if (sendNewMemberNotification) {
      try {
        EmailUtilities.sendNewMembershipMember(db, mfg, password);

      } catch (EmailException ex) {
        xml.attribute("welcome-email-failed", "true");
        req.getLogger(this).error("Failed to send new member email", ex);
      }
    }

    /*
     * Complete the XML output
     */

    // Print the MemberForGroup
    MemberForGroupPrinter printer = new MemberForGroupPrinter(null, config, db, MemberDetailsConfig.Visibility.MANAGER);
    printer.toXML(mfg, xml);

    xml.closeElement();
    xml.close();

  }

}
