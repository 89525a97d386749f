/*
 * Copies a group's fields into string-keyed entries of a template variable and adds two derived
 * values: a default folder path built from the group name, and whether the group is indexable
 * under the given properties.
 */
package com.obvavik.layout.env;

import com.obvavik.common.properties.TemplateConstants;
import com.obvavik.db.model.Group;
import com.obvavik.flint.IndexMaster;

import java.util.Properties;

/**
 * A variable representing a {@link Group} in the system.
 */
public final class VarGroup extends VarInstance {

  public VarGroup(Group group, Properties props) {
    put("id", Long.toString(group.getId()));
    put("name", group.getName());
    put("description", group.getDescription());
    put("title", group.getTitle());
    put("owner", group.getOwner());
    put("ownerdirectory", group.getOwnerDirectory());
    put("flags", group.getFlags());
    put("homeurl", group.getHomeURL());
    // The group name must be non-null here, and each hyphen in it becomes a path separator, so the
    // name "acme-team" gives the site prefix plus "/acme/team".
    put("defaultfolder", TemplateConstants.get("sitePrefix") + "/" + group.getName().replace('-', '/'));
    // The props may be null when GroupResolver failed to load them, and they are passed on
    // unchanged.
    put("indexed", Boolean.toString(IndexMaster.getInstance().isIndexable(group, props)));
  }

  @Override
  public String toString() {
    return "[GROUP:" + get("name") + "]";
  }

}
