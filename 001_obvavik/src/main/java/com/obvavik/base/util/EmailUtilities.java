package com.obvavik.base.util;

import com.obvavik.base.mail.EmailException;
import com.obvavik.base.mail.Emails;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForXLink;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The emails sent to members: account, membership and password emails, error reports and the
 * notifications of new comments and versions (sent through {@link Emails}).
 *
 * <p>Notifications go to the members of the groups of the comment whose notification is
 * <code>Immediate</code> (every member but those with <code>None</code> when broadcasting to
 * all), the author excluded. With more recipients than the global setting
 * <code>maxVersionNotifications</code> (20) they are queued for the notification thread and the
 * method says that delivery is delayed.
 */
public final class EmailUtilities {

  /** The logger. */
  private static final Logger LOGGER = LoggerFactory.getLogger(EmailUtilities.class);

  /** A plain email address. */
  private static final Pattern ADDRESS = Pattern.compile("[^@\\s\"<>,;()]+@[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?(?:\\.[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?)*");

  /** The literal marking a member with no email. */
  private static final String NO_EMAIL = "No Email";

  private EmailUtilities() {
  }

  /**
   * @param address The text
   * @return <code>true</code> if it is an email address.
   */
  public static boolean isAddress(String address) {
    return address != null && ADDRESS.matcher(address.trim()).matches();
  }

  // Accounts -------------------------------------------------------------------------------------

  /**
   * Sends a new member the login details of the account.
   *
   * @param db            The database
   * @param member        The new member
   * @param password      The password in clear (may be <code>null</code>)
   * @param activationKey The activation key (may be <code>null</code>)
   * @param group         The group the member joined (may be <code>null</code>)
   * @throws EmailException If the email cannot be sent
   */
  public static void sendNewMember(Database db, Member member, String password, String activationKey, Group group)
      throws EmailException {
    StringBuilder body = new StringBuilder();
    body.append("Dear ").append(fullName(member)).append(",\n\n");
    body.append("An account has been created for you").append(group != null ? " in " + title(group) : "").append(".\n\n");
    body.append("Username: ").append(member.getUsername()).append('\n');
    if (password != null) body.append("Password: ").append(password).append('\n');
    if (activationKey != null) body.append("\nActivation key: ").append(activationKey).append('\n');
    body.append("\nLog in at ").append(siteURL()).append('\n');
    send(member, "Your new account", body.toString());
  }

  /**
   * Sends the key that confirms a new email address, to that address.
   *
   * @param db     The database
   * @param group  The group the request came from (may be <code>null</code>)
   * @param member The member
   * @param email  The new address
   * @param key    The confirmation key
   * @throws EmailException If the email cannot be sent
   */
  public static void sendChangeEmail(Database db, Group group, Member member, String email, String key)
      throws EmailException {
    sendChangeEmail(group, member, email, key);
  }

  /**
   * Sends the key that confirms a new email address, to that address.
   *
   * @param group  The group the request came from (may be <code>null</code>)
   * @param member The member
   * @param email  The new address
   * @param key    The confirmation key
   * @throws EmailException If the email cannot be sent
   */
  public static void sendChangeEmail(Group group, Member member, String email, String key) throws EmailException {
    String link = siteURL() + servletPrefix() + "/com.obvavik.ChangeDetailsForm?email=" + encode(email)
        + "&key=" + encode(key) + (group != null ? "&group=" + encode(group.getName()) : "");
    String body = "Dear " + fullName(member) + ",\n\nTo confirm your new email address, open:\n" + link + "\n";
    Emails.send(null, Collections.singletonList(email), "Confirm your new email address", body);
  }

  /**
   * Tells a member that its password has changed; a failure is only logged.
   *
   * @param member The member
   * @param group  The group the change came from (may be <code>null</code>)
   */
  public static void sendPasswordChangeEmail(Member member, Group group) {
    try {
      send(member, "Your password has changed", "Dear " + fullName(member) + ",\n\nThe password of your account "
          + member.getUsername() + " has changed. If you did not change it, contact your administrator.\n");
    } catch (EmailException ex) {
      LOGGER.error("Unable to send the password change email to {}", member.getUsername(), ex);
    }
  }

  /**
   * Sends a reset key, or a new password once the key has been checked.
   *
   * @param group         The group the request came from (may be <code>null</code>)
   * @param member        The member
   * @param password      The new password (<code>null</code> to send the reset key)
   * @param key           The reset key, or the activation key with a new password (may be <code>null</code>)
   * @throws EmailException If the email cannot be sent
   */
  public static void sendResetPasswordEmail(Group group, Member member, String password, String key)
      throws EmailException {
    StringBuilder body = new StringBuilder("Dear " + fullName(member) + ",\n\n");
    if (password == null) {
      body.append("To reset your password, open:\n").append(siteURL()).append(servletPrefix())
          .append("/com.obvavik.ResetPassword?username=").append(encode(member.getUsername())).append("&key=")
          .append(encode(key)).append(group != null ? "&group=" + encode(group.getName()) : "").append('\n');
    } else {
      body.append("Your password has been reset.\n\nUsername: ").append(member.getUsername())
          .append("\nPassword: ").append(password).append('\n');
      if (key != null) body.append("Activation key: ").append(key).append('\n');
    }
    send(member, "Password reset", body.toString());
  }

  // Memberships ----------------------------------------------------------------------------------

  /**
   * Sends a new member of a group its login details.
   *
   * @param db         The database
   * @param membership The membership
   * @param password   The password in clear
   * @throws EmailException If the email cannot be sent
   */
  public static void sendNewMembershipMember(Database db, MemberForGroup membership, String password)
      throws EmailException {
    sendNewMember(db, membership.getMember(), password, null, membership.getGroup());
  }

  /**
   * Asks a member to confirm (accept) a membership.
   *
   * @param db         The database
   * @param membership The membership
   * @param from       The member who made it (may be <code>null</code>)
   * @throws EmailException If the email cannot be sent
   */
  public static void sendMembershipConfirm(Database db, MemberForGroup membership, Member from) throws EmailException {
    Group group = membership.getGroup();
    String body = "Dear " + fullName(membership.getMember()) + ",\n\n"
        + "You have been invited to join " + title(group) + (from != null ? " by " + fullName(from) : "")
        + ".\nTo accept, open:\n" + siteURL() + servletPrefix() + "/com.obvavik.RegisterMember?groupName="
        + encode(group.getName()) + "&confirmMember=Yes\n";
    send(membership.getMember(), "Invitation to " + title(group), body);
  }

  /**
   * Tells the moderators of a group that a member asks to join it.
   *
   * @param db         The database
   * @param membership The membership to accept
   * @throws EmailException If the email cannot be sent
   */
  public static void sendMembershipAccept(Database db, MemberForGroup membership) throws EmailException {
    Group group = membership.getGroup();
    List<String> to = new ArrayList<>();
    for (Iterator<MemberForGroup> i = group.getMembersForGroup(); i.hasNext();) {
      MemberForGroup m = i.next();
      if (m.getModerator() != null && hasEmail(m.getMember())) to.add(m.getMember().getEmail());
    }
    if (to.isEmpty()) to.add(Emails.sender());
    Emails.send(null, to, "Membership request for " + title(group), fullName(membership.getMember())
        + " asks to join " + title(group) + ".\n");
  }

  /**
   * Tells a member that it has joined a group.
   *
   * @param db         The database
   * @param membership The membership
   * @param from       The member who added it (may be <code>null</code>)
   * @throws EmailException If the email cannot be sent
   */
  public static void sendMembershipComplete(Database db, MemberForGroup membership, Member from) throws EmailException {
    Group group = membership.getGroup();
    send(membership.getMember(), "Welcome to " + title(group), "Dear " + fullName(membership.getMember()) + ",\n\n"
        + "You are now a member of " + title(group) + (from != null ? ", added by " + fullName(from) : "") + ".\n"
        + siteURL() + "\n");
  }

  // Reports and notifications --------------------------------------------------------------------

  /**
   * Sends an error report to the sender address.
   *
   * @param db      The database
   * @param group   The group it came from (may be <code>null</code>)
   * @param content The report
   * @throws EmailException If the email cannot be sent
   * @throws DatabaseException If the database cannot be read
   */
  public static void sendErrorReport(Database db, Group group, String content) throws EmailException, DatabaseException {
    Emails.send(null, Collections.singletonList(Emails.sender()),
        "Error report" + (group != null ? " from " + group.getName() : ""), content);
  }

  /**
   * Tells the moderators of a group that a comment waits for them.
   *
   * @param db    The database
   * @param group The group (may be <code>null</code>)
   * @param xlink The comment
   * @throws EmailException If the email cannot be sent
   */
  public static void sendAcceptComment(Database db, Group group, XLink xlink) throws EmailException {
    List<String> to = new ArrayList<>();
    if (group != null) {
      for (Iterator<MemberForGroup> i = group.getMembersForGroup(); i.hasNext();) {
        MemberForGroup m = i.next();
        if (m.getModerator() != null && hasEmail(m.getMember())) to.add(m.getMember().getEmail());
      }
    }
    if (to.isEmpty()) to.add(Emails.sender());
    Emails.send(null, to, "Comment to moderate: " + xlink.getContentTitle(), "A comment by " + author(xlink)
        + " waits for moderation.\n" + siteURL() + servletPrefix() + "/com.obvavik.AcceptForm?xl=" + xlink.getId() + "\n");
  }

  /**
   * Notifies the members of a new comment.
   *
   * @param db           The database
   * @param xlink        The comment
   * @param broadcast    Whether to notify the members
   * @param broadcastAll Whether to notify every member, whatever its notification
   * @param status       Whether only the status changed
   * @param modified     Whether it is a change of an existing comment
   * @return <code>true</code> if delivery is delayed (queued).
   * @throws EmailException If the email cannot be sent
   * @throws DatabaseException If the recipients cannot be loaded
   */
  public static boolean sendNewComment(Database db, XLink xlink, boolean broadcast, boolean broadcastAll,
      boolean status, boolean modified) throws EmailException, DatabaseException {
    if (!broadcast && !broadcastAll) return false;
    String what = status ? "Status changed" : modified ? "Comment changed" : "New comment";
    return notify(recipients(xlink, broadcastAll), what + ": " + xlink.getContentTitle(),
        what + " by " + author(xlink) + ": " + xlink.getContentTitle() + "\n" + siteURL() + "\n");
  }

  /**
   * Notifies the members of a new version of a document.
   *
   * @param db           The database
   * @param xlink        The version
   * @param uri          The document
   * @param broadcast    Whether to notify the members
   * @param broadcastAll Whether to notify every member, whatever its notification
   * @return <code>true</code> if delivery is delayed (queued).
   * @throws EmailException If the email cannot be sent
   * @throws DatabaseException If the recipients cannot be loaded
   */
  public static boolean sendNewVersion(Database db, XLink xlink, URI uri, boolean broadcast, boolean broadcastAll)
      throws EmailException, DatabaseException {
    if (!broadcast && !broadcastAll) return false;
    String name = uri != null ? uri.getDisplayTitle() : xlink.getContentTitle();
    return notify(recipients(xlink, broadcastAll), "New version: " + name,
        "A new version of " + name + " was added by " + author(xlink) + ": " + xlink.getContentTitle() + "\n" + siteURL() + "\n");
  }

  // Private helpers ------------------------------------------------------------------------------

  private static boolean notify(Set<String> to, String subject, String body) throws EmailException {
    if (to.size() <= GlobalSettings.get("maxVersionNotifications", 20)) {
      for (String address : to) Emails.send(null, Collections.singletonList(address), subject, body);
      return false;
    }
    Emails.queue(to, subject, body);
    return true;
  }

  private static Set<String> recipients(XLink xlink, boolean all) {
    Set<String> to = new LinkedHashSet<>();
    for (Iterator<GroupForXLink> g = xlink.getGroupsForXLink(); g.hasNext();) {
      Group group = g.next().getGroup();
      if (group == null) continue;
      for (Iterator<MemberForGroup> i = group.getMembersForGroup(); i.hasNext();) {
        MemberForGroup m = i.next();
        String n = m.getNotification();
        boolean wanted = all ? !"None".equals(n) : "Immediate".equals(n);
        if (wanted && hasEmail(m.getMember()) && !m.getMember().equals(xlink.getMember())) to.add(m.getMember().getEmail());
      }
    }
    return to;
  }

  private static void send(Member member, String subject, String body) throws EmailException {
    if (!hasEmail(member)) throw new EmailException("Member " + member.getUsername() + " has no email address");
    Emails.send(null, Collections.singletonList(member.getEmail()), subject, body);
  }

  private static boolean hasEmail(Member member) {
    return member != null && member.getEmail() != null && !NO_EMAIL.equals(member.getEmail()) && isAddress(member.getEmail());
  }

  private static String fullName(Member member) {
    if (member == null) return "";
    String name = ((member.getFirstName() != null ? member.getFirstName() : "") + " "
        + (member.getSurname() != null ? member.getSurname() : "")).trim();
    return name.isEmpty() ? member.getUsername() : name;
  }

  private static String author(XLink xlink) {
    return xlink.getMember() != null ? fullName(xlink.getMember()) : RuleUtils.defaultValue(xlink.getAuthorName(), "");
  }

  private static String title(Group group) {
    return group == null ? "" : RuleUtils.defaultValue(group.getTitle(), group.getName());
  }

  private static String siteURL() {
    String scheme = GlobalSettings.get("webSiteScheme", "http");
    String port = GlobalSettings.get("webSitePort", "80");
    boolean defaultPort = ("http".equals(scheme) && "80".equals(port)) || ("https".equals(scheme) && "443".equals(port));
    return scheme + "://" + GlobalSettings.get("webSiteAddress", GlobalSettings.get("webSiteHost", "localhost"))
        + (defaultPort ? "" : ":" + port) + GlobalSettings.get("sitePrefix", "/ps");
  }

  private static String servletPrefix() {
    return "/servlet";
  }

  private static String encode(String value) {
    return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8);
  }

}
