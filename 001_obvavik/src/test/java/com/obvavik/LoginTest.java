/*
 * Creates two members with the password "secret" in a temporary database, then posts url-encoded
 * forms to the login servlet through TestServer and checks status codes and XML bodies. Each test
 * uses its own member, so the lock that five wrong passwords put on lblack cannot change the
 * outcome for lsmith.
 */
package com.obvavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obvavik.base.security.SecurityUtils;
import com.obvavik.db.Database;
import com.obvavik.db.TestDatabase;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Member;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The login servlet over HTTP: a wrong password is refused, the right one logs in and redirects, and
 * too many wrong passwords lock the account.
 */
public class LoginTest {

  private static final String LOGIN = "/ps/servlet/com.obvavik.Login";

  @BeforeClass
  public static void setUp() throws Exception {
    TestDatabase.useTemporary();
    Database db = Database.open();
    try {
      Transaction tr = new Transaction(db);
      tr.begin();
      for (String name : new String[] {"lsmith", "lblack"}) {
        Member mem = Member.create(db);
        mem.setUsername(name);
        mem.setEmail(name + "@example.org");
        mem.setPassword(SecurityUtils.encodeAndSaltPassword("secret"));
        mem.insert(db);
      }
      // Committed before any request is sent, so the servlet can find both members.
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
  public void loginFailsThenSucceeds() throws Exception {
    // No session is passed, so the login is attempted anonymously.
    TestServer.Response res = TestServer.request("POST", LOGIN, "username=lsmith&password=wrong");
    assertEquals(401, res.status);
    assertEquals("<login username=\"lsmith\"><error>wrong-password</error></login>", res.body);
    res = TestServer.request("POST", LOGIN, "username=lsmith&password=secret");
    // TestServer does not follow redirects, so 302 is the servlet's own answer to the right
    // password.
    assertEquals(302, res.status);
    // the form itself
    assertEquals("<login></login>", TestServer.request("GET", LOGIN, null).body);
  }

  @Test
  public void accountLocksAfterWrongPasswords() throws Exception {
    TestServer.Response res = null;
    // Five different wrong passwords, wrong0 to wrong4; only the fifth response is kept, and it
    // must already report the lock.
    for (int i = 0; i < 5; i++) {
      res = TestServer.request("POST", LOGIN, "username=lblack&password=wrong" + i);
    }
    assertTrue(res.body, res.body.contains("<error>locked</error>"));
    // the right password is refused too while the account is locked
    res = TestServer.request("POST", LOGIN, "username=lblack&password=secret");
    assertEquals(401, res.status);
    assertTrue(res.body, res.body.contains("<error>locked</error>"));
  }

}
