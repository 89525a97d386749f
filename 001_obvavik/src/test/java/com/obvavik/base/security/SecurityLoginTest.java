package com.obvavik.base.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.TestDatabase;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Member;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Checking credentials against a stored member, the lockout after failed logins, and the session
 * login.
 */
public class SecurityLoginTest {

  @BeforeClass
  public static void setUp() throws Exception {
    TestDatabase.useTemporary();
    Database db = Database.open();
    try {
      Transaction tr = new Transaction(db);
      tr.begin();
      Member mem = Member.create(db);
      mem.setUsername("kim");
      mem.setEmail("kim@example.org");
      mem.setPassword(SecurityUtils.encodeAndSaltPassword("Right-pass1"));
      mem.insert(db);
      tr.commit();
    } finally {
      db.close();
    }
  }

  @AfterClass
  public static void tearDown() {
    Database.closeAll();
  }

  @Test
  public void credentialsAndLockout() throws Exception {
    Database db = Database.open();
    try {
      assertTrue(SecurityUtils.checkPassword(db, new String[] {"kim", "Right-pass1"}, "127.0.0.1"));
      assertTrue(SecurityUtils.checkPassword(db, new String[] {"kim@example.org", "Right-pass1"}, "127.0.0.1"));
      assertFalse(SecurityUtils.checkPassword(db, new String[] {"nobody", "Right-pass1"}, "127.0.0.1"));
      for (int i = 1; i < 5; i++) {
        assertFalse(SecurityUtils.checkPassword(db, new String[] {"kim", "wrong"}, "127.0.0.1"));
      }
      assertEquals(Integer.valueOf(4), DatabaseQuery.getMemberByUsername(db, "kim").getBadLogins());
      try {
        SecurityUtils.checkPassword(db, new String[] {"kim", "wrong"}, "127.0.0.1");
        fail("the fifth failure locks the account");
      } catch (LockedAccountException ex) {
        assertEquals("kim", ex.getLockedUsername());
      }
      try {
        SecurityUtils.checkPassword(db, new String[] {"kim", "Right-pass1"}, "127.0.0.1");
        fail("a locked account refuses even the right password");
      } catch (LockedAccountException ex) {
        // expected
      }
    } finally {
      AccountLockout.clearLogin("kim");
      db.close();
    }
  }

  @Test
  public void loginKeepsTheMemberInTheSession() throws Exception {
    Map<String, Object> attributes = new HashMap<>();
    HttpSession session = (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(),
        new Class<?>[] {HttpSession.class}, (p, m, args) -> {
          switch (m.getName()) {
            case "getAttribute": return attributes.get(args[0]);
            case "setAttribute": attributes.put((String) args[0], args[1]); return null;
            case "removeAttribute": attributes.remove(args[0]); return null;
            case "invalidate": attributes.clear(); return null;
            default: return null;
          }
        });
    HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
        new Class<?>[] {HttpServletRequest.class}, (p, m, args) -> "getSession".equals(m.getName()) ? session : null);
    assertNull(SecurityUtils.getUsername(req));
    Database db = Database.open();
    try {
      SecurityUtils.login(db, "kim@example.org", req);
      Long id = DatabaseQuery.getMemberByUsername(db, "kim").getId();
      assertEquals(id, SecurityUtils.getAuthenticatedMemberId(req));
      assertEquals("kim", SecurityUtils.getUsername(req));
      SecurityUtils.updateUserDetails(req);
      assertEquals("kim", SecurityUtils.getUserDetails(db, req).getUsername());
    } finally {
      db.close();
    }
    SecurityUtils.logout(session, null);
    assertNull(SecurityUtils.getAuthenticatedMemberId(req));
  }

}
