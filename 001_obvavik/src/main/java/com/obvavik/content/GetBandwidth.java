package com.obvavik.content;

import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.UnforeseenException;
import com.obvavik.common.util.ISO8601;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewGroupCheck;
import com.obvavik.base.rule.GroupURIRule;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Provide a report on the Bandwidth used by a host, by default for the last month.
 */
public final class GetBandwidth implements Generator, SingleCheck {

  /**
   * Checks that the log file has the right format.
   */
  private static final Pattern LOG_FILE_NAME_PATTERN = Pattern.compile("^usage\\.(\\d{4}-\\d{2}-\\d{2}).log$");

  /**
   * Checks that the log lines are correctly formatted.
   */
  private static final Pattern LOG_FILE_LINE_PATTERN = Pattern.compile("^\\[(.*?)\\] \\[(.*?)\\] \\[(.*?)\\] (\\d+)$");

  /**
   * Without a group, only system administrators may see the report. With a group, anyone who can
   * view that group may.
   */
  @Override
  @SuppressWarnings("deprecation")
  @ContentPermission(ViewGroupCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    Group gp = req.getGroup();
    if (gp == null)
      return new AdminSystemCheck();
    return new ViewGroupCheck(gp);
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    // the host name is either given as a parameter, or the host of the group's default URI, or this host
    String host = req.getParameter("host");
    Group gp = req.getGroup();
    // An explicit host parameter is only honoured without a group; with a group, the group's
    // default URI is used.
    if (gp != null) {
      host = null;
      GroupURI guri = GroupURIRule.getDefaultGroupURI(gp);
      if (guri != null) {
        host = guri.getHost().getName();
      }
    }
    if (host == null) {
      host = req.getHostName();
    }
    // find from and to dates
    String fromParam = req.getParameter("from");
    Date from;
    if (fromParam != null) {
      try {
        // An unparsable date falls back silently to the default, one month ago, rather than
        // failing the request.
        from = ISO8601.CALENDAR_DATE.parse(fromParam);
      } catch (ParseException e) {
        from = lastMonth();
      }
    } else {
      from = lastMonth();
    }
    String toParam = req.getParameter("to");
    Date to;
    if (toParam != null) {
      try {
        // An unparsable end date falls back to now.
        to = ISO8601.CALENDAR_DATE.parse(toParam);
      } catch (ParseException e) {
        to = new Date();
      }
    } else {
      to = new Date();
    }

    String location = "WEB-INF"+ File.separator+"logs"+File.separator+"usage";

    File base = new File(Settings.getContextPath(), location);
    File dir = new File(base, host);

    // The host comes from the request, so a value like "../x" could resolve outside the usage
    // folder. Such hosts get no log files and a size of 0.
    File[] logs = isWithin(base, dir) ? loadLogFiles(dir, from, to) : null;

    long size = 0;
    // A null listing (folder missing or rejected) still gives a successful response with size 0.
    for (int i = 0; logs != null && i < logs.length; i++) {
      size += computeSize(logs[i]);
    }
    XMLWriter xml = new XMLWriterImpl(res.getPrinter());
    xml.openElement("root", true);
    xml.element("status", "success");
    xml.element("host", host);
    xml.element("from", ISO8601.CALENDAR_DATE.format(from.getTime()));
    xml.element("to", ISO8601.CALENDAR_DATE.format(to.getTime()));
    xml.element("size", String.valueOf(size));
    xml.closeElement();
  }

  /**
   * Indicates whether a file is located below the specified base directory.
   *
   * @param base The base directory.
   * @param file The file to check.
   *
   * @return <code>true</code> if the file is located inside the base directory.
   *
   * @throws IOException should an error occur while resolving the paths.
   */
  private static boolean isWithin(File base, File file) throws IOException {
    String basePath = base.getCanonicalPath();
    String path = file.getCanonicalPath();
    // The separator is appended so that a sibling such as "usage2" does not count as inside
    // "usage". The base directory itself is not counted as within.
    return path.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
  }

  /**
   * @return The start of the day one month ago from now.
   */
  private static Date lastMonth() {
    Calendar lastMonth = Calendar.getInstance();
    // Calendar clamps the day of month, so March 31 becomes the last day of February.
    lastMonth.add(Calendar.MONTH, -1);
    lastMonth.set(Calendar.HOUR_OF_DAY, 0);
    lastMonth.set(Calendar.MINUTE, 0);
    lastMonth.set(Calendar.SECOND, 0);
    lastMonth.set(Calendar.MILLISECOND, 0);
    return lastMonth.getTime();
  }

  /**
   * Compute the number of bytes represented in a log file.
   * 
   * @param logFile the log file on which the computations will be performed.
   * 
   * @return the sum of the sizes listed in the file.
   * 
   * @throws IOException should an error occur.
   */
  private static Long computeSize(File logFile) throws IOException {
    long total = 0;
    BufferedReader reader = new BufferedReader(new FileReader(logFile));
    try {
      String line;
      while ((line = reader.readLine()) != null) {
        Matcher m = LOG_FILE_LINE_PATTERN.matcher(line);
        // Lines not in the "[..] [..] [..] n" format are skipped. For example, "[a] [b] [c] 512"
        // adds 512.
        if (m.find()) {
          try {
            total += Long.parseLong(m.group(4));
          } catch (NumberFormatException ex) {
            // Digits too large for a long fail here and abort the whole report.
            throw new UnforeseenException(ex);
          }
        }
      }
    } finally {
      reader.close();
    }
    return total;
  }

  /**
   * Retrieves the log files in a specific directory.
   * 
   * <p>If the files listed are correctly formatted but do not fall in the desired date range,
   * they are excluded.
   * 
   * @param dir  The directory where the log files are stored.
   * @param from The start date of the range.
   * @param to   The end date of the range.
   * 
   * @return an array of files.
   */
  private File[] loadLogFiles(File dir, final Date from, final Date to) {
    return dir.listFiles(new FileFilter() {
      @Override
      public boolean accept(File file) {
        Matcher m = LOG_FILE_NAME_PATTERN.matcher(file.getName());
        // Only files named usage.YYYY-MM-DD.log are counted.
        if (!m.find()) {
          return false;
        }
        Date d;
        try {
          d = ISO8601.CALENDAR_DATE.parse(m.group(1));
        } catch (ParseException e) {
          return false;
        }
        // Both ends of the range are inclusive.
        if ((d.after(from) || d.equals(from)) && (d.before(to) || d.equals(to))) {
          return true;
        }
        return false;
      }
    });
  }

}
