package com.obvavik.group;

import com.obvavik.base.GroupProperties;
import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorException;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.PublicAPI;
import com.obvavik.utils.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;

import java.io.IOException;
import java.util.Collection;
import java.util.Properties;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * A background service that converts the resources managed by this group to the PSML format
 *
 *
 */
@Requires(group = true, member = true, database = true)
@PublicAPI
public final class ConvertToPSML implements Generator, SingleCheck  {

  @Override
  @ContentPermission(AdminSystemCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    // Only system administrators may run or estimate a conversion.
    return new AdminSystemCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws GeneratorException, DatabaseException, IOException {
    Database db = req.getDatabase();
    long unarchived = 0;
    long archived = 0;
    int total_groups = 0;
    // Do we want to convert one group or one project
    if ("true".equals(req.getParameter(StandardParameters.projectgroups))) {
      Collection<Group> groups = DatabaseQuery.getGroupsByOwnerDirectoryNonArchivedCol(db, req.getGroup().getName());
      for (Group group : groups) {
        // Check the group supports the Standard format
        Properties props = GroupProperties.get(db, group);
        if ("true".equals(props.get("supportStandardFormat")) && !group.getName().equals(req.getGroup().getName())) {
          GroupURI guri = GroupURIRule.getDefaultGroupURI(group);
          if (guri != null) {
            unarchived += computeTotalURIsUnarchived(db, guri);
            archived += computeTotalURIsArchived(db, guri);
          }
          // A qualifying group is counted even when it has no default URI and adds no URIs.
          total_groups++;
        }
      }
    } else {
      // Compute estimate of total number of uris to convert
      GroupURI guri = GroupURIRule.getDefaultGroupURI(req.getGroup());
      if (guri != null) {
        unarchived += computeTotalURIsUnarchived(db, guri);
        archived += computeTotalURIsArchived(db, guri);
      }
      total_groups++;
    }
    // The thread starts unless start_thread is exactly "false"; a missing parameter starts it.
    if (!"false".equals(req.getParameter(StandardParameters.start_thread))) {
      // Create new process for migration
      ConvertToPSMLThread thread = ConvertToPSMLThread.newInstance(req.getMember().getUsername(), req.getGroup());
      // Handle request to only validate resources
      thread.setValidateOnly(req.getParameter(StandardParameters.validateonly, true));
      thread.setProjectGroups(req.getParameter(StandardParameters.projectgroups, false));
      // The combined count is only an estimate taken before the thread runs.
      thread.setTotalDocuments(unarchived + archived);
      // Start thread
      ProcessManager manager = ProcessManager.getInstance();
      manager.start(thread);
      // Return info about thread
      XMLWriter xml = res.getXMLWriter();
      xml.openElement("psml-conversion");
      thread.toXML(xml);
      xml.closeElement();
      // ACCEPTED because the conversion carries on in the background after this response.
      res.setStatus(GeneratorStatus.ACCEPTED);
    } else {
      // Only provide estimates of total number of URIs
      XMLWriter xml = res.getXMLWriter();
      xml.openElement("total-uris");
      xml.attribute("unarchived", Long.toString(unarchived));
      xml.attribute("archived", Long.toString(archived));
      xml.attribute("groups", Long.toString(total_groups));
      xml.closeElement();
    }
  }

  /**
   * Get total number of non-archived URIs that need to be converted
   * @param db The database
   * @param guri The default group URI
   * @return the total number of non-archived URIs that need to be converted
   * @throws DatabaseException If thrown by the database
   */
  private Long computeTotalURIsUnarchived(Database db, GroupURI guri) throws DatabaseException {
    // Callers in process check for null first, so -1 never reaches the totals.
    if (guri == null) return Long.valueOf(-1);
    return DatabaseQuery.getNumberURIsByGroupURIIgnoreArchiveFormatsCol(db, guri, null, ConvertToPSMLThread.URI_FORMATS);
  }

  /**
   * Get total number of archived URIs that need to be converted
   * @param db The database
   * @param guri The default group URI
   * @return the total number of archived URIs that need to be converted
   * @throws DatabaseException If thrown by the database
   */
  private Long computeTotalURIsArchived(Database db, GroupURI guri) throws DatabaseException {
    if (guri == null) return -1L;
    return DatabaseQuery.getNumberURIsByGroupURIArchivedFormatsCol(db, guri, ConvertToPSMLThread.URI_FORMATS);
  }

}
