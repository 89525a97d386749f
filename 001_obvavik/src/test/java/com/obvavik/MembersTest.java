/*
 * Prepares the administrator mb-boss, the members mb-joe and mb-ann2, the group mb-team and the
 * host localhost in a temporary database, and points the web app's mail settings at a local
 * TestMailbox. The tests then call servlets through TestServer in sessions made by
 * TestServer.login, with no password sent. They check three things: the response status and body,
 * the database as read through fresh connections by the member, group and membership helpers, and
 * the mails captured in mailbox.mails. All tests share what setUp made, so a change made by one
 * test, such as mb-joe leaving mb-team, stays visible to the tests run after it, and nothing here
 * sets that order.
 */
package com.obvavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.obvavik.base.GroupProperties;
import com.obvavik.base.rule.MemberForGroupRule;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.TestDatabase;
import com.obvavik.mail.TestMailbox;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;

/**
 * The member servlets over HTTP: registration of a member by an administrator (and its errors),
 * projects and groups, joining and leaving a group, subscriptions, administrators' pages refused to
 * others and their removal, and the password reset through the emailed key. Some servlets commit after they answer: the checks of the database
 * wait a little for it.
 */
public class MembersTest {

  /**
   * Servlet class names are appended to this prefix, e.g. S + "Login" gives
   * "/ps/servlet/com.obvavik.Login".
   */
  private static final String S = "/ps/servlet/com.obvavik.";

  /** The local SMTP receiver the web app mails to. */
  private static TestMailbox mailbox;

  /**
   * Holds what addSettings returns, which tearDown hands back to restoreSettings once the tests
   * are done.
   */
  private static byte[] globalBefore;

  /** Member IDs by username. */
  private static final Map<String, Long> MEMBERS = new HashMap<>();

  /**
   * The ID of mb-team, set in setUp; membership(username) and several tests look members up in
   * this group.
   */
  private static Long groupId;

  /**
   * Shared form fields for NewProject and NewGroup. Tests change them by string replacement:
   * dropping defaultFolder for a group, swapping localhost for an alias, or changing /mb/ so that
   * each project gets its own folder.
   */
  private static final String PROJECT = "description=Project&owner=mb&control=admin&defaultHost=localhost&defaultScheme=http&defaultPort=8080&defaultFolder=/ps/mb/";

  @BeforeClass
  public static void setUp() throws Exception {
    TestDatabase.useTemporary();
    mailbox = new TestMailbox();
    // The sender address is added in the same call, after the mailbox's own settings.
    globalBefore = TestWebapp.addSettings(mailbox.settings() + "emailSender=ps@example.org");
    Database db = Database.open();
    try {
      Transaction tr = new Transaction(db);
      tr.begin();
      // The admin group must already exist, because boss is registered into it below.
      Group admins = DatabaseQuery.getGroupByName(db, "admin");
      // The host is inserted only when none with that name is stored yet.
      if (DatabaseQuery.getHostByName(db, "localhost") == null) {
        Host host = Host.create(db);
        host.setName("localhost");
        host.insert(db);
      }
      Group grp = Group.create(db);
      grp.setName("mb-team");
      // The ID is read from the object insert returns, not from the one that was built.
      grp = grp.insert(db);
      groupId = grp.getId();
      for (String name : new String[] { "boss", "joe", "ann2" }) {
        Member m = Member.create(db);
        m.setUsername("mb-" + name);
        m.setFirstName(name);
        m.setSurname("Tester");
        m.setEmail(name + "@example.org");
        m.setPassword(SecurityUtils.encodeAndSaltPassword("Secret-" + name + "-1"));
        m = m.insert(db);
        // Only boss joins the admin group, which lets his sessions open the administrators' pages.
        if ("boss".equals(name)) MemberForGroupRule.register(db, tr, m, admins, "None", false, null, true);
        // The "2" is removed from the key only: "ann2" is stored under "ann", so login("ann") logs
        // in mb-ann2. The username differs from mb-ann, which
        // administratorRegistersMembersAndProjects registers itself.
        MEMBERS.put(name.replace("2", ""), m.getId());
      }
      tr.commit();
    } finally {
      db.close();
    }
  }

  @AfterClass
  public static void tearDown() throws Exception {
    // The settings are restored first, and the mailbox is stopped afterwards.
    TestWebapp.restoreSettings(globalBefore);
    mailbox.stop();
  }

  @Test
  public void administratorRegistersMembersAndProjects() throws Exception {
    String boss = login("boss");
    // The form carries no passwords, so each request below appends its own pair.
    String form = "firstName=Ann&surname=New&email=ann@example.org&newUsername=mb-ann&confirm=Yes";
    // Mismatched confirmations
    TestServer.Response res = TestServer.request("POST", S + "NewMemberFormDo", form + "&newPassword=Pass-word-1&newPasswordConfirm=Pass-word-2", boss);
    assertEquals(400, res.status);
    assertTrue(res.body, res.body.contains("Password confirmation is incorrect"));
    res = TestServer.request("POST", S + "NewMemberFormDo", form + "&emailConfirm=other@example.org&newPassword=Pass-word-1&newPasswordConfirm=Pass-word-1", boss);
    assertEquals(400, res.status);
    assertTrue(res.body, res.body.contains("Email address confirmation is incorrect"));
    // Registered, and mailed its details
    res = TestServer.request("POST", S + "NewMemberFormDo", form + "&newPassword=Pass-word-1&newPasswordConfirm=Pass-word-1", boss);
    assertEquals(res.body, 200, res.status);
    assertNotNull(member("mb-ann"));
    assertTrue(mailTo("ann@example.org").contains("mb-ann"));
    // Duplicate username
    res = TestServer.request("POST", S + "NewMemberFormDo", form.replace("ann@", "ann3@") + "&newPassword=Pass-word-1&newPasswordConfirm=Pass-word-1", boss);
    assertEquals(400, res.status);
    assertTrue(res.body, res.body.contains("Username already in use"));
    // A project
    res = TestServer.request("POST", S + "NewProject", "name=mb-proj&addMember=no&" + PROJECT, boss);
    assertEquals(res.body, 200, res.status);
    assertNotNull(res.body, group("mb-proj"));
    // A group in it, in the folder made from the names, with a property of its own
    res = TestServer.request("POST", S + "NewGroup", "folderGroup=mb-proj&name=docs&indexed=false&addMember=no&"
        + "prop-supportStandardFormat=true&" + PROJECT.replace("&defaultFolder=/ps/mb/", ""), boss);
    assertEquals(res.body, 200, res.status);
    // Polls up to 20 times at 100 ms, about two seconds, until the group can be read; the other
    // polling loops follow the same pattern.
    for (int i = 0; i < 20 && group("mb-proj-docs") == null; i++) Thread.sleep(100);
    assertNotNull(res.body, group("mb-proj-docs"));
    res = TestServer.request("GET", S + "NewGroup?folderGroup=mb-proj-docs", null, boss);
    assertTrue(res.body, res.body.contains("path: /ps/mb/proj/docs/*;"));
    assertEquals("true", GroupProperties.getOverwritten(null, group("mb-proj-docs")).getProperty("supportStandardFormat"));
    // Administrators only
    assertEquals(403, TestServer.request("POST", S + "NewProject", "name=mb-proj2&" + PROJECT, login("joe")).status);
    assertEquals(403, TestServer.request("GET", S + "EditAdmin", null, login("joe")).status);
    res = TestServer.request("GET", S + "EditAdmin", null, boss);
    assertEquals(res.body, 200, res.status);
    assertTrue(res.body, res.body.contains("mb-boss"));
  }

  @Test
  public void memberJoinsAndLeavesAGroup() throws Exception {
    String boss = login("boss");
    TestServer.Response res = TestServer.request("GET", S + "RegisterMember?groupName=mb-team&mem_username=mb-joe&firstName=joe&surname=Tester&email=joe@example.org&login=No", null, boss);
    assertEquals(res.body, 200, res.status);
    assertTrue(res.body, res.body.contains("has been registered to group mb-team"));
    for (int i = 0; i < 20 && membership("mb-joe") == null; i++) Thread.sleep(100);
    assertNotNull(membership("mb-joe"));
    // Removal takes the numeric IDs of the group and the member, not their names.
    res = TestServer.request("GET", S + "RemoveMember?grp=" + groupId + "&mem=" + MEMBERS.get("joe"), null, boss);
    assertEquals(res.body, 200, res.status);
    // The membership can still be read after removal; it is the deleted mark that is waited for
    // here.
    for (int i = 0; i < 20 && !MemberForGroupRule.isDeletedMember(membership("mb-joe")); i++) Thread.sleep(100);
    assertTrue(MemberForGroupRule.isDeletedMember(membership("mb-joe")));
    // A new member is mailed its password once, with a group or without
    TestServer.request("GET", S + "RegisterMember?firstName=Kim&surname=New&email=mb-kim@example.org&login=No", null, boss);
    TestServer.request("GET", S + "RegisterMember?groupName=mb-team&firstName=Lee&surname=New&email=mb-lee@example.org&login=No", null, boss);
    for (String address : new String[] { "mb-kim@example.org", "mb-lee@example.org" }) {
      int sent = 0;
      // A mail is an array whose element 1 is the recipient and element 2 the content; exactly one
      // mail with "Password:" must reach each address, so a second such mail fails the test.
      for (String[] mail : mailbox.mails) if (mail[1].equals(address) && mail[2].contains("Password:")) sent++;
      assertEquals(address, 1, sent);
    }
  }

  @Test
  public void passwordIsResetThroughTheEmailedKey() throws Exception {
    // The reset is requested without a session, as a member who cannot log in would request it.
    TestServer.Response res = TestServer.request("POST", S + "ResetPassword", "username=mb-joe", null);
    assertEquals(res.body, 200, res.status);
    // Removing "=\r\n" undoes the quoted-printable soft line breaks, so a key that spans lines is
    // matched whole.
    Matcher m = Pattern.compile("key=([^&\\s]+)").matcher(mailTo("joe@example.org").replace("=\r\n", ""));
    assertTrue(m.find());
    // "=3D" is the quoted-printable form of "=", undone before the URL decoding.
    String key = URLDecoder.decode(m.group(1).replace("=3D", "="), "UTF-8");
    // A wrong key is refused and the password stays
    res = TestServer.request("POST", S + "ResetPassword", "username=mb-joe&key=wrong" + key, null);
    // "ncorrect" matches the message whether it begins with "I" or "i".
    assertTrue(res.body, res.body.contains("ncorrect"));
    // Clearing the mails means the mailTo call below can only find the mail sent by the successful
    // reset.
    mailbox.mails.clear();
    // The decoded key is encoded again to fit in the query string.
    res = TestServer.request("GET", S + "ResetPassword?username=mb-joe&key=" + URLEncoder.encode(key, "UTF-8"), null, null);
    assertEquals(res.body, 200, res.status);
    assertTrue(res.body, res.body.contains("Password Reset Successful"));
    assertTrue(mailTo("joe@example.org").contains("Password:"));
  }


  @Test
  public void hostsAndAliases() throws Exception {
    String boss = login("boss");
    assertEquals(403, TestServer.request("POST", S + "EditHostAliases", "create=yes&newHost=mb-x.example.org", login("joe")).status);
    TestServer.Response res = TestServer.request("POST", S + "EditHostAliases", "create=yes&newHost=mb-host.example.org", boss);
    assertEquals(res.body, 200, res.status);
    assertTrue(res.body, res.body.contains("mb-host.example.org"));
    res = TestServer.request("POST", S + "EditHostAliases", "host=mb-host.example.org&nameNew=mb-alias.example.org&restartMailServer=false", boss);
    assertEquals(res.body, 200, res.status);
    assertTrue(res.body, res.body.contains("mb-alias.example.org"));
    // A name in use
    res = TestServer.request("POST", S + "EditHostAliases", "create=yes&newHost=mb-alias.example.org", boss);
    assertTrue(res.body, res.body.contains("Name already in use"));
    // A project on the alias is on its host: no host is named after the alias
    res = TestServer.request("POST", S + "NewProject", "name=mb-aliased&addMember=no&"
        + PROJECT.replace("localhost", "mb-alias.example.org").replace("/mb/", "/mb-aliased/"), boss);
    assertEquals(res.body, 200, res.status);
    res = TestServer.request("GET", S + "NewGroup?folderGroup=mb-aliased", null, boss);
    assertTrue(res.body, res.body.contains("name: mb-host.example.org;"));
    res = TestServer.request("GET", S + "EditHostAliases", null, boss);
    assertTrue(res.body, res.body.contains("<h2>mb-host.example.org</h2>") && !res.body.contains("<h2>mb-alias.example.org</h2>"));
  }

  @Test
  public void memberChangesDetailsAndConfirmsTheNewEmail() throws Exception {
    String ann = login("ann");
    String form = "firstName=Ann&surname=Other&email=ann.new@example.org";
    TestServer.Response res = TestServer.request("POST", S + "ChangeDetailsForm", form + "&emailConfirm=ann.typo@example.org", ann);
    assertTrue(res.body, res.body.contains("Email address confirmation is incorrect"));
    res = TestServer.request("POST", S + "ChangeDetailsForm", form + "&emailConfirm=ann.new@example.org", ann);
    assertEquals(res.body, 200, res.status);
    assertEquals("Other", member("mb-ann2").getSurname());
    assertEquals("ann2@example.org", member("mb-ann2").getEmail());
    // The key is matched as hexadecimal digits only.
    Matcher m = Pattern.compile("key=([0-9a-f]+)").matcher(mailTo("ann.new@example.org").replace("=\r\n", ""));
    assertTrue(m.find());
    String confirm = S + "ChangeDetailsForm?email=ann.new@example.org&key=";
    // Only the first digit is changed, to 1 if it was 0 and to 0 otherwise (e.g. "a3f" becomes
    // "03f"), so the wrong key keeps its length and the address must not change.
    TestServer.request("GET", confirm + (m.group(1).startsWith("0") ? "1" : "0") + m.group(1).substring(1), null, ann);
    assertEquals("ann2@example.org", member("mb-ann2").getEmail());
    // Another member opening the link changes no address
    TestServer.request("GET", confirm + m.group(1), null, login("boss"));
    assertEquals("boss@example.org", member("mb-boss").getEmail());
    res = TestServer.request("GET", confirm + m.group(1), null, ann);
    assertEquals(res.body, 200, res.status);
    assertEquals("ann.new@example.org", member("mb-ann2").getEmail());
  }


  @Test
  public void groupIsEditedByItsEditorsOnly() throws Exception {
    // The url field is sent empty.
    String form = "id=" + groupId + "&name=mb-team&description=The+team&url=";
    assertEquals(403, TestServer.request("POST", S + "EditGroups", form, login("joe")).status);
    TestServer.Response res = TestServer.request("POST", S + "EditGroups", form, login("boss"));
    assertEquals(res.body, 200, res.status);
    // Polls until the description is no longer null, which happens once the edit has been stored.
    for (int i = 0; i < 20 && group("mb-team").getDescription() == null; i++) Thread.sleep(100);
    assertEquals("The team", group("mb-team").getDescription());
    res = TestServer.request("GET", S + "EditGroups?grp=" + groupId, null, login("boss"));
    assertTrue(res.body, res.body.contains("value=\"The team\""));
  }


  @Test
  public void membersAndSubscriptionsPages() throws Exception {
    String boss = login("boss");
    Long joe = MEMBERS.get("joe");
    assertEquals(403, TestServer.request("GET", S + "EditSubscriptions?grp=" + groupId, null, login("joe")).status);
    TestServer.Response res = TestServer.request("GET", S + "EditSubscriptions?grp=" + groupId, null, boss);
    assertEquals(res.body, 200, res.status);
    res = TestServer.request("GET", S + "review.MemberList?grpId=" + groupId, null, boss);
    assertEquals(res.body, 200, res.status);
    res = TestServer.request("GET", S + "EditMemberSubscriptions?memberid=" + joe, null, boss);
    assertEquals(res.body, 200, res.status);
    assertTrue(res.body, res.body.contains("Groups of mb-joe"));
    res = TestServer.request("GET", S + "EditMemberDetails?memberid=" + joe, null, boss);
    assertEquals(res.body, 200, res.status);
    assertTrue(res.body, res.body.contains("mb-joe"));
    // joe is refused even though the record is his own.
    assertEquals(403, TestServer.request("GET", S + "EditMemberOptions?memid=" + joe + "&action=save&onVacation=true", null, login("joe")).status);
    res = TestServer.request("GET", S + "EditMemberOptions?memid=" + joe + "&action=save&onVacation=true", null, boss);
    assertEquals(res.body, 200, res.status);
    for (int i = 0; i < 20 && member("mb-joe").getSubmitPref() == null; i++) Thread.sleep(100);
    // Saving with onVacation=true must put the letter 'v' into the member's submit preference.
    assertTrue(member("mb-joe").getSubmitPref().indexOf('v') != -1);
  }


  @Test
  public void membersAreSubscribedWithTheirDetails() throws Exception {
    String boss = login("boss");
    // The folder is changed to /ps/mb-subs/ so that this project does not share the folder of
    // mb-proj.
    TestServer.Response res = TestServer.request("POST", S + "NewProject", "name=mb-subs&addMember=no&" + PROJECT.replace("/mb/", "/mb-subs/"), boss);
    assertEquals(res.body, 200, res.status);
    Long subs = group("mb-subs").getId();
    // The details form posts to the servlet that subscribes
    res = TestServer.request("GET", S + "MemberGroupDetailsForm?mem=" + MEMBERS.get("joe") + "&groupid=" + subs, null, boss);
    // The form of the details page is posted with field1=Blue plus its own hidden and text fields;
    // the GET response is not checked itself.
    res = submit(res.body, "field1=Blue", boss);
    assertEquals(res.body, 200, res.status);
    assertTrue(res.body, res.body.contains("Groups of mb-joe"));
    // A member given by username
    res = TestServer.request("POST", S + "EditMemberSubscriptions", "username=mb-ann2&action=sub&details=yes&grp=" + subs, boss);
    assertEquals(res.body, 200, res.status);
    for (String name : new String[] { "mb-joe", "mb-ann2" }) {
      // Each member is polled separately, in the group mb-subs rather than mb-team.
      for (int i = 0; i < 20 && membership(name, subs) == null; i++) Thread.sleep(100);
      assertTrue(name, !MemberForGroupRule.isDeletedMember(membership(name, subs)));
    }
  }

  @Test
  public void administratorChangesTheNameOfAMember() throws Exception {
    String boss = login("boss");
    TestServer.Response res = TestServer.request("GET", S + "ChangeDetailsForm?memberid=" + createMember("mb-team", "mb-gus", boss), null, boss);
    // surname=Renamed comes before the form's own fields, so it is the value the servlet reads
    // first.
    res = submit(res.body, "surname=Renamed&emailConfirm=mb-gus@example.org", boss);
    assertEquals(res.body, 200, res.status);
    assertEquals("Renamed", member("mb-gus").getSurname());
    // The password set by createMember still logs in after the change, which the redirect shows.
    assertEquals(302, TestServer.request("POST", S + "Login", "username=mb-gus&password=Strong-Pass-word-1!", null).status);
    // a member ID that matches no member gives the form's error page
    res = TestServer.request("POST", S + "ChangeDetailsForm", "memberid=999999&firstName=Gus&surname=Renamed"
        + "&email=mb-gus@example.org&emailConfirm=mb-gus@example.org", boss);
    assertTrue(res.body, res.status == 200 && res.body.contains("Member not found."));
  }

  @Test
  public void administratorsAreRemoved() throws Exception {
    String boss = login("boss");
    createMember("admin", "mb-eve", boss);
    Long fay = createMember("admin", "mb-fay", boss);
    // The service answers 200 for this page while mb-fay is a member of admin, and 403 once she is
    // not.
    String details = "/ps/service/groups/admin/members/mb-fay/details";
    assertEquals(200, TestServer.request("GET", details, null, boss).status);
    // One through the administrators' form
    TestServer.Response res = TestServer.request("GET", S + "EditAdmin", null, boss);
    // The delete checkbox carries a number in its name, so that name is read from the page instead
    // of being built.
    Matcher eve = Pattern.compile("name=\"(delete\\d+)\" value=\"yes\"> delete mb-eve").matcher(res.body);
    assertTrue(res.body, eve.find());
    res = submit(res.body, eve.group(1) + "=yes", boss);
    assertEquals(res.body, 200, res.status);
    assertTrue(res.body, !res.body.contains("mb-eve") && res.body.contains("mb-fay"));
    // The other removed from the group: the membership the publisher asks for is refused
    res = TestServer.request("GET", S + "RemoveMember?grp=" + group("admin").getId() + "&mem=" + fay, null, boss);
    assertEquals(res.body, 200, res.status);
    // Polls until the details page stops answering 200, then requires 403 in particular.
    for (int i = 0; i < 20 && TestServer.request("GET", details, null, boss).status == 200; i++) Thread.sleep(100);
    assertEquals(403, TestServer.request("GET", details, null, boss).status);
  }

  @Test
  public void selfRegistrationNeedsTheSettingAndAnEmail() throws Exception {
    String form = "firstName=Sam&surname=Self&email=&newUsername=mb-sam&newPassword=Pass-word-1&newPasswordConfirm=Pass-word-1";
    // Not allowed by the settings: administrators only
    assertEquals(401, TestServer.request("POST", S + "NewMemberFormDo", form, null).status);
    // The previous settings are restored in finally, so no later test sees self-registration, even
    // when an assertion fails.
    byte[] before = TestWebapp.addSettings("publicEnable=self-register");
    try {
      TestServer.Response res = TestServer.request("POST", S + "NewMemberFormDo", form, null);
      assertEquals(400, res.status);
      assertTrue(res.body, res.body.contains("Email must be specified"));
      // The form holds "email=" only once, so only the empty address is filled in.
      res = TestServer.request("POST", S + "NewMemberFormDo", form.replace("email=", "email=sam@example.org"), null);
      assertEquals(res.body, 200, res.status);
      assertNotNull(member("mb-sam"));
    } finally {
      TestWebapp.restoreSettings(before);
    }
  }

  /** @return the last mail to an address. */
  private static String mailTo(String address) {
    // Searching from the end returns the latest mail; when none matches, the error reports how
    // many mails were received.
    for (int i = mailbox.mails.size() - 1; i >= 0; i--) {
      if (mailbox.mails.get(i)[1].equals(address)) return mailbox.mails.get(i)[2];
    }
    throw new AssertionError("No mail to " + address + " in " + mailbox.mails.size());
  }

  private static Member member(String username) throws Exception {
    // Each helper opens its own connection and closes it in finally; the polling loops depend on a
    // null result while a member is not yet stored.
    Database db = Database.open();
    try {
      return DatabaseQuery.getMemberByUsername(db, username);
    } finally {
      db.close();
    }
  }

  private static Group group(String name) throws Exception {
    Database db = Database.open();
    try {
      return DatabaseQuery.getGroupByName(db, name);
    } finally {
      db.close();
    }
  }

  private static MemberForGroup membership(String username) throws Exception {
    // Defaults to the group mb-team.
    return membership(username, groupId);
  }

  private static MemberForGroup membership(String username, Long group) throws Exception {
    Database db = Database.open();
    try {
      // The member must exist, because its ID is read at once from the lookup.
      return DatabaseQuery.getMemberForGroupByGroupIdMemberId(db, group, DatabaseQuery.getMemberByUsername(db, username).getId());
    } finally {
      db.close();
    }
  }

  /** @return the ID of a member an administrator creates in a group, with the password "Strong-Pass-word-1!". */
  private static Long createMember(String group, String username, String session) throws Exception {
    // The member is made through the block URL with ps-transform=false, so the raw XML is
    // returned; auto-activate=true and welcome-email=false make it active with no welcome mail.
    TestServer.Response res = TestServer.request("GET", "/ps/block/" + group + "/member/create?ps-transform=false&firstname=New&surname=Member&email="
        + username + "@example.org&member-username=" + username + "&member-password=Strong-Pass-word-1!&welcome-email=false&auto-activate=true&invitation=false", null, session);
    assertTrue(res.body, res.body.contains("<membership-creation"));
    for (int i = 0; i < 20 && member(username) == null; i++) Thread.sleep(100);
    return member(username).getId();
  }

  /** Posts the form of a page: the fields given, then its hidden and text fields. */
  private static TestServer.Response submit(String page, String fields, String session) throws Exception {
    // Takes the first action that points under /ps/servlet/ on the page.
    Matcher action = Pattern.compile("action=\"(/ps/servlet/[^\"]+)\"").matcher(page);
    assertTrue(page, action.find());
    // The given fields come first; a field the page repeats then appears twice, and the servlet's
    // getParameter returns the first value, which is the one given here.
    StringBuilder form = new StringBuilder(fields);
    // The attributes must appear in the order type, name, value, so any input written otherwise,
    // as well as checkboxes and selects, is left out; only values are URL-encoded.
    Matcher input = Pattern.compile("<input type=\"(?:hidden|text)\" name=\"([^\"]+)\" value=\"([^\"]*)\"").matcher(page);
    while (input.find()) form.append('&').append(input.group(1)).append('=').append(URLEncoder.encode(input.group(2), "UTF-8"));
    return TestServer.request("POST", action.group(1), form.toString(), session);
  }

  /** @return the ID of a new session of the member logged in. */
  private static String login(String name) throws Exception {
    // Creates the session on the server for the stored member ID; no password is checked.
    return TestServer.login(MEMBERS.get(name));
  }

}
