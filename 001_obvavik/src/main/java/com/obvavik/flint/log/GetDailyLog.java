/*
 * Serves a daily summary of index log events as XML, for a single group or, when allgroups is
 * "true", for every group. Permission follows the same switch: allgroups needs system admin
 * rights, otherwise edit rights on the request's group are required. The summary reads from the
 * index master's listener and works only when that listener is an XLoggerAdaptor. The date
 * parameter selects the day, and it defaults to today when it is absent or is the literal "today".
 */
package com.obvavik.flint.log;

import com.obvavik.PublicAPI;
import com.obvavik.flint.IndexMaster;
import com.obvavik.utils.StandardParameters;
import com.obvavik.db.DatabaseException;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.logback.DailySummary;
import com.obvavik.base.logback.XLogException;
import com.obvavik.base.logback.XLoggerAdaptor;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.EditURICheck;
import com.obvavik.base.permission.PermissionCheck;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.ParseException;

import org.obvavik.flint.api.IndexListener;
import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;

@PublicAPI
public final class GetDailyLog implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    // Only the exact string "true" selects the all-groups check; any other value falls back to the
    // group check.
    if ("true".equals(req.getParameter(StandardParameters.allgroups))) return new AdminSystemCheck();
    return new EditURICheck(req.getGroup());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    String date = req.getParameter(StandardParameters.date);
    PrintWriter out = res.getPrinter();
    XMLWriter xml = new XMLWriterImpl(out, true);
    IndexMaster master = IndexMaster.getInstance();
    IndexListener listener = master.getListener();
    // With any other listener the method returns before writing or flushing anything, and it sets
    // no error status.
    if (!(listener instanceof XLoggerAdaptor)) return;
    XLoggerAdaptor logger = (XLoggerAdaptor)listener;
    DailySummary summary = new DailySummary(logger);

    try {
      // Target date
      // If no date is provided, we assume today
      if (date != null && !"today".equals(date)) {
        // An unparseable value throws ParseException here, which is caught below and becomes a
        // bad-request error.
        summary.setDate(date);
      }

      if ("true".equals(req.getParameter(StandardParameters.allgroups))) {
        summary.build();
        summary.toXML(xml);
      } else if(req.getGroup() != null) {
        summary.setGroup(req.getGroup().getId());
        summary.build();
        summary.toXML(xml);
      } else {
        // Reached when allgroups is not "true" and the request has no group, so there is no scope
        // to summarise.
        res.setError(GeneratorStatus.BAD_REQUEST, "No group specified");
      }
    } catch (ParseException ex) {
      req.getLogger(this).error("Could not parse date", ex);
      res.setError(GeneratorStatus.BAD_REQUEST, "Unparseable date '" + date + "'");
    } catch (XLogException ex) {
      // Logged, then raised so the response does not report success.
      req.getLogger(this).error("Unable to generate log summary", ex);
      throw new IOException("Unable to generate log summary", ex);
    }

    // Runs on every path that leaves the try normally, so handled errors still flush whatever XML was written.
    xml.flush();
  }

}
