package com.obvavik.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;

/**
 * The database layer as the servlets use it, on an H2 (MySQL mode) file database in a temporary folder.
 */
public class DatabaseTest {

  @BeforeClass
  public static void setUp() throws Exception {
    File dir = Files.createTempDirectory("ps-db").toFile();
    dir.deleteOnExit();
    Properties p = new Properties();
    p.setProperty("javax.jdo.option.ConnectionURL", "jdbc:h2:file:" + dir.getAbsolutePath() + "/ps;MODE=MySQL");
    p.setProperty("javax.jdo.option.ConnectionDriverName", "org.h2.Driver");
    p.setProperty("javax.jdo.option.ConnectionUserName", "sa");
    p.setProperty("javax.jdo.option.ConnectionPassword", "");
    p.setProperty("DatabaseType", "MySQL");
    Database.configure(p);
  }

  @AfterClass
  public static void tearDown() {
    Database.closeAll();
  }

  @Test
  public void createThenFindInNewTransaction() throws Exception {
    Long groupId;
    Database db = Database.open();
    try {
      Transaction tr = new Transaction(db);
      tr.begin();
      Group grp = Group.create(db);
      grp.setName("acme-authors");
      grp = grp.insert(db);
      Member mem = Member.create(db);
      mem.setUsername("jsmith");
      mem.setSurname("Smith");
      mem = mem.insert(db);
      MemberForGroup mfg = MemberForGroup.create(db);
      mfg.setMember(mem);
      grp.addMembersForGroup(mfg);
      mfg.insert(db);
      tr.commit();
      tr.abort();
      groupId = grp.getId();
    } finally {
      db.close();
    }
    db = Database.open();
    try {
      Transaction tr = new Transaction(db);
      tr.begin();
      Group byName = DatabaseQuery.getGroupByName(db, "acme-authors");
      assertEquals(groupId, byName.getId());
      assertSame(byName, DatabaseQuery.getGroupById(db, groupId));
      Member mem = DatabaseQuery.getMemberByUsername(db, "jsmith");
      MemberForGroup mfg = DatabaseQuery.getMemberForGroupByGroupIdMemberId(db, groupId, mem.getId());
      assertEquals(byName, mfg.getGroup());
      assertTrue(mem.equals(mfg.getMember()));
      assertEquals("6.10", DatabaseQuery.getTablesVersion(db));
      tr.commit();
    } finally {
      db.close();
    }
  }

  @Test
  public void setterStoredAtCommitLostOnAbort() throws Exception {
    Database db = Database.open();
    try {
      Transaction tr = new Transaction(db);
      tr.begin();
      Member mem = Member.create(db);
      mem.setUsername("changer");
      mem.insert(db);
      tr.commitAndStart();
      DatabaseQuery.getMemberByUsername(db, "changer").setEmail("kept@example.com");
      tr.commitAndStart();
      DatabaseQuery.getMemberByUsername(db, "changer").setEmail("lost@example.com");
      tr.abort();
    } finally {
      db.close();
    }
    db = Database.open();
    try {
      assertEquals("kept@example.com", DatabaseQuery.getMemberByUsername(db, "changer").getEmail());
    } finally {
      db.close();
    }
  }

  @Test
  public void finderPagesInNameOrder() throws Exception {
    Database db = Database.open();
    try {
      Transaction tr = new Transaction(db);
      tr.begin();
      Group grp = Group.create(db);
      grp.setName("paging");
      grp = grp.insert(db);
      for (String name : new String[] {"Dunn", "Adams", "Cole", "Baker", "Evans"}) {
        Member mem = Member.create(db);
        mem.setUsername("u-" + name);
        mem.setSurname(name);
        MemberForGroup mfg = MemberForGroup.create(db);
        mfg.setMember(mem.insert(db));
        mfg.setEditorFlags("Dunn".equals(name) ? "d" : "");
        grp.addMembersForGroup(mfg.insert(db));
      }
      tr.commitAndStart();
      // Dunn is deleted (flag 'd'): the registered members by surname are Adams, Baker, Cole, Evans.
      assertEquals(List.of("Adams", "Baker"), surnames(DatabaseQuery.getMembersForGroupByGroupIdAlphaCol(db, 1, 2, grp.getId())));
      assertEquals(List.of("Cole", "Evans"), surnames(DatabaseQuery.getMembersForGroupByGroupIdAlphaCol(db, 2, 2, grp.getId())));
      assertEquals(4, DatabaseQuery.getMembersForGroupByGroupIdAlphaCol(db, -1, -1, grp.getId()).size());
      assertNull(DatabaseQuery.getGroupByName(db, "no such group"));
      tr.commit();
    } finally {
      db.close();
    }
  }

  @Test
  public void queryFailureIsQueryFailedException() throws Exception {
    Database db = Database.open();
    try {
      DatabaseQuery.getCollection(db, Group.class, new Predicate().where("noSuchField == ?", "x"));
      fail("A query on an unknown field must fail");
    } catch (QueryFailedException ex) {
      assertTrue(ex.getMessage().startsWith("Query failed"));
    } finally {
      db.close();
    }
  }

  private static List<String> surnames(Iterable<MemberForGroup> mfgs) {
    List<String> names = new ArrayList<>();
    for (MemberForGroup m : mfgs) names.add(m.getMember().getSurname());
    return names;
  }
}
