/*
 * Checks layout keys and kit file lookup in a web app folder that SettingsTest.webapp makes in a
 * JUnit temporary folder; that call also loads the folder's settings before the factories are
 * used. A layout key is a name followed by an optional perspective after a dot, and its chain runs
 * from most specific down to "default". KitResources looks in the kit's config folder first and
 * otherwise falls back to the default template folder.
 */
package com.obvavik.common.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import com.obvavik.common.properties.SettingsTest;
import com.obvavik.layout.core.UILayout;
import com.obvavik.layout.core.UILayoutFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class KitTest {

  /**
   * JUnit gives each test a new folder and deletes it afterwards.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void layoutsByNameAndPerspective() throws IOException {
    SettingsTest.webapp(this.tmp.getRoot(), "global", "webSitePort=8080\n");
    UILayoutFactory factory = UILayoutFactory.newInstance();
    UILayout layout = factory.newLayout("corp.print");
    assertEquals("corp", layout.getName());
    assertEquals("print", layout.perspective());
    assertFalse(layout.isStandard());
    List<String> chain = layout.getChain().stream().map(UILayout::getKey).collect(Collectors.toList());
    // Within each name the perspective comes first: "corp.print" gives corp.print, corp,
    // default.print, default.
    assertEquals(List.of("corp.print", "corp", "default.print", "default"), chain);
    // A layout without a view is the standard one, found again under the same key
    assertSame(factory.newLayout("corp"), factory.newLayout("corp", null));
    assertTrue(factory.newLayout("default").isDefault());
    assertSame(Kit.DEFAULT, KitFactory.getKit(null, "standard"));
  }

  @Test
  public void filesFallBackToTheDefaultKit() throws IOException {
    File webapp = SettingsTest.webapp(this.tmp.getRoot(), "global", "webSitePort=8080\n");
    File inDefault = new File(webapp, "WEB-INF/template/default/page.xsl");
    inDefault.getParentFile().mkdirs();
    inDefault.createNewFile();
    // The kit's folder exists but is empty, so the first lookup must fall back to the default kit.
    new File(webapp, "WEB-INF/config/template/mine").mkdirs();

    KitResources resources = new KitResources(KitFactory.getKit("mine"), webapp);
    assertEquals(inDefault, resources.find(KitResources.Zone.TEMPLATE, "/page.xsl"));

    File inKit = new File(webapp, "WEB-INF/config/template/mine/page.xsl");
    inKit.createNewFile();
    // The same resources object finds a file made after it was built, so the lookup is done on
    // each call.
    assertEquals(inKit, resources.find(KitResources.Zone.TEMPLATE, "/page.xsl"));
    // Locations leading out of the kit are refused
    assertNull(resources.get(KitResources.Zone.TEMPLATE, "/../../../web.xml"));
  }
}
