/*
 * Exercises GroupRule and MemberForGroupRule on a temporary database, using proxies for the
 * request and the response. createGroup takes form parameters and inserts the group with its
 * default folder. On refusal it returns false and sends an error status through the response.
 * Registration state, role and notification are read back after each commit. All tests share one
 * database for the class, so each one uses its own group and member names.
 */
package com.obvavik.base.rule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.obvavik.base.permission.EditGroupCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.TestDatabase;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.MemberForGroupStatus;

/**
 * Creating a group with its default folder, and registering a member in it with a role and a
 * status, then deregistering.
 */
public class MembershipRulesTest {

  @BeforeClass
  public static void setUp() throws Exception {
    // Sets only the database location; each test adds its own rows.
    TestDatabase.useTemporary();
  }

  @AfterClass
  public static void tearDown() {
    Database.closeAll();
  }

  @Test
  public void createGroupWithDefaultFolder() throws Exception {
    int[] status = new int[1];
    // The request answers only getServerName, and the test expects that name to become the
    // folder's host.
    HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> m.getName().equals("getServerName") ? "localhost" : null);
    // Records the status of the last sendError; every other method returns null.
    HttpServletResponse res = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] { HttpServletResponse.class }, (p, m, a) -> {
          if (m.getName().equals("sendError")) status[0] = (Integer) a[0];
          return null;
        });
    Map<String, String> params = new HashMap<>();
    params.put("name", "acme-guides");
    params.put("defaultScheme", "http");
    params.put("defaultPort", "8080");
    params.put("defaultFolder", "/ps/acme/guides/*");
    params.put("public", "yes");
    params.put("register", "moderated");
    Database db = Database.open();
    try {
      Transaction tr = new Transaction(db);
      tr.begin();
      // createGroup receives this one-element array, but the test reads the group back by name.
      Group[] out = new Group[1];
      assertTrue(GroupRule.createGroup(db, tr, req, res, params, out));
      tr.commit();
      Group g = DatabaseQuery.getGroupByName(db, "acme-guides");
      // With public "yes" and register "moderated", the test expects the stored flags to be "pr".
      assertEquals("pr", g.getFlags());
      assertEquals("acme-guides", g.getControlGroupName());
      GroupURI folder = GroupRule.getFolderGroupURI(g);
      assertEquals("/ps/acme/guides/*", folder.getPath());
      assertEquals("localhost", folder.getHost().getName());
      // The URI string joins scheme, server name, port and folder path.
      assertEquals("http://localhost:8080/ps/acme/guides/*", GroupURIRule.getURIString(folder));
      assertTrue(GroupURIRule.belongsToGroup(folder, "acme-guides"));
      // The new folder is used by this group alone.
      assertFalse(GroupURIRule.isShared(db, folder));
      // Same name again, then an invalid name: refused with the error sent
      tr.begin();
      // Creating the same name again is refused with 409, and a name that starts with a digit is
      // refused with 400. Both happen in a transaction that is then aborted.
      assertFalse(GroupRule.createGroup(db, tr, req, res, params, out));
      assertEquals(409, status[0]);
      params.put("name", "9lives");
      assertFalse(GroupRule.createGroup(db, tr, req, res, params, out));
      assertEquals(400, status[0]);
      tr.abort();
    } finally {
      db.close();
    }
  }

  @Test
  public void registerAndDeregister() throws Exception {
    Database db = Database.open();
    try {
      Transaction tr = new Transaction(db);
      tr.begin();
      Group moderated = Group.create(db);
      moderated.setName("acme-board");
      moderated.setFlags("rti");
      moderated = moderated.insert(db);
      Member mem = Member.create(db);
      mem.setUsername("jdoe");
      mem = mem.insert(db);
      // Moderated registration: waits for the moderator, with the group's default role and notification
      MemberForGroup mfg = MemberForGroupRule.register(db, tr, mem, moderated, null, true, null, false);
      tr.commit();
      // A moderated registration that still waits for approval is expected to report status
      // deleted, so isDeletedMember is true for it.
      assertTrue(MemberForGroupRule.isDeletedMember(mfg));
      assertEquals(MemberForGroupStatus.deleted, MemberForGroupRule.getStatus(mfg));
      // Two Role types are in play: getRole returns com.obvavik.db.model.Role, while the
      // unqualified Role used below, for updateFlags and Membership.getRole, comes from this
      // package.
      assertEquals(com.obvavik.db.model.Role.CONTRIBUTOR, MemberForGroupRule.getRole(mfg));
      assertEquals("Daily", mfg.getNotification());
      // Forced by a manager, with an approver's flags: registered
      tr.begin();
      // Approver flags are written on the existing membership before register runs again, and the
      // test expects them to be kept: the role becomes APPROVER.
      mfg.setEditorFlags(Role.APPROVER.updateFlags(mfg.getEditorFlags()));
      // The notification "None" replaces the default "Daily", and the last argument true forces
      // the registration past moderation.
      mfg = MemberForGroupRule.register(db, tr, mem, moderated, "None", false, null, true);
      tr.commit();
      assertEquals(MemberForGroupStatus.normal, MemberForGroupRule.getStatus(mfg));
      assertEquals(com.obvavik.db.model.Role.APPROVER, MemberForGroupRule.getRole(mfg));
      assertEquals("None", mfg.getNotification());
      // The Membership view reports the package's Role and gives the status as the string
      // "normal".
      Membership m = MemberForGroupRule.getMembership(moderated, mem, false, db);
      assertNotNull(m);
      assertEquals(Role.APPROVER, m.getRole());
      assertEquals("normal", m.getStatus());
      // Deregister
      tr.begin();
      MemberForGroupRule.deleteMemberForGroup(db, mfg);
      tr.commit();
      // After the delete is committed, a lookup by group id and member id returns null.
      assertNull(DatabaseQuery.getMemberForGroupByGroupIdMemberId(db, moderated.getId(), mem.getId()));
    } finally {
      db.close();
    }
  }

  @Test
  public void personalGroup() throws Exception {
    Database db = Database.open();
    try {
      Transaction tr = new Transaction(db);
      tr.begin();
      Member mem = Member.create(db);
      mem.setUsername("solo");
      mem = mem.insert(db);
      // A new member has no personal group until one is created.
      assertNull(GroupRule.getMemberPersonalGroup(db, mem));
      // The personal project is made from the member project, and the personal group from that
      // project, all in one transaction.
      GroupRule.createMemberPersonalGroup(db, mem, GroupRule.createMemberPersonalProject(db, mem, GroupRule.getMemberProject(db)));
      tr.commit();
      Group personal = GroupRule.getMemberPersonalGroup(db, mem);
      // The name is built from the member's id; for example, id 7 gives "m7-personal".
      assertEquals("m" + mem.getId() + "-personal", personal.getName());
      // The owner is expected to be allowed to edit its personal group.
      assertTrue(PermissionManager.check(mem.getId(), null, db,
          new Permissions(), new EditGroupCheck(personal)));
    } finally {
      db.close();
    }
  }

}
