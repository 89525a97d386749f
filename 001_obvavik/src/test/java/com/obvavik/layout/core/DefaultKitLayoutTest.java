package com.obvavik.layout.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obvavik.layout.LayoutException;
import com.obvavik.layout.url.URLManager;
import com.obvavik.layout.url.URLManagerFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.obvavik.furi.URIPattern;

/**
 * The layout configuration of the default kit, validated against its DTD from the classpath.
 */
public class DefaultKitLayoutTest {

  private static final File CONFIG = new File("src/main/webapp/WEB-INF/template/default/layout/config.xml");

  @Test
  public void loginPageRunsTheLoginServlet() throws Exception {
    UILayout layout = UILayoutFactory.newInstance().newLayout("default", null);
    UIModel model = new UIModel(layout);
    URLManager urls = URLManagerFactory.newInstance().getManager(layout);
    UIConfigParser.parse(CONFIG, model, urls);
    urls.compute();
    // the layout manager finds its special login page by the pattern /login in server scope
    assertEquals("login", urls.getComponentId(new URIPattern("/login"), UIScope.SERVER, UIComponentType.PAGE));
    UIContentDefinition login = model.getComponent("login").definitions().get(0);
    assertEquals(UIContentDefinition.Type.SERVLET, login.type());
    assertEquals("com.obvavik.Login", login.name());
    assertTrue(login.passAllParameters());
    assertEquals("loggedin", model.getComponent("home").permission());
  }

  @Test
  public void oldVersionIsRefused() throws Exception {
    File old = File.createTempFile("layout", ".xml");
    old.deleteOnExit();
    Files.write(old.toPath(), ("<!DOCTYPE layout-config PUBLIC \"-//ObvaVik//DTD::Layout Config 1.3//EN\" \"x.dtd\">"
        + "<layout-config version=\"1.2\"/>").getBytes(StandardCharsets.UTF_8));
    UILayout layout = UILayoutFactory.newInstance().newLayout("default", null);
    try {
      UIConfigParser.parse(old, new UIModel(layout), URLManagerFactory.newInstance().getManager(layout));
      fail("version 1.2 must be refused");
    } catch (LayoutException ex) {
      assertTrue(ex.getCause().getMessage().contains("1.2 is no longer supported"));
    }
  }

}
