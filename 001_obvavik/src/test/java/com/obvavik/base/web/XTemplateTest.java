package com.obvavik.base.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.TestDatabase;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

import javax.xml.transform.Templates;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * An XTemplate page renders database objects and the related objects its include path names
 * through an XSL template found by its loader.
 */
public class XTemplateTest {

  @BeforeClass
  public static void setUp() throws Exception {
    TestDatabase.useTemporary();
    Database db = Database.open();
    try {
      Transaction tr = new Transaction(db);
      tr.begin();
      Group grp = Group.create(db);
      grp.setName("xt-authors");
      grp = grp.insert(db);
      for (String[] m : new String[][] {{"jsmith", "Smith"}, {"adoe", "Doe"}}) {
        Member mem = Member.create(db);
        mem.setUsername(m[0]);
        mem.setSurname(m[1]);
        mem.setEmail(m[0] + "@example.org");
        mem = mem.insert(db);
        MemberForGroup mfg = MemberForGroup.create(db);
        mfg.setMember(mem);
        grp.addMembersForGroup(mfg);
        mfg.insert(db);
      }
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
  public void rendersObjectsAndRelatedObjects() throws Exception {
    StringWriter out = new StringWriter();
    Database db = Database.open();
    try {
      Transaction tr = new Transaction(db);
      tr.begin();
      XTemplate tmpl = new XTemplate(new TestLoader(out));
      tmpl.addObject("group", DatabaseQuery.getGroupByName(db, "xt-authors"), "MembersForGroup/Member");
      tmpl.addParameter("heading", "Members");
      tmpl.resolve(new XTemplateDoc("members.xsl"));
      tr.commit();
    } finally {
      db.close();
    }
    // email addresses are left out unless asked for
    assertEquals("Members:xt-authors:[adoe|Doe|0][jsmith|Smith|0]", out.toString().trim());
  }

  @Test
  public void missingTemplateIsAnError() throws Exception {
    XTemplate tmpl = new XTemplate(new TestLoader(new StringWriter()));
    tmpl.addObject("status", "ok");
    try {
      tmpl.resolve(new XTemplateDoc("missing.xsl"));
      throw new AssertionError("expected an XTemplateException");
    } catch (XTemplateException ex) {
      assertTrue(ex.getMessage().contains("missing.xsl"));
    }
  }

  /** Loads templates from the test class path next to this test. */
  private static final class TestLoader implements XTemplateLoader {
    private final Writer out;

    TestLoader(Writer out) {
      this.out = out;
    }

    @Override
    public Templates getTemplateDoc(XTemplateDoc doc) throws XTemplateException {
      java.net.URL url = XTemplateTest.class.getResource(doc.getPath());
      if (url == null) return null;
      try {
        return TransformerFactory.newInstance().newTemplates(new StreamSource(url.toString()));
      } catch (TransformerConfigurationException ex) {
        throw new XTemplateException(ex.getMessage(), ex);
      }
    }

    @Override
    public XTemplateDoc getDefaultTemplateDoc() {
      return null;
    }

    @Override
    public Writer getWriter() throws IOException {
      return this.out;
    }
  }

}
