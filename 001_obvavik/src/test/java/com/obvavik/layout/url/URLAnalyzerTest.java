package com.obvavik.layout.url;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.TemplateConstants;
import com.obvavik.db.Database;
import com.obvavik.db.TestDatabase;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.URI;
import com.obvavik.layout.core.UIComponentType;
import com.obvavik.layout.core.UIConfigParser;
import com.obvavik.layout.core.UILayout;
import com.obvavik.layout.core.UILayoutFactory;
import com.obvavik.layout.core.UIModel;
import com.obvavik.layout.core.UIScope;
import com.obvavik.layout.env.UIVariableResolver;
import com.obvavik.layout.env.VarURI;

import java.io.File;
import java.lang.reflect.Proxy;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Layout URLs: the group, "~" and the component path, and the component they give in the default kit.
 */
public class URLAnalyzerTest {

  private static Database db;

  private static URLManager urls;

  private static Group group;

  private static Long uriId;

  @BeforeClass
  public static void setUp() throws Exception {
    TestDatabase.useTemporary();
    File webapp = new File("target/test-webapp").getAbsoluteFile();
    Settings.init(proxy(ServletContext.class, "getRealPath", webapp.getPath()), true);
    db = Database.open();
    Transaction tr = new Transaction(db);
    tr.begin();
    Group grp = Group.create(db);
    grp.setName("layout-docs");
    group = grp.insert(db);
    Host host = Host.create(db);
    host.setName("localhost");
    host = host.insert(db);
    URI uri = URI.create(db);
    uri.setScheme(Settings.getDocumentScheme());
    uri.setHost(host);
    uri.setPort(Settings.getDocumentPort());
    uri.setPath(TemplateConstants.get("sitePrefix") + "/layout/docs/manual/a.psml");
    uri.setType("application/vnd.obvavik.psml+xml");
    uriId = uri.insert(db).getId();
    tr.commit();
    UILayout layout = UILayoutFactory.newInstance().newLayout("default", null);
    urls = URLManagerFactory.newInstance().getManager(layout);
    UIConfigParser.parse(new File("src/main/webapp/WEB-INF/template/default/layout/config.xml"), new UIModel(layout), urls);
  }

  @AfterClass
  public static void tearDown() {
    db.close();
    Database.closeAll();
  }

  @Test
  public void groupAndDocumentPath() {
    UIBaseURL base = new URLAnalyzer("/embed/page/layout-docs/docs/a.psml").getBase(db);
    assertEquals("layout-docs", base.getGroup().getName());
    assertEquals(UIScope.GROUP, base.getScope());
    assertEquals("/docs/a.psml", base.getComponentPath());
    assertTrue(base.isEmbed());
    // a group alone is its home page
    base = new URLAnalyzer("/page/layout-docs").getBase(db);
    assertEquals("/home", base.getComponentPath());
    assertEquals("home", new URLAnalyzer("/page/layout-docs").find(base, urls).getComponentId());
    // a name that is no group is part of the path
    base = new URLAnalyzer("/page/no-group/docs").getBase(db);
    assertNull(base.getGroup());
    assertEquals("/no-group/docs", base.getComponentPath());
  }

  @Test
  public void documentPathVariable() throws Exception {
    // a variable of type "path" is a document of the group, by its path in the group's folder
    HttpServletRequest req = proxy(HttpServletRequest.class, "getServerName", "localhost");
    Transaction tr = new Transaction(db);
    tr.begin();
    VarURI var = (VarURI) new UIVariableResolver(db, tr, req, group).resolve("path", "manual/a.psml");
    assertEquals(String.valueOf(uriId), var.get("id"));
    assertEquals("psml", var.get("styleformat"));
    assertEquals("manual/a.psml", var.getOriginal());
    assertNull(new UIVariableResolver(db, tr, req, group).resolve("path", "manual/none.psml"));
    tr.abort();
  }

  @Test
  public void noGroup() {
    URLAnalyzer analyzer = new URLAnalyzer("/block/~/about");
    UIBaseURL base = analyzer.getBase(db);
    assertFalse(base.hasGroup());
    assertEquals(UIScope.SERVER, base.getScope());
    assertEquals(UIComponentType.BLOCK, base.getComponentType());
    UIComponentURL url = analyzer.find(base, urls);
    assertEquals("about", url.getComponentId());
    // a path no page has
    assertTrue(new URLAnalyzer("/page/~/nothing").find(new URLAnalyzer("/page/~/nothing").getBase(db), urls).hasError());
  }

  /** An object of the interface answering the value to the method named, null to the others. */
  private static <T> T proxy(Class<T> type, String method, Object value) {
    return type.cast(Proxy.newProxyInstance(URLAnalyzerTest.class.getClassLoader(), new Class<?>[] {type},
        (p, m, a) -> method.equals(m.getName()) ? value : null));
  }

}
