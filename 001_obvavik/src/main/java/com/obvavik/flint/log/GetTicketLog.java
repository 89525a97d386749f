/*
 * Serves the log entries of one ticket as XML, read from the PSIndexListener registered with the
 * index master. The ticket parameter is required. Optional parameters control the day, whether
 * info entries are included, single-day versus multi-day scanning, and pagination. Permission
 * mirrors the daily log: allgroups needs admin rights, otherwise edit rights on the group, and the
 * group then also filters the log. Date parse errors map to a bad request, and I/O errors map to a
 * server error carrying the exception message.
 */
package com.obvavik.flint.log;

import com.obvavik.flint.IndexMaster;
import com.obvavik.utils.StandardParameters;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.logback.TicketLog;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.EditURICheck;
import com.obvavik.base.permission.PermissionCheck;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.ParseException;

import org.obvavik.flint.api.IndexListener;
import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;

@Requires(parameters="ticket")
public final class GetTicketLog implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    if ("true".equals(req.getParameter(StandardParameters.allgroups))) return new AdminSystemCheck();
    return new EditURICheck(req.getGroup());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    boolean allgroups = "true".equals(req.getParameter(StandardParameters.allgroups));
    String ticket = req.getParameter(StandardParameters.ticket);
    String date = req.getParameter(StandardParameters.date);
    // Both flags default to true when the parameter is absent.
    boolean singleDay = req.getParameter(StandardParameters.single_day, true);
    boolean includeInfo = req.getParameter(StandardParameters.include_info, true);
    // -1 marks an absent value. Pagination is applied when either value is positive; for example,
    // page=2 alone passes (2, -1).
    long page = req.getParameter(StandardParameters.page, -1L);
    long pagesize = req.getParameter(StandardParameters.pagesize, -1L);

    try {
      IndexMaster master = IndexMaster.getInstance();
      IndexListener listener = master.getListener();
      // Returns an empty response with no error when the listener is of another type.
      if (!(listener instanceof PSIndexListener)) return;
      PSIndexListener indexLogger = (PSIndexListener)listener;
      // A null group filter means entries from every group, which happens when allgroups is "true"
      // or the request has no group.
      TicketLog log = new TicketLog(indexLogger, ticket, (!allgroups && req.getGroup() != null)? req.getGroup().getId() : null, null);
      log.setIncludeInfo(includeInfo);
      // single_day is inverted here; with the default of true, only one day is read.
      log.setMultipleDays(!singleDay);
      log.setSingleDayContinueAfterNoEventsFound(true);
      if (page > 0 || pagesize > 0) {
        // intValue narrows each long, so values beyond the int range wrap around.
        log.setPagination(Long.valueOf(page).intValue(), Long.valueOf(pagesize).intValue());
      }

      // Target date
      // If no date is provided, we assume today
      if (date != null && !"today".equals(date)) {
        log.setDate(date);
      }

      // Load the log using the ticket
      PrintWriter writer = res.getPrinter();
      XMLWriter xml = new XMLWriterImpl(writer);
      log.toXML(xml);
      xml.flush();
    } catch (ParseException ex) {
      req.getLogger(this).error("Could not parse date", ex);
      res.setError(GeneratorStatus.BAD_REQUEST, "Unparseable date '" + date + "'");
    } catch (IOException ex) {
      req.getLogger(this).error("Unable to load log file", ex);
      res.setError(GeneratorStatus.SERVER_ERROR, ex.getMessage());
    }
  }
}
