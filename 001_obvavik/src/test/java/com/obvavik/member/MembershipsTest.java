package com.obvavik.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obvavik.TestServer;
import com.obvavik.TestWebapp;
import com.obvavik.base.rule.MemberForGroupRule;
import com.obvavik.base.rule.Role;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.TestDatabase;
import com.obvavik.mail.TestMailbox;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForGroup;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The membership generators through their layout blocks (default kit) on the test server: a group
 * manager invites members by email (mailed), the member lists its invitations, accepts one and
 * declines another; finding and listing members, memberships, changes and deletion; error paths.
 */
public class MembershipsTest {

  private static final String B = "/ps/block/";

  /** The local SMTP receiver the web app mails to. */
  private static TestMailbox mailbox;

  private static byte[] globalBefore;

  @BeforeClass
  public static void setUp() throws Exception {
    TestDatabase.useTemporary();
    mailbox = new TestMailbox();
    globalBefore = TestWebapp.addSettings(mailbox.settings() + "emailSender=ps@example.org");
    Database db = Database.open();
    try {
      Transaction tr = new Transaction(db);
      tr.begin();
      Group team = group(db, "mb-team");
      Group other = group(db, "mb-other");
      other.setControlGroupName("public");
      other.setFlags("p");
      Group parent = group(db, "mb-parent");
      GroupForGroup sub = GroupForGroup.create(db);
      sub.setGroup(parent);
      sub.setMemberGroup(team);
      sub.insert(db);
      member(db, tr, "manager", team, Role.MODERATOR, group(db, "mb-third"), parent, group(db, "member-mb"));
      member(db, tr, "alice", team, Role.REVIEWER);
      member(db, tr, "leaver", other, Role.MODERATOR);
      member(db, tr, "carol", null, null);
      member(db, tr, "root", DatabaseQuery.getGroupByName(db, "admin"), Role.REVIEWER);
      tr.commit();
    } finally {
      db.close();
    }
  }

  @AfterClass
  public static void tearDown() throws Exception {
    TestWebapp.restoreSettings(globalBefore);
    mailbox.stop();
    Database.closeAll();
  }

  @Test
  public void inviteListAcceptAndDecline() throws Exception {
    // A manager invites a new member by email: created, invited, mailed
    String body = get("mb-team/member/invite?email=dave@example.org", "manager");
    assertTrue(body, body.contains("<membership-creation member-created=\"true\""));
    assertTrue(mailTo("dave@example.org").contains("mb-team"));
    body = get("mb-third/member/invite?email=dave@example.org&role=Contributor", "manager");
    assertTrue(body, body.contains("<membership-creation"));
    // Both invitations are open for the member
    body = get("~/invitations", "dave@example.org");
    assertTrue(body, body.contains("mb-team") && body.contains("mb-third"));
    // The block also answers in HTML, with the default block template
    TestServer.Response res = TestServer.request("GET", B + "~/invitations", null, login("dave@example.org"));
    assertTrue(res.body, res.status == 200 && res.body.contains("mb-third"));
    // Accept the first one
    body = get("mb-team/membership/edit?accept=true", "dave@example.org");
    assertTrue(body, body.contains("<membership-modification"));
    // Decline the other
    String mfgid = membershipId("dave@example.org", "mb-third");
    body = get("~/invitation/decline?mfgid=" + mfgid, "dave@example.org");
    assertTrue(body, body.contains("<status>declined</status>"));
    assertEquals("", membershipId("dave@example.org", "mb-third"));
    body = get("~/invitations", "dave@example.org");
    assertTrue(body, !body.contains("mb-team") && !body.contains("mb-third"));
    body = get("~/invitation/decline?mfgid=" + membershipId("dave@example.org", "mb-team"), "dave@example.org");
    assertTrue(body, body.contains("error-id=\"" + MemberErrorID.MEMBER_ALREADY_ACCEPTED.id()));
    // Cannot invite a member already in the group
    body = get("mb-team/member/invite?email=alice@example.org", "manager");
    assertTrue(body, body.contains(Integer.toString(MemberErrorID.MEMBER_ALREADY_IN_GROUP.id())));
  }

  @Test
  public void findListAndGetMembers() throws Exception {
    String body = get("mb-team/members/find?firstname=ali&member-role=reviewer", "manager");
    assertTrue(body, body.contains("alice@example.org") && !body.contains("manager@example.org"));
    // Counted over the member groups too, whatever the page size
    body = get("mb-parent/members/find?countonly=true&pagesize=1", "manager");
    assertTrue(body, body.contains("count=\"2\""));
    body = get("mb-team/members", "alice");
    assertTrue(body, body.contains("alice") && body.contains("manager"));
    body = get("mb-team/membership", "alice");
    assertTrue(body, body.contains("<membership") && body.contains("alice"));
    body = get("~/memberships", "alice");
    assertTrue(body, body.contains("mb-team"));
    body = get("~/memberships/self", "alice");
    assertTrue(body, body.contains("mb-team"));
    // Groups open to the member: those controlled by the public group, less its own
    body = get("~/groups/visible", "alice");
    assertTrue(body, body.contains("mb-other") && !body.contains("mb-team"));
  }

  @Test
  public void manageAndDeleteMembership() throws Exception {
    String body = get("mb-other/membership/manage?role=Moderator&notification=Daily", "leaver");
    assertTrue(body, body.contains("<membership-modification") && body.contains("daily"));
    body = get("mb-other/membership/delete", "leaver");
    assertTrue(body, body.contains("<membership-deletion"));
    assertEquals("", membershipId("leaver", "mb-other"));
    // The member logs in again in the same server
    assertEquals(302, TestServer.request("POST", "/ps/servlet/com.obvavik.Login", "username=leaver&password=secret").status);
    // An empty password sets the member's username as its password
    body = get("mb-team/membership/edit?member-password=", "alice");
    assertTrue(body, body.contains("<membership-modification"));
    assertEquals(302, TestServer.request("POST", "/ps/servlet/com.obvavik.Login", "username=alice&password=alice").status);
  }

  @Test
  public void createAndSelfInvite() throws Exception {
    String body = get("mb-team/member/create?email=erin@example.org&firstname=Erin&surname=Tester", "root");
    assertTrue(body, body.contains("<membership-creation") && body.contains("erin@example.org"));
    assertTrue(mailTo("erin@example.org").contains("mb-team"));
    body = get("mb-other/membership/join", "carol");
    assertTrue(body, body.contains("<membership-creation"));
    assertTrue(body, !get("mb-team/membership/join", "carol").contains("<membership-creation"));
  }

  @Test
  public void errors() throws Exception {
    // Missing required parameter
    String body = get("~/invitation/decline", "alice");
    assertTrue(body, body.contains("A required parameter is missing"));
    // A member keeping its email cannot take another member's username
    body = get("mb-team/membership/edit?email=alice@example.org&member-username=manager", "alice");
    assertTrue(body, body.contains("error-id=\"" + MemberErrorID.USER_EXISTS.id()));
    // Unknown member, unknown invitation: refused
    body = get("~/memberships?memberid=999999", "alice");
    assertTrue(body, body.contains("<error http-status=\"404\" error-id=\"" + MemberErrorID.INVALID_MEMBER_ID.id()));
    body = get("~/invitation/decline?mfgid=999999", "alice");
    assertTrue(body, body.contains("<error http-status=\"403\""));
    // A member asking for its membership of a group it is not in
    body = get("mb-team/membership", "carol");
    assertTrue(body, body.contains(Integer.toString(MemberErrorID.MEMBER_NOT_IN_GROUP.id())));
    // Nobody is invited into a personal group, and no member is made for it
    body = get("member-mb/member/invite?email=mb-orphan@example.org", "manager");
    assertTrue(body, body.contains(Integer.toString(MemberErrorID.NOT_IN_PERSONAL_GROUP.id())));
    Database db = Database.open();
    try {
      assertNull(DatabaseQuery.getMemberByEmail(db, "mb-orphan@example.org"));
    } finally {
      db.close();
    }
    // No permission: only administrators create members, only managers invite
    body = get("mb-team/member/create?email=x@example.org", "manager");
    assertTrue(body, body.contains("Forbidden"));
    body = get("mb-team/member/invite?email=y@example.org", "alice");
    assertTrue(body, body.contains("Forbidden"));
  }

  private static Group group(Database db, String name) throws Exception {
    Group g = Group.create(db);
    g.setName(name);
    g.setFlags("");
    return g.insert(db);
  }

  private static void member(Database db, Transaction tr, String name, Group group, Role role, Group... more)
      throws Exception {
    Member m = Member.create(db);
    m.setUsername(name);
    m.setFirstName(name);
    m.setSurname("Tester");
    m.setEmail(name + "@example.org");
    m.setPassword(SecurityUtils.encodeAndSaltPassword("secret"));
    m = m.insert(db);
    member(db, tr, m, group, role);
    for (Group g : more) member(db, tr, m, g, role);
  }

  private static void member(Database db, Transaction tr, Member m, Group group, Role role) throws Exception {
    if (group != null) {
      MemberForGroup mfg = MemberForGroupRule.register(db, tr, m, group, "None", true, null, true);
      mfg.setEditorFlags(role.updateFlags(mfg.getEditorFlags()));
      mfg.setEditor(role.isEditor());
      if (role.isModerator()) Members.setAsModerator(mfg, db);
    }
  }

  /** @return the ID of the membership of a member in a group, "" if none. */
  private static String membershipId(String username, String group) throws Exception {
    Database db = Database.open();
    try {
      Member m = DatabaseQuery.getMemberByUsername(db, username);
      Group g = DatabaseQuery.getGroupByName(db, group);
      MemberForGroup mfg = DatabaseQuery.getMemberForGroupByGroupIdMemberId(db, g.getId(), m.getId());
      return mfg == null ? "" : mfg.getId().toString();
    } finally {
      db.close();
    }
  }

  private static String mailTo(String address) {
    StringBuilder s = new StringBuilder();
    for (String[] mail : mailbox.mails) if (mail[1].equals(address)) s.append(mail[2]);
    assertTrue("No mail to " + address, s.length() > 0);
    return s.toString();
  }

  private static String login(String username) throws Exception {
    Database db = Database.open();
    try {
      return TestServer.login(DatabaseQuery.getMemberByUsername(db, username).getId());
    } finally {
      db.close();
    }
  }


  /** @return the XML of the content of a block, asked for by a member. */
  private static String get(String path, String username) throws Exception {
    URL url = new URL("http://localhost:" + TestServer.start() + B + path + (path.contains("?") ? "&" : "?") + "ps-transform=false");
    HttpURLConnection con = (HttpURLConnection) url.openConnection();
    con.setInstanceFollowRedirects(false);
    con.setRequestProperty("Cookie", "JSESSIONID=" + login(username));
    int status = con.getResponseCode();
    InputStream in = status >= 400 ? con.getErrorStream() : con.getInputStream();
    if (in == null) return "status " + status;
    try (InputStream i = in) {
      String body = new String(i.readAllBytes(), StandardCharsets.UTF_8);
      return body.substring(Math.max(0, body.indexOf("<content ")));
    }
  }

}
