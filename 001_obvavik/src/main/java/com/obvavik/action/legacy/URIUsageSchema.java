/*
 * Generates a Schematron file from the usage seen across a batch of URIs. init requires the schema
 * and group parameters, takes an optional document type and sets up a report builder logging to
 * memory. process resolves the group's owner directory once, then feeds each URI's content to the
 * builder. complete resolves the directory if no URI was processed, picks a free file name under
 * the template folder, saves the schema and reports the status or the logged errors. A schema file
 * is therefore created even for an empty batch.
 */
package com.obvavik.action.legacy;

import com.obvavik.base.document.DocumentContentResolver;
import com.obvavik.base.document.URIException;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.common.io.Files;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import com.obvavik.xml.usage.UsageReportBuilder;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * Generates a schema for a batch of URIs.
 */
public final class URIUsageSchema implements Action<URI> {

  /**
   * Root, under the web application's context path, for every generated schema file.
   */
  private static final File TEMPLATE_FOLDER = new File(Settings.getContextPath(), "WEB-INF/template/config");

  private String groupname = null;
  private String schemaname = null;
  private String documenttype = null;

  private File schemaFile = null;
  private UsageReportBuilder reporter = null;
  private ByteArrayOutputStream log = null;
  /**
   * Resolved lazily and cached: "default" when the group is not found or has no owner directory.
   * Non-null also means the lookup has been done.
   */
  private String groupOwnerDirectory = null;

  @Override
  public void init(ActionProcessor<URI> parent, Database db) throws ActionException {
    this.schemaname = parent.getParameter("schema");
    if (this.schemaname == null) throw new ActionException("Parameter schema is required");

    this.groupname = parent.getParameter("group");
    if (this.groupname == null) throw new ActionException("Parameter group is required");

    // Optional; when empty or absent the schema goes under document/psml, otherwise under
    // psml/<type>.
    this.documenttype = parent.getParameter("document-type");

    // create a new report
    this.reporter = new UsageReportBuilder();
    this.log = new ByteArrayOutputStream();
    this.reporter.setLog(new PrintStream(this.log));
  }

  @Override
  public PermissionCheck permissionCheck(URI uri) {
    return new AdminSystemCheck();
  }

  @Override
  public void process(Database database, Transaction transaction, URI uri, XMLWriter xml) throws ActionException {
    // The group lookup runs only on the first URI; later calls reuse the cached directory.
    if (this.groupOwnerDirectory == null) {
      Group grp;
      try {
        grp = DatabaseQuery.getGroupByName(database, this.groupname);
      } catch (QueryFailedException e) {
        throw new ActionException("Failed to load group with name "+groupname, e);
      }
      groupOwnerDirectory = grp != null && grp.getOwnerDirectory() != null ? grp.getOwnerDirectory() : "default";
    }

    DocumentContentResolver resolver = new DocumentContentResolver(uri.getId(), this.groupname);

    try {
      this.reporter.parseStream(resolver.getContent(database));
    } catch (URIException e) {
      throw new ActionException("Failed to read URI's content", e);
    }
  }

  @Override
  public void complete(Database db, XMLWriter xml) throws ActionException {
    // With no URI processed the directory was never resolved, but the file path below needs it.
    if (this.groupOwnerDirectory == null) {
      try {
        Group grp = DatabaseQuery.getGroupByName(db, this.groupname);
        this.groupOwnerDirectory = grp != null && grp.getOwnerDirectory() != null ? grp.getOwnerDirectory() : "default";
      } catch (QueryFailedException e) {
        throw new ActionException("Failed to load group with name "+groupname, e);
      }
    }
    // The file is created empty first and then filled by saveSchematronFile.
    initSchemaFile();

    this.reporter.saveSchematronFile(this.schemaFile);

    // write status & errors to XML
    try {
      xml.openElement("usage-schema");
      try {
        byte[] errors = this.log.toByteArray();
        if (errors.length > 0) {
          xml.attribute("status", "error");
          xml.element("errors", new String(errors, StandardCharsets.UTF_8));
        } else {
          xml.attribute("status", "success");
          xml.attribute("name", this.schemaFile.getName());
        }
      } finally {
        xml.closeElement();
      }
    } catch (IOException e) {
      throw new ActionException("Failed to write response", e);
    }

  }

  private void initSchemaFile() throws ActionException {
    // Spaces in the schema name become underscores before replaceNonFilenameChars runs; with no
    // document type and directory "default", schema "my rules" leads to
    // default/document/psml/my_rules if that call leaves the name unchanged.
    String path = this.groupOwnerDirectory + File.separator +
                  (Strings.isEmpty(this.documenttype) ? "document" + File.separator + "psml" : "psml" + File.separator + RuleUtils.replaceNonFilenameChars(this.documenttype)) + File.separator +
                  RuleUtils.replaceNonFilenameChars(this.schemaname.replace(' ', '_'));

    this.schemaFile = new File(TEMPLATE_FOLDER, path + ".sch");
    // Existing files are never overwritten: if name.sch exists, name_1.sch, name_2.sch and so on
    // are tried until one is free.
    int i = 1;
    while (this.schemaFile.exists()) {
      this.schemaFile = new File(TEMPLATE_FOLDER, path + "_" + i++ + ".sch");
    }
    // Creates any missing folders; its result is ignored, so a failure here shows up when
    // createNewFile runs.
    this.schemaFile.getParentFile().mkdirs();
    try {
      // false means another file took the name between the exists check and this call.
      if (!this.schemaFile.createNewFile())
        throw new ActionException("Failed to create new schema file "+Files.path(TEMPLATE_FOLDER, this.schemaFile));

    } catch (IOException ex) {
      // Files.path may throw IOException as well, hence the nested try.
      try {
        throw new ActionException("Failed to create new schema file "+Files.path(TEMPLATE_FOLDER, this.schemaFile)+": "+ex.getMessage(), ex);
      } catch (IOException e) {
        throw new ActionException("Failed to compute schema file's path: "+e.getMessage(), e);
      }
    }
  }

}
