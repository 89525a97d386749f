package com.obvavik.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Properties;

import com.obvavik.common.properties.SettingsTest;
import com.obvavik.db.model.Group;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GroupPropertiesTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void groupOverridesSiteOverridesDefaults() throws Exception {
    SettingsTest.webapp(this.tmp.getRoot(), "groupDefault", "supportStandardFormat=true\nindexVersions=false\nshareDocumentEdits=false\n",
        "group", "indexVersions=true\n");
    Group group = new Group();
    group.setName("acme-docs");
    Properties own = new Properties();
    own.setProperty("shareDocumentEdits", "true");
    GroupProperties.set(null, group, own);

    Properties all = GroupProperties.get(null, group);
    // Real entries, as callers read them with Properties.get
    assertEquals("true", all.get("supportStandardFormat"));
    assertEquals("true", all.get("indexVersions"));
    assertEquals("true", all.get("shareDocumentEdits"));
    assertEquals(own, GroupProperties.getOverwritten(null, group));

    GroupProperties.remove(null, group);
    assertTrue(GroupProperties.getOverwritten(null, group).isEmpty());
    assertEquals("false", GroupProperties.get(null, group).get("shareDocumentEdits"));
  }
}
