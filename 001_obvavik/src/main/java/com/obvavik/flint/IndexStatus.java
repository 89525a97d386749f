/*
 * Writes an `<indexing>` XML element to the response. It holds the index status for the request's
 * group, or for every group when `ignore-group` is true, and may be followed by an XML summary of
 * the index logs. The same `ignore-group` flag picks the permission check and the scope of the
 * status. The opening tag is written before any work, and `finally` closes it on every path.
 */
package com.obvavik.flint;

import com.obvavik.flint.log.PSIndexListener;
import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;
import com.obvavik.db.model.Group;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.logback.OverallSummary;
import com.obvavik.base.logback.XLogException;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.EditURICheck;
import com.obvavik.base.permission.PermissionCheck;

import java.io.IOException;
import java.io.PrintWriter;

import org.slf4j.Logger;
import org.obvavik.flint.api.IndexListener;

/**
 * Displays the status of the <code>Index</code>.
 *
 * <p>The following parameters are supported:
 *
 * <ul>
 *   <li><code>include-logs</code> (Boolean) Whether to display the summary of the logs.
 * </ul>
 *
 */
@Requires(database = true)
public final class IndexStatus implements Generator, SingleCheck {

// Generator implementation =====================================================================

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // Covering all groups needs the admin-system check, while a single group only needs edit
    // rights on that group.
    if (req.getParameter("ignore-group", false))
      return new AdminSystemCheck();
    return new EditURICheck(req.getGroup());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    PrintWriter out = res.getPrinter();
    out.write("<indexing>");
    // Status
    try {
      // A null group asks `writeIndexStatus` for all groups.
      Group gp = req.getParameter("ignore-group", false)? null : req.getGroup();
      IndexMaster master = IndexMaster.getInstance();
      master.writeIndexStatus(req.getDatabase(), gp, out);
      // Write index logs in XML format
      if (!req.getParameter("include-logs", true)) return;
      IndexListener listener = master.getListener();
      // Only a `PSIndexListener` can feed the log summary, so any other listener gives the status
      // alone.
      if (listener instanceof PSIndexListener) {
        PSIndexListener indexLogger = (PSIndexListener) listener;
        XMLWriter xml = new XMLWriterImpl(out, true);
        OverallSummary summary = new OverallSummary(indexLogger);
        // Set restrictions
        // TODO Sort out this for non-group web-applications
        // are there any groups? -> if only one group, set by default
        if (gp != null) summary.setGroup(gp.getId());
        summary.build();
        summary.toXML(xml);
        // Flushing pushes the summary into `out` before `finally` appends the closing tag.
        xml.flush();
      }
    } catch (XLogException ex) {
      // Failures are logged and not rethrown, so the response may end with a partial body inside
      // the closing tag.
      req.getLogger(this).error("unable to generate log summary", ex);
    } catch (IOException ex) {
      Logger logger = req.getLogger(this);
      if (req.getParameter("ignore-group", false)) {
        logger.error("Failed to load all statuses", ex);
      } else {
        logger.error("Failed to load status for group {}", req.getGroup().getName(), ex);
      }
    } finally {
      out.write("</indexing>");
    }
  }

}
