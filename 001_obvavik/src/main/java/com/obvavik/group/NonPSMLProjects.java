/*
 * Lists, for administrators, the projects whose groups have supportStandardFormat set to true,
 * together with the legacy files in each project's kit that still lack a PSML counterpart. process
 * loads every non-archived group, buckets the flagged ones by owner directory, and writes one
 * project object per bucket. When a group named like the owner exists, it reports that group's own
 * flag and calls outputFiles, then lists the bucket's other groups. The webapp root is read from
 * Settings on the first request and kept in a field that later requests reuse.
 */
package com.obvavik.group;

import com.obvavik.base.GroupProperties;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.common.io.Kit;
import com.obvavik.common.io.KitFactory;
import com.obvavik.common.io.KitResources;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * A query generator that scans for groups that are project but resources not in PSML
 *
 *
 */
@Requires(database = true)
@Output(types = { OutputType.XML, OutputType.JSON })
public final class NonPSMLProjects implements Generator, SingleCheck  {

  // Filled lazily by process; volatile, so a value assigned on one request thread is seen by the
  // others.
  private volatile File webapp = null;

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new AdminSystemCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    Database db = req.getDatabase();
    if (this.webapp == null) this.webapp = new File(Settings.getContextPath());
    // List all groups and their parents and confirm which of the parents have the property or not
    Collection<Group> groups = DatabaseQuery.getAllNonArchivedGroupsCol(db);
    Map<String, Collection<Group>> non_psml_groups = new HashMap<>();
    for (Group g : groups) {
      Properties props = GroupProperties.get(db, g);
      // Only flagged groups are kept, keyed by owner directory. A null owner is stored under the
      // empty string, so all ownerless groups share one bucket, and that bucket's project lookup
      // uses the empty name.
      if ("true".equals(props.get("supportStandardFormat"))) {
        String pname = g.getOwnerDirectory();
        if (pname == null) pname = "";
        Collection<Group> grps = non_psml_groups.get(pname);
        if (grps == null) {
          grps = new ArrayList<>();
          non_psml_groups.put(pname, grps);
        }
        grps.add(g);
      }
    }
    // Output
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("projects");
    out.startCollection("projects", OutputPrinter.CollectionOption.JSON_ONLY);
    // HashMap iteration order is unspecified, so projects appear in no fixed order.
    for (String pname : non_psml_groups.keySet()) {
      out.startObject("project");
      out.field("name", pname);
      Group project = DatabaseQuery.getGroupByName(db, pname);
      // With no group named like the owner, the object gets exists false and neither the flag nor
      // any files.
      if (project == null) {
        out.field("exists", false);
        // Can't do anything at this point
      } else {
        Properties props = GroupProperties.get(db, project);
        out.field("standard-support", "true".equals(props.get("supportStandardFormat")));
        // Check files that need migrating
        outputFiles(pname, out);
      }
      // Print out subgroups
      out.startCollection("projects", OutputPrinter.CollectionOption.JSON_ONLY);
      for (Group g : non_psml_groups.get(pname)) {
        // Skips the project group itself when it was flagged, so only the bucket's other groups
        // are listed as subgroups.
        if (!pname.equals(g.getName())) {
          out.writeGroup(g, true, false, false);
        }
      }
      out.endCollection();
      out.endObject();
    }
    out.endCollection();
    out.endObject();
    out.flush();
  }

  // Scans fixed folders of the owner's kit and writes one file object per legacy file whose PSML
  // target is absent. Each object gives the legacy path, the target psmlpath under
  // template/<owner>, and whether migration is manual or automated. Names starting with default
  // are skipped in every folder, and reported paths use the owner name rather than the kit folder.
  private void outputFiles(String owner, UniversalPrinter out) {
    Kit kit = KitFactory.getKit(owner);
    File root = new File(this.webapp, KitResources.Zone.TEMPLATE.folder(kit));
    out.startCollection("files", OutputPrinter.CollectionOption.JSON_ONLY);
    // /template/{kit}/publish/publishConfig.xml (M)
    String fpath = "publish";
    String psml_path = fpath + "/publish-config.xml";
    // Reported only when the legacy publishConfig.xml exists and publish-config.xml does not.
    if (new File(root, fpath + "/publishConfig.xml").exists() && !new File(root, psml_path).exists()) {
      out.startObject("file");
      out.field("path", "template/" + owner + "/" + fpath + "/publishConfig.xml");
      out.field("psmlpath", "template/" + owner + "/" + psml_path);
      out.field("migration", "manual");
      out.endObject();
    }
    // /template/{kit}/format-standard/NewDocument/{doc-type}DocTemplate.xsl (A)
    fpath = "format-standard/NewDocument";
    File f = new File(root, fpath);
    // The exists and isDirectory check keeps the following listFiles call from returning null for
    // a missing folder.
    if (f.exists() && f.isDirectory()) {
      for (File x : f.listFiles()) {
        String filename = x.getName();
        if (!filename.startsWith("default") && filename.endsWith("DocTemplate.xsl")) {
          // 15 is the length of DocTemplate.xsl, so articleDocTemplate.xsl gives doc type article
          // and target psml/article/document-template.psml.
          String doc_type = filename.substring(0, filename.length() - 15);
          psml_path = "psml/" + doc_type + "/document-template.psml";
          if (!new File(root, psml_path).exists()) {
            out.startObject("file");
            out.field("path", "template/" + owner + "/" + fpath + "/" + doc_type + "DocTemplate.xsl");
            out.field("psmlpath", "template/" + owner + "/" + psml_path);
            out.field("migration", "automated");
            out.endObject();
          }
        }
      }
    }
    // /template/{kit}/format-standard/Document/{doc-type}EditorConfig.json (A)
    // /template/{kit}/format-standard/Document/{doc-type}SecTemplates.xml (A)
    // /template/{kit}/format-standard/Document/{doc-type}Config.xml (A)
    fpath = "format-standard/Document";
    f = new File(root, fpath);
    if (f.exists() && f.isDirectory()) {
      for (File x : f.listFiles()) {
        String filename = x.getName();
        if (!filename.startsWith("default")) {
          // Each suffix is cut by its own length: 17 for EditorConfig.json, 16 for
          // SecTemplates.xml and 10 for Config.xml. For example, bookConfig.xml maps to
          // psml/book/document-config.xml.
          if (filename.endsWith("EditorConfig.json")) {
            String doc_type = filename.substring(0, filename.length() - 17);
            psml_path = "psml/" + doc_type + "/editor-config.json";
            if (!new File(root, psml_path).exists()) {
              out.startObject("file");
              out.field("path", "template/" + owner + "/" + fpath + "/" + doc_type + "EditorConfig.json");
              out.field("psmlpath", "template/" + owner + "/" + psml_path);
              out.field("migration", "automated");
              out.endObject();
            }
          } else if (filename.endsWith("SecTemplates.xml")) {
            String doc_type = filename.substring(0, filename.length() - 16);
            // This target is shared with the DocTemplate.xsl case, so one doc type can be reported
            // twice with the same psmlpath until that file exists.
            psml_path = "psml/" + doc_type + "/document-template.psml";
            if (!new File(root, psml_path).exists()) {
              out.startObject("file");
              out.field("path", "template/" + owner + "/" + fpath + "/" + doc_type + "SecTemplates.xml");
              out.field("psmlpath", "template/" + owner + "/" + psml_path);
              out.field("migration", "automated");
              out.endObject();
            }
          } else if (filename.endsWith("Config.xml")) {
            String doc_type = filename.substring(0, filename.length() - 10);
            psml_path = "psml/" + doc_type + "/document-config.xml";
            if (!new File(root, psml_path).exists()) {
              out.startObject("file");
              out.field("path", "template/" + owner + "/" + fpath + "/" + doc_type + "Config.xml");
              out.field("psmlpath", "template/" + owner + "/" + psml_path);
              out.field("migration", "automated");
              out.endObject();
            }
          }
        }
      }
    }
    // /template/{kit}/format-standard/Schemas/{doc-type}.sch (M)
    fpath = "format-standard/Schemas";
    f = new File(root, fpath);
    if (f.exists() && f.isDirectory()) {
      for (File x : f.listFiles()) {
        String filename = x.getName();
        if (!filename.startsWith("default") && filename.endsWith(".sch")) {
          // Cutting the four characters of .sch, report.sch maps to psml/report/default.sch.
          String doc_type = filename.substring(0, filename.length() - 4);
          psml_path = "psml/" + doc_type + "/default.sch";
          if (!new File(root, psml_path).exists()) {
            out.startObject("file");
            out.field("path", "template/" + owner + "/" + fpath + "/" + doc_type + ".sch");
            out.field("psmlpath", "template/" + owner + "/" + psml_path);
            out.field("migration", "manual");
            out.endObject();
          }
        }
      }
    }
    // From here on, files are checked under the kit's web folder, while their targets are still
    // checked under the template folder.
    File templateRoot = root;
    root = new File(this.webapp, KitResources.Zone.WEB.folder(kit));
    // /woconfig/{kit}/css/{doc-type}.css (M)
    fpath = "css";
    f = new File(root, fpath);
    if (f.exists() && f.isDirectory()) {
      for (File x : f.listFiles()) {
        String filename = x.getName();
        if (!filename.startsWith("default") && filename.endsWith(".css")) {
          String doc_type = filename.substring(0, filename.length() - 4);
          psml_path = "psml/" + doc_type + "/document.css";
          if (!new File(templateRoot, psml_path).exists()) {
            out.startObject("file");
            // The legacy path is reported under woconfig/<owner>, while psmlpath stays under
            // template/<owner>.
            out.field("path", "woconfig/" + owner + "/" + fpath + "/" + doc_type + ".css");
            out.field("psmlpath", "template/" + owner + "/" + psml_path);
            out.field("migration", "manual");
            out.endObject();
          }
        }
      }
    }
    // Closes the files collection before process opens the subgroup collection inside the same
    // project object.
    out.endCollection();
  }

}
