/*
 * Counts the URIs stored in the standard format and, unless the request's start_thread parameter
 * is the literal "false", starts a ResolveStandardThread that rewrites each of those documents in
 * the background. Access is limited by an AdminSystemCheck, and the response holds either the
 * thread's initial state or just the count.
 */
package com.obvavik.uri;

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
import com.obvavik.base.thread.ProcessManager;
import com.obvavik.PublicAPI;
import com.obvavik.utils.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;

import java.io.IOException;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * For each of the URIs whose format is 'ps-standard' it resolves the document
 * and replaces the original file with the resolved content.
 * 
 */
@Requires(member=true, database=true)
@PublicAPI
public final class ResolveStandard implements Generator, SingleCheck {

  @ContentPermission(AdminSystemCheck.class)
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    // A fresh AdminSystemCheck is returned for every request, so only system administrators may
    // run this generator.
    return new AdminSystemCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws GeneratorException, DatabaseException, IOException {
    Database db = req.getDatabase();
    // The total is counted here so the thread has a denominator for its progress report before it
    // starts.
    long total = DatabaseQuery.getNumberURIsStandardFormat(db);

    // Start the Thread
    if (!"false".equals(req.getParameter(StandardParameters.start_thread))) {
      ResolveStandardThread thread = ResolveStandardThread.newInstance(req.getMember().getUsername());
      thread.setTotalDocuments(total);
      ProcessManager manager = ProcessManager.getInstance();
      manager.start(thread);
      XMLWriter xml = res.getXMLWriter();
      xml.openElement("standard-resolution");
      thread.toXML(xml);
      xml.closeElement();
      // The status is ACCEPTED because the rewriting goes on after this response has been sent.
      res.setStatus(GeneratorStatus.ACCEPTED);
    } else {
      XMLWriter xml = res.getXMLWriter();
      // In count-only mode, nothing is started and no status is set.
      xml.element("total-uris", Long.toString(total));
    }

  }

}
