/*
 * Builds one CSV usage report from the content of every URI in a batch. init requires the group
 * parameter and creates a report builder whose log goes to an in-memory buffer. process creates
 * the output file in the member's temp folder on its first call, then feeds each URI's content, as
 * resolved for the group, to the builder. complete saves the CSV and reports either success or the
 * logged errors. If process never ran, complete saves nothing and writes no XML.
 */
package com.obvavik.action.legacy;

import com.obvavik.base.document.DocumentContentResolver;
import com.obvavik.base.document.URIException;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.common.io.Files;
import com.obvavik.db.Database;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.URI;
import com.obvavik.utils.MemberTempFiles;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import com.obvavik.xml.usage.UsageReportBuilder;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * Process document and update usage report.
 */
public final class URIUsageReport implements Action<URI> {

  private String groupname = null;
  private Long   memberId = null;

  /**
   * Created on the first process call; still null in complete means no URI was processed.
   */
  private File outputFile = null;
  private UsageReportBuilder reporter = null;
  /**
   * Collects whatever the builder logs; any content at the end marks the whole report as failed.
   */
  private ByteArrayOutputStream log = null;

  @Override
  public void init(ActionProcessor<URI> parent, Database db) throws ActionException {
    this.memberId = parent.getMemberID();
    this.groupname = parent.getParameter("group");
    if (this.groupname == null) throw new ActionException("Parameter group is required");

    // create a new report
    this.reporter = new UsageReportBuilder();
    this.log = new ByteArrayOutputStream();
    this.reporter.setLog(new PrintStream(this.log));
  }

  @Override
  public PermissionCheck permissionCheck(URI uri) {
    // Only system administrators may run this, whatever the URI.
    return new AdminSystemCheck();
  }

  @Override
  public void process(Database database, Transaction transaction, URI uri, XMLWriter xml) throws ActionException {
    if (this.outputFile == null) initOutputFile();

    DocumentContentResolver resolver = new DocumentContentResolver(uri.getId(), this.groupname);

    try {
      // A URI whose content cannot be read aborts the whole action, unlike the label actions,
      // which write per-item errors into the XML.
      this.reporter.parseStream(resolver.getContent(database));
    } catch (URIException e) {
      throw new ActionException("Failed to read URI's content", e);
    }
  }

  @Override
  public void complete(Database db, XMLWriter xml) throws ActionException {
    if (this.outputFile == null) return;
    this.reporter.saveCSVReport(this.outputFile);

    // write status & errors to XML
    try {
      xml.openElement("usage-report");
      try {
        // Any logged byte counts as an error; the log is decoded as UTF-8 and returned, and on
        // success only the file name, not its path, is returned.
        byte[] errors = this.log.toByteArray();
        if (errors.length > 0) {
          xml.attribute("status", "error");
          xml.element("errors", new String(errors, StandardCharsets.UTF_8));
        } else {
          xml.attribute("status", "success");
          xml.attribute("name", this.outputFile.getName());
        }
      } finally {
        xml.closeElement();
      }
    } catch (IOException e) {
      throw new ActionException("Failed to write response", e);
    }
  }

  private void initOutputFile() throws ActionException {
    File tempFolder = MemberTempFiles.getTempFolder(this.memberId, this.groupname);
    String name = "usage_report";

    // The name is fixed, so every run in the same folder uses usage_report.csv; an existing file
    // is kept rather than recreated.
    this.outputFile = new File(tempFolder, name + ".csv");
    try {
      if (!this.outputFile.exists() && !this.outputFile.createNewFile())
        throw new ActionException("Failed to create new schema file "+Files.path(tempFolder, this.outputFile));

    } catch (IOException ex) {
      // Files.path can itself throw IOException, so the nested try reports a failure to build the
      // path instead.
      try {
        throw new ActionException("Failed to create new schema file "+Files.path(tempFolder, this.outputFile)+": "+ex.getMessage(), ex);
      } catch (IOException e) {
        throw new ActionException("Failed to compute schema file's path: "+e.getMessage(), e);
      }
    }
  }

}
