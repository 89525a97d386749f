/*
 * Checks, against a temporary database, which of five users each permission check grants. setUp
 * builds four groups, four members and one comment link owned by the reviewer, and keeps only
 * their ids in static fields. Each test then reloads the objects by id on its own connection
 * through a CheckMaker, so every check is built on the connection it runs with. grants runs one
 * check for admin, manager, reviewer, outsider and anonymous, in that order, and spells the
 * answers as a five-letter string of Y and n that the tests compare whole.
 */
package com.obvavik.base.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Collections;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.obvavik.base.web.UserDetails;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.TestDatabase;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.XLink;

/**
 * Who each family of checks grants and refuses: an administrator, a manager of the group, a plain
 * member (reviewer), a member of another group, and an anonymous user.
 */
public class PermissionManagerTest {

  /**
   * Ids of the members made in setUp, in the same order as the first four letters that grants
   * returns.
   */
  private static Long admin, manager, reviewer, outsider;

  /**
   * docs is the group stored with flags "" and open the one with flags "p"; the tests expect
   * anyone, anonymous included, to view open but not docs.
   */
  private static Long docs, open;

  /**
   * The archive and moderate checks use this comment link, whose owner is the reviewer.
   */
  private static Long reviewerComment;

  @BeforeClass
  public static void setUp() throws Exception {
    // Must run before Database.open so that the connection goes to the new empty database.
    TestDatabase.useTemporary();
    Database db = Database.open();
    try {
      // All rows are inserted in one transaction and committed together before the connection
      // closes.
      Transaction tr = new Transaction(db);
      tr.begin();
      // The tests expect root, whose only group is the one named "admin", to be granted every
      // check except ForbiddenCheck.
      Group adminGroup = group(db, "admin", "");
      Group acme = group(db, "acme-docs", "");
      Group pub = group(db, "acme-open", "p");
      Group other = group(db, "other", "");
      admin = member(db, "root", adminGroup, "", false);
      // Manager and reviewer share the group acme-docs; only the manager is an editor with flags
      // "e". The outsider is an editor too, but of another group, so role and group are tested
      // apart.
      manager = member(db, "boss", acme, "e", true);
      reviewer = member(db, "rev", acme, "", false);
      outsider = member(db, "out", other, "", true);
      docs = acme.getId();
      open = pub.getId();
      // The link is given only a content role and an owner; the test expects that owner to be
      // allowed to archive it.
      XLink xl = XLink.create(db);
      xl.setContentRole("Comment");
      xl.setMember(DatabaseQuery.getMemberById(db, reviewer));
      reviewerComment = xl.insert(db).getId();
      tr.commit();
    } finally {
      // Closing in finally releases the connection even when an insert fails; rows committed
      // before that remain for the tests.
      db.close();
    }
  }

  @AfterClass
  public static void tearDown() {
    Database.closeAll();
  }

  /**
   * Inserts a group with the given name and flags string and returns the stored copy, whose id the
   * caller reads.
   */
  private static Group group(Database db, String name, String flags) throws Exception {
    Group g = Group.create(db);
    g.setName(name);
    g.setFlags(flags);
    return g.insert(db);
  }

  /**
   * Inserts a member, then a listed membership of g with the given editor flags and editor state,
   * and returns the member's id. The member is stored first so that the membership points to a
   * stored row.
   */
  private static Long member(Database db, String username, Group g, String flags, boolean editor) throws Exception {
    Member m = Member.create(db);
    m.setUsername(username);
    m = m.insert(db);
    MemberForGroup mfg = MemberForGroup.create(db);
    mfg.setMember(m);
    mfg.setEditorFlags(flags);
    mfg.setEditor(editor);
    mfg.setListed(Boolean.TRUE);
    // The membership is attached to g before its own insert, so the stored row carries both member
    // and group.
    g.addMembersForGroup(mfg);
    mfg.insert(db);
    return m.getId();
  }

  /** @return what the check answers for each user: admin, manager, reviewer, outsider, anonymous. */
  private static String grants(CheckMaker maker) throws Exception {
    // Each call opens a new connection and closes it after the five checks.
    Database db = Database.open();
    try {
      StringBuilder s = new StringBuilder();
      // null stands for the anonymous user and always gives the last letter. For example, "YYnnn"
      // means admin and manager are granted, and reviewer, outsider and anonymous are refused.
      for (Long id : new Long[] { admin, manager, reviewer, outsider, null }) {
        // The request argument is null, and each user gets a new Permissions and a new check from
        // maker, so nothing from one user's answer reaches the next.
        boolean ok = PermissionManager.check(id, null, db, new Permissions(), maker.make(db));
        s.append(ok ? 'Y' : 'n');
      }
      return s.toString();
    } finally {
      db.close();
    }
  }

  /**
   * Builds a check on the connection that grants has opened, so groups, members and links are
   * loaded on it.
   */
  private interface CheckMaker {
    PermissionCheck make(Database db) throws Exception;
  }

  private static Group g(Database db, Long id) throws Exception {
    return DatabaseQuery.getGroupById(db, id);
  }

  @Test
  public void administration() throws Exception {
    assertEquals("Ynnnn", grants(db -> new AdminSystemCheck()));
    assertEquals("Ynnnn", grants(db -> new EditAllURLsCheck()));
    // Unlike the two checks above, FindMemberCheck also grants the group's manager.
    assertEquals("YYnnn", grants(db -> new FindMemberCheck()));
  }

  @Test
  public void groups() throws Exception {
    assertEquals("YYnnn", grants(db -> new EditGroupCheck(g(db, docs))));
    assertEquals("YYnnn", grants(db -> new CreateGroupCheck(g(db, docs))));
    // Viewing needs membership of docs: the reviewer is granted, and the outsider, a member of
    // another group only, is refused.
    assertEquals("YYYnn", grants(db -> new ViewGroupCheck(g(db, docs))));
    assertEquals("YYYnn", grants(db -> new ViewMembersCheck(g(db, docs))));
    // A public group is seen by anyone
    assertEquals("YYYYY", grants(db -> new ViewGroupCheck(g(db, open))));
  }

  @Test
  public void documents() throws Exception {
    assertEquals("YYnnn", grants(db -> new EditURICheck(g(db, docs))));
    assertEquals("YYnnn", grants(db -> new AddEditXLinksCheck(g(db, docs), null)));
    // Adding links needs membership only, while adding and editing them needs the manager.
    assertEquals("YYYnn", grants(db -> new AddXLinksCheck(g(db, docs), null)));
    assertEquals("YYnnn", grants(db -> new ConfigureProjectCheck(g(db, docs))));
  }

  @Test
  public void comments() throws Exception {
    // The reviewer archives its own comment; the manager archives all comments of the group
    assertEquals("YYYnn", grants(db -> new ArchiveXLinkCheck(g(db, docs), null, xlink(db))));
    // Given no group, ModerateXLinksCheck is expected to grant only the administrator.
    assertEquals("Ynnnn", grants(db -> new ModerateXLinksCheck(null, xlink(db))));
  }

  private static XLink xlink(Database db) throws Exception {
    return DatabaseQuery.getXLinkById(db, reviewerComment);
  }

  @Test
  public void members() throws Exception {
    // "YnYnn": the administrator and the reviewer, who is viewing itself, are granted, while the
    // reviewer's own manager is refused.
    assertEquals("YnYnn", grants(db -> new ViewMemberCheck(DatabaseQuery.getMemberById(db, reviewer))));
    // Any logged-in member is granted; only anonymous is refused.
    assertEquals("YYYYn", grants(db -> new AuthenticatedInternalCheck()));
    assertEquals("YYYYY", grants(db -> new NoCheck()));
    assertEquals("nnnnn", grants(db -> new ForbiddenCheck()));
  }

  @Test
  public void refusalIsAnswered() throws Exception {
    // A one-element array, so that the proxy's lambda can record the status passed to sendError;
    // the last call wins.
    int[] status = new int[1];
    HttpServletResponse res = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] { HttpServletResponse.class }, (p, m, a) -> {
          if (m.getName().equals("sendError")) status[0] = (Integer) a[0];
          return null;
        });
    // Details of the reviewer, which the session proxy returns for any attribute.
    UserDetails details = new UserDetails(reviewer, "rev", "", Collections.emptyMap());
    HttpServletRequest req = request(details);
    Database db = Database.open();
    try {
      Permissions perm = new Permissions();
      assertTrue(PermissionManager.check(req, res, db, perm, new ViewGroupCheck(g(db, docs))));
      // A check that is granted on a request fills perm with the member id taken from the
      // session's details.
      assertEquals(reviewer, perm.getMemberId());
      assertFalse(PermissionManager.check(req, res, db, perm, new AdminSystemCheck()));
      // A logged-in user who is refused gets 403, while a session without details gets 401, as the
      // next check shows.
      assertEquals(403, status[0]);
      assertFalse(PermissionManager.check(request(null), res, db, new Permissions(), new AdminSystemCheck()));
      assertEquals(401, status[0]);
    } finally {
      db.close();
    }
  }

  /**
   * Builds a request whose getSession returns a session proxy; that session's getAttribute returns
   * details for any name, and every other method of either proxy returns null.
   */
  private static HttpServletRequest request(UserDetails details) {
    Object session = Proxy.newProxyInstance(PermissionManagerTest.class.getClassLoader(),
        new Class<?>[] { HttpSession.class }, (p, m, a) -> m.getName().equals("getAttribute") ? details : null);
    return (HttpServletRequest) Proxy.newProxyInstance(PermissionManagerTest.class.getClassLoader(),
        new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> m.getName().equals("getSession") ? session : null);
  }

}
