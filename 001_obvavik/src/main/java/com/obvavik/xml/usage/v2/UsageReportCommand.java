/*
 * Command-line front end for the usage report. It reads the arguments into a Properties object
 * with defaults, converts them into a Parameters object and an outcome list, and hands them to
 * ReportProcessor with zipping off. Messages go to System.err or to the file named by -log, and
 * that stream is closed when main ends. Any argument problem prints the usage text and ends the
 * process with status 1.
 */
package com.obvavik.xml.usage.v2;

import com.obvavik.xml.v2.Parameters;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * <p>The class main class for the reporter. It will parse the properties from the 
 * command line arguments.
 * </p>
 * 
 */
public class UsageReportCommand {
  /** Property name */ 
  private static final String PROPERTY_OPTION             = "option";
  /** Property name */ 
  private static final String PROPERTY_INPUT              = "processing-input";
  /** Property name */ 
  private static final String PROPERTY_OUTPUT             = "processing-output";
  /** Property name */ 
  private static final String PROPERTY_MAX_TOP_RESULTS    = "max-top-results";
  /** Property name */ 
  private static final String PROPERTY_ERROR_OUTPUT       = "error-output";
  /** Property name */ 
  private static final String PROPERTY_ONLY_REPORT        = "only-report";
  /** Property name */ 
  private static final String PROPERTY_ATTRIBUTES_WANTED  = "attributes-wanted";

  /**
   * Enables the property dump in printParameters; nothing in this class sets it.
   */
  private static boolean debug = false;

  /**
   * Run the XML Reporter, with properties on the command line, no addtional
   * ones.
   * 
   * @param args command line args.
   */
  public static void main(String[] args) {
    Properties parameters = parseArgs(args);
    printParameters(parameters);
    PrintStream log = getLog(parameters);

    try{
      Parameters reportParameters = new Parameters();
      reportParameters.setAttributesValuesWanted(getAttributesWanted(parameters));
      reportParameters.setMaxTopResults(getMaxTopResults(parameters));
      reportParameters.setTitle(parameters.getProperty(PROPERTY_INPUT));
      // Only the exact string true, set by -v, turns validation on.
      reportParameters.setValidate("true".equals(parameters.getProperty("validation")));
      reportParameters.setOnlyReport(Boolean.valueOf(parameters.getProperty(PROPERTY_ONLY_REPORT)));

      File input = new File(parameters.getProperty(PROPERTY_INPUT));
      List<File> outcomes = getOutcomes(parameters);
      ReportProcessor processor = new ReportProcessor(log);
      // Without -ro the property is empty, and splitting it gives one empty id, which
      // ReportProcessor maps to FULL_XML; fc,fx gives one report per option.
      String[] options = parameters.getProperty(PROPERTY_OPTION).split(",");
      // Zipping is always off here, so the returned list is the builder's files rather than one
      // archive.
      outcomes = processor.process(input, outcomes, options, reportParameters, Boolean.FALSE);

      log.println("Report generated at: ");
      for (File file : outcomes) {
        log.println("- " + file.getAbsolutePath());
      }

      log.println("Report generated at: ");
    }catch(IOException ex){
      log.println("IOException: " + ex.getMessage());
    }finally{
      log.close();
    }
  }

  /**
   * Every property gets a default first, except attributes-wanted, which stays unset. Flags and
   * value options may come in any order, and the last argument is always taken as the input path.
   */
  private static Properties parseArgs(String[] args) {
    Properties parameters = new Properties();
    parameters.setProperty("validation", "false");
    parameters.setProperty(PROPERTY_ONLY_REPORT, "false");
    parameters.setProperty(PROPERTY_INPUT, "");
    parameters.setProperty(PROPERTY_OUTPUT, "");
    parameters.setProperty(PROPERTY_OPTION, "");
    parameters.setProperty(PROPERTY_MAX_TOP_RESULTS, "");
    parameters.setProperty(PROPERTY_ERROR_OUTPUT, "System.err");

    // The index only moves forward when an option is consumed
    int i = 0;
    do {
      if (i >= args.length)
        usage("No source file name");

      if (args[i].charAt(0) == '-') {
        if (args[i].equals("-v")) {
          parameters.setProperty("validation", "true");
          i++;
        } else if (args[i].equals("-r")) {
          parameters.setProperty(PROPERTY_ONLY_REPORT, "true");
          i++;
        } else if (args[i].equals("-o")) {
          i++;
          // Needs room for the value and the trailing input name. Example: -o out.csv in.xml has
          // length 3; after moving past -o, i is 1, 3 >= 1 + 2 passes, the value is args[1], and i
          // becomes 2.
          if (args.length < i + 2)
            usage("No output file name");

          parameters.setProperty(PROPERTY_OUTPUT, args[i++]);
        }else if (args[i].equals("-ro")) {
          i++;
          if (args.length < i + 2)
            usage("No template passed.");

          parameters.setProperty(PROPERTY_OPTION, args[i++]);
        }else if (args[i].equals("-m")) {
          i++;
          if (args.length < i + 2)
            usage("No max number of ids passed.");

          parameters.setProperty(PROPERTY_MAX_TOP_RESULTS, args[i++]);
        }else if (args[i].equals("-aw")) {
          i++;
          if (args.length < i + 2)
            usage("No attributes wanted passed.");

          parameters.setProperty(PROPERTY_ATTRIBUTES_WANTED, args[i++]);
        } else if (args[i].equals("-log")) {
          i++;
          if (args.length < i + 2)
            usage("No log file name");

          parameters.setProperty(PROPERTY_ERROR_OUTPUT, args[i++]);
        } else{
          usage("Unknown option " + args[i]);
        }
      } else if (args.length != i + 1) {
        usage("Unexpected argument " + args[i]);
      }

      // Checked after every option, so the final argument becomes the input even if it starts with
      // a dash: for -v -r, -r is taken as the file name and only validation is set.
      if (args.length == i + 1) {
        parameters.setProperty(PROPERTY_INPUT, args[i++]);
        return parameters;
      } else if (i > args.length)
        usage("No source directory/file name");
    } while (i <= args.length);

    return parameters;
  }

  /**
   * Only null and the empty string count as blank; spaces do not.
   */
  private static boolean isBlank(String text){
    boolean isBlank = false;
    if(text == null || text.isEmpty()){
      isBlank = true;
    }
    return isBlank;
  }

  /**
   * System.err is the default marker; any other value names a file opened for writing, replacing
   * its contents. If it cannot be opened, the error and stack trace go to System.err, which then
   * serves as the log.
   */
  private static PrintStream getLog(Properties parameters){
    PrintStream log = null;
    if (parameters.getProperty(PROPERTY_ERROR_OUTPUT).equals("System.err")) {
      log = System.err;
    } else {
      try {
        log = new PrintStream(new FileOutputStream(parameters.getProperty(PROPERTY_ERROR_OUTPUT)));
      } catch (IOException e) {
        log = System.err;
        log.println("Error while creating log file.");
        e.printStackTrace(log);
      }
    }
    return log;
  }

  /**
   * Blank gives 0, which ReportProcessor turns into 100; a digits-only value is parsed; anything
   * else, such as -5 or 10k, gives -1. A digit string beyond the int range makes parseInt throw
   * NumberFormatException.
   */
  private static int getMaxTopResults(Properties parameters){
    String maxNumberIDs = parameters.getProperty(PROPERTY_MAX_TOP_RESULTS);
    int max = -1;
    if(isBlank(maxNumberIDs)){
      max = 0;
    }else if(maxNumberIDs.matches("[0-9]+")){
      max = Integer.parseInt(maxNumberIDs);
    }
    return max;
  }

  /**
   * Returns null when -aw was not given, so ReportProcessor applies its default list. Parts are
   * not trimmed: "id, name" yields id and a name with a leading space.
   */
  private static String[] getAttributesWanted(Properties parameters){
    String attributesWanted = parameters.getProperty(PROPERTY_ATTRIBUTES_WANTED);
    String[] attributesWantedArray = null;
    if(!isBlank(attributesWanted)){
      attributesWantedArray = attributesWanted.split(",");
    }
    return attributesWantedArray;
  }

  /**
   * Splits the -o value on commas and drops empty parts, so a,,b gives two files; no -o gives an
   * empty list, which ReportProcessor fills with defaults.
   */
  private static List<File> getOutcomes(Properties parameters){
    String outcomePaths = parameters.getProperty(PROPERTY_OUTPUT);
    List<File> outcomes = new ArrayList<File>();
    if(outcomePaths != null && !outcomePaths.isEmpty()){
      for (String path : outcomePaths.split(",")) {
        if(!path.isEmpty()){
          outcomes.add(new File(path));
        }
      }
    }
    return outcomes;
  }

  /**
   * Print to stderr the usage arguments to run the program.
   * 
   * @param misuse The misuse of the application.
   */
  private static void usage(String misuse) {
    System.err.println("Bad Usage:");
    System.err.println(misuse);
    System.err.println("Usage: OccurenceReporter [args] <filename>");
    System.err.println("       -v = validation");
    System.err.println("       -o   <output-filename> = output file name (optional)");
    System.err.println("       -ro  <report-option> = report option (optional): fc(full-csv [default]), fx(full-xml),");
    System.err.println("            dc(document-csv), dx(document-xml), ec(element-csv),");
    System.err.println("            ac(attribute-csv),pcc(parent-children-csv), xc(xpath-csv), ");
    System.err.println("            lc(label-csv), fex (full-xlsx), sch (schematron)");
    System.err.println("       -m   <max-top-results> = The max number of URI ID that will be shows in the occurrence");
    System.err.println("                                (optional). If it is negative, it will mean that is unlimited.");
    System.err.println("       -r = report. It will just generate the report. Then in this case the");
    System.err.println("            <filename> must be the XML with the usage data. Also you will only ");
    System.err.println("            need to specify the template(Optional) and the output(Optional).");
    System.err.println("       -aw <attributes-wanted-list> = A list of attributes that the system");
    System.err.println("            should check the occurrence of their values. They must be separated by comma.");
    System.err.println("       -log <errors> = send error to specified filename");
    // Ends the JVM with status 1, so no caller of usage continues after it.
    System.exit(1);
  }

  private static void printParameters(Properties parameters) {
    if (debug) {
      System.err.println("validation:        " + parameters.getProperty("validation"));
      System.err.println(PROPERTY_ONLY_REPORT + ":       " + parameters.getProperty(PROPERTY_ONLY_REPORT));
      System.err.println(PROPERTY_INPUT + ":  " + parameters.getProperty(PROPERTY_INPUT));
      System.err.println(PROPERTY_OUTPUT + ": " + parameters.getProperty(PROPERTY_OUTPUT));
      System.err.println(PROPERTY_OPTION + ":          " + parameters.getProperty(PROPERTY_OPTION));
      System.err.println(PROPERTY_MAX_TOP_RESULTS + ":    " + parameters.getProperty(PROPERTY_MAX_TOP_RESULTS));
      System.err.println(PROPERTY_ATTRIBUTES_WANTED + ": " + parameters.getProperty(PROPERTY_ATTRIBUTES_WANTED));
      System.err.println(PROPERTY_ERROR_OUTPUT + ":      " + parameters.getProperty(PROPERTY_ERROR_OUTPUT));
    }
  }
}
