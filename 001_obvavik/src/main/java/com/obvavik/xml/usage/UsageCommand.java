/*
 * Command-line entry point that turns the arguments into a Properties map, resolves the input,
 * output, schema and template from it, and then drives a UsageReportBuilder. parseArgs fills in
 * defaults and option values, and the get* helpers turn them into files or values. After parsing
 * each input file, main picks one result: a usage schema file, a saved report, or a listing on the
 * console. With -r nothing is parsed, and the report is built from an existing XML data file given
 * as the input. Argument errors end the process through usage, while an XMLToolsException from any
 * step is written to the log.
 */
package com.obvavik.xml.usage;

import com.obvavik.xml.Constants;
import com.obvavik.xml.XMLToolsException;
import com.obvavik.xml.usage.model.OccurrenceTable;
import com.obvavik.xml.xslt.XSLTTemplate;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class UsageCommand {

  /**
   * Keys of the Properties map shared by parseArgs and the get* helpers; the validation flag uses
   * the literal key "validation" instead of a constant.
   */
  private static final String PROPERTY_TEMPLATE = "template";

  private static final String PROPERTY_USAGE_SCHEMA = "usage-schema";

  private static final String PROPERTY_INPUT = "processing-input";

  private static final String PROPERTY_OUTPUT = "processing-output";

  private static final String PROPERTY_MAX_NUMBER_IDS = "max-number-ids";

  private static final String PROPERTY_ERROR_OUTPUT = "error-output";

  private static final String PROPERTY_ONLY_REPORT = "only-report";

  private static final String PROPERTY_ATTRIBUTES_WANTED = "attributes-wanted";

  /**
   * Used by getInputs so that a directory input adds only the children that
   * UsageReportBuilder.isXML accepts; listFiles applies it to direct children only.
   */
  private static final FileFilter ONLY_XML_FILES = new FileFilter() {
    @Override
    public boolean accept(File f) {
      return UsageReportBuilder.isXML(f);
    }
  };

  /**
   * For debugging.
   */
  private static boolean debug = false;

  /**
   * Main shell method
   */
  public static void main(String[] args) {
    Properties parameters = parseArgs(args);
    printParameters(parameters);

    // The log comes from -log or defaults to System.err, and it is closed at the end even when it
    // is System.err.
    PrintStream log = getLog(parameters);
    try {
      UsageReportBuilder reporter = null;
      // Boolean.valueOf is true only for "true" in any letter case, and parseArgs always stores
      // "true" or "false" here.
      boolean onlyReport = Boolean.valueOf(parameters.getProperty(PROPERTY_ONLY_REPORT));

      // getMaxNumberIds gives 0 when -m is absent and -1 when it is not a plain digit string, so
      // both, and an explicit 0, use the no-argument constructor; only a positive count is passed
      // on. For example, "-m 25" gives new UsageReportBuilder(25), while "-m -5" gives -1 and the
      // default builder.
      int maxNumberIDs = getMaxNumberIds(parameters);
      if(maxNumberIDs <= 0){
        reporter = new UsageReportBuilder();
      }else{
        if(maxNumberIDs > 0){
          reporter = new UsageReportBuilder(maxNumberIDs);
        }
      }
      reporter.setValidate("true".equals(parameters.getProperty("validation")));
      reporter.setLog(log);

      File usageSchema = getSchema(parameters);
      XSLTTemplate template = getTemplate(parameters);
      // getOutput, and getXMLOutput outside report-only mode, create their files on disk if they
      // are absent, before any input is parsed.
      File xmlFile = getXMLOutput(parameters, onlyReport);
      File csvFile = getOutput(parameters);
      // With the documents-XML template, saveReport gets no CSV file, and generateReportFile then
      // logs the XML file's folder.
      if(XSLTTemplate.DOCUMENTS_XML.equals(template) && csvFile != null) {
        csvFile = null;
      }
      // Without -aw the defaults from Constants apply; otherwise the value is split on commas with
      // no trimming, so "a, b" yields "a" and " b".
      String[] attributesWanted = getAttributesWanted(parameters);
      reporter.setAttributesValuesWanted(attributesWanted);

      // if only report, it would not have to process the files just generate the report
      if(!onlyReport){
        // The title is the raw input argument, which may be a file or a directory path.
        reporter.setTitle(parameters.getProperty(PROPERTY_INPUT));

        String filesMsg;

        List<File> inputs = getInputs(parameters);
        for (File f : inputs) {
          reporter.parseFile(f);
        }
        // This message only counts the files found and is used only for the console listing.
        filesMsg = inputs.size() + " files parsed";
        // Precedence: a usage schema (-u) wins over an output file (-o), and with neither the
        // results go to standard output; the file returned by complete replaces xmlFile before
        // saving.
        if(usageSchema != null) {
          reporter.saveSchematronFile(usageSchema);
          log.println("Usage schema saved as " + usageSchema.getAbsolutePath());
        }else if(xmlFile != null){
          xmlFile = reporter.complete(xmlFile);
          generateReportFile(reporter, template, xmlFile, csvFile, log);
        }else{
          displayReporterResults(reporter, filesMsg, System.out);
        }
      }else{
        // In report-only mode xmlFile is the input data file checked by getXMLOutput, and csvFile
        // comes from -o when it is given.
        generateReportFile(reporter, template, xmlFile, csvFile, log);
      }
    } catch (XMLToolsException xte) {
      // An XMLToolsException is reduced to its message on one log line.
      log.println("Tool Exception: " + xte.getMessage());
    }
    log.close();
  }

  /**
   * Saves through the builder and logs where the report went: the CSV path when there is one,
   * otherwise the folder that contains xmlFile.
   */
  private static void generateReportFile(UsageReportBuilder reporter,
      XSLTTemplate template, File xmlFile, File csvFile, PrintStream log){
    reporter.saveReport(template, xmlFile, csvFile);
    if(csvFile == null){
      log.println("Usage report saved in " + xmlFile.getParentFile().getAbsolutePath());
    }else{
      log.println("Usage report saved in " + csvFile.getAbsolutePath());
    }
  }

  /**
   * The path parameter receives main's "N files parsed" message, not a path. Section headings go
   * to System.out and rows go to out, which is the same stream for the call from main.
   */
  private static void displayReporterResults(UsageReportBuilder builder, String path, PrintStream out){
    out.println("");
    out.println("File(s): " + path);
    out.println("Prefix Mappings:");
    UsageReport report  = builder.getReport();
    Map<String, String >prefixMappings = builder.getReporter().getPrefixMappings();
    for(Map.Entry<String, String>ns: prefixMappings.entrySet()){
      out.println("  xmlns:" + ns.getKey() + " = " + ns.getValue());
    }
    System.out.println("Xpaths:");
    displayOccurrenceTable(report.getXpaths(), out);

    System.out.println("Children:");
    displayOccurrenceTable(report.getChildren(), out);

    System.out.println("Attributes:");
    displayOccurrenceTable(report.getAttributes(), out);

    System.out.println("Elements:");
    displayOccurrenceTable(report.getElements(), out);

    System.out.println("Number of Element Encountered: " + builder.getReporter().getNumberOfElements());
  }

  /**
   * Prints one line per key, e.g. "  para x12" for the key para with an occurrence of 12.
   */
  private static void displayOccurrenceTable(OccurrenceTable ot, PrintStream out){
    for(String element: ot.getKeys()){
      out.println("  " + element + " x" + ot.getOccurrence(element));
    }
  }

  /**
   * Parse command line arguments
   */
  private static Properties parseArgs(String[] args) {
    // Defaults come first so every key except attributes-wanted is non-null for the helpers; an
    // empty string means "not given", and "System.err" is a marker that getLog checks for.
    Properties parameters = new Properties();
    parameters.setProperty("validation", "false");
    parameters.setProperty(PROPERTY_ONLY_REPORT, "false");
    parameters.setProperty(PROPERTY_USAGE_SCHEMA, "");
    parameters.setProperty(PROPERTY_INPUT, "");
    parameters.setProperty(PROPERTY_OUTPUT, "");
    parameters.setProperty(PROPERTY_TEMPLATE, "");
    parameters.setProperty(PROPERTY_MAX_NUMBER_IDS, "");
    parameters.setProperty(PROPERTY_ERROR_OUTPUT, "System.err");

    // Walks the options left to right, and the last argument is always the input path. For "-o
    // out.csv -v dir": -o takes out.csv and i becomes 2, -v moves i to 3, and since the length 4
    // equals i+1, dir becomes the input.
    int i = 0;
    while (true) {
      // usage exits, so an empty argument list, or options with no trailing input such as just
      // "-v", stop here.
      if (i >= args.length) usage("No source file name");

      if (args[i].charAt(0) == '-') {
        if (args[i].equals("-v")) {
          parameters.setProperty("validation", "true");
          i++;
        } else if (args[i].equals("-r")) {
          parameters.setProperty(PROPERTY_ONLY_REPORT, "true");
          i++;
        } else if (args[i].equals("-u")) {
          i++;
          // The check needs both the option value and a trailing input name, so "-o out.csv" on
          // its own is rejected as "No output file name".
          if (args.length < i + 2) usage("No usage schema file name");
          parameters.setProperty(PROPERTY_USAGE_SCHEMA, args[i++]);
        } else if (args[i].equals("-o")) {
          i++;
          if (args.length < i + 2) usage("No output file name");
          parameters.setProperty(PROPERTY_OUTPUT, args[i++]);
        } else if (args[i].equals("-t")) {
          i++;
          if (args.length < i + 2) usage("No template passed.");
          parameters.setProperty(PROPERTY_TEMPLATE, args[i++]);
        } else if (args[i].equals("-m")) {
          i++;
          if (args.length < i + 2) usage("No max number of ids passed.");
          parameters.setProperty(PROPERTY_MAX_NUMBER_IDS, args[i++]);
        } else if (args[i].equals("-aw")) {
          i++;
          if (args.length < i + 2) usage("No attributes wanted passed.");
          parameters.setProperty(PROPERTY_ATTRIBUTES_WANTED, args[i++]);
        } else if (args[i].equals("-log")) {
          i++;
          if (args.length < i + 2) usage("No log file name");
          parameters.setProperty(PROPERTY_ERROR_OUTPUT, args[i++]);
        } else {
          usage("Unknown option " + args[i]);
        }
      } else if (args.length != i + 1) {
        // A non-option argument anywhere except the last position stops the run.
        usage("Unexpected argument " + args[i]);
      }

      if (args.length == i + 1) {
        parameters.setProperty(PROPERTY_INPUT, args[i++]);
        break;
      } else if (i > args.length) {
        usage("No source directory/file name");
      }
      if (i > args.length) {
        break;
      }
    }

    return parameters;
  }

  /**
   * Only null and "" count as blank; a value of only spaces is kept as given.
   */
  private static boolean isBlank(String text){
    boolean isBlank = false;
    if(text == null || text.isEmpty()){
      isBlank = true;
    }
    return isBlank;
  }

  private static PrintStream getLog(Properties parameters){
    PrintStream log;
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
   * A blank value gives 0, a plain digit string gives its value, and anything else (a sign,
   * letters, spaces) gives -1; digits beyond the int range make Integer.parseInt throw
   * NumberFormatException.
   */
  private static int getMaxNumberIds(Properties parameters){
    String maxNumberIDs = parameters.getProperty(PROPERTY_MAX_NUMBER_IDS);
    int max = -1;
    if(isBlank(maxNumberIDs)){
      max = 0;
    }else if(maxNumberIDs.matches("[0-9]+")){
      max = Integer.parseInt(maxNumberIDs);
    }
    return max;
  }

  private static String[] getAttributesWanted(Properties parameters){
    String attributesWanted = parameters.getProperty(PROPERTY_ATTRIBUTES_WANTED);
    String[] attributesWantedArray = null;
    if(isBlank(attributesWanted)){
      attributesWantedArray = Constants.DEFAULT_ATTRIBUTES_WANTED;
    }else{
      attributesWantedArray = attributesWanted.split(",");
    }
    return attributesWantedArray;
  }

  /**
   * A given path is created as an empty file if it is missing, so a location that cannot be
   * written fails with XMLToolsException before any input is parsed.
   */
  private static File getSchema(Properties parameters){
    String usageSchemaProp = parameters.getProperty(PROPERTY_USAGE_SCHEMA);
    File usageSchema = null;
    if (usageSchemaProp != null && !usageSchemaProp.isEmpty()) {
      usageSchema = new File(usageSchemaProp);
      try {
        if (!usageSchema.exists() && !usageSchema.createNewFile()) {
          throw new XMLToolsException("Invalid usage schema file.");
        }
      } catch (IOException e) {
        throw new XMLToolsException("Invalid usage schema file: " + e.getMessage(), e);
      }
    }
    return usageSchema;
  }

  /**
   * In report-only mode the path comes from the input argument and must already exist, not be a
   * directory and contain ".xml". Otherwise it is the -o path with every ".csv" replaced by
   * ".xml", created if missing; for example, "-o report.csv" gives report.xml next to report.csv.
   */
  private static File getXMLOutput(Properties parameters, boolean onlyReport){
    String xmlProp = parameters.getProperty(PROPERTY_OUTPUT);
    if(onlyReport){
      xmlProp = parameters.getProperty(PROPERTY_INPUT);
    }else{
      xmlProp = parameters.getProperty(PROPERTY_OUTPUT);
    }
    File xmlFile = null;
    if (xmlProp != null && !xmlProp.isEmpty()) {
      xmlFile = new File(xmlProp.replace(".csv", ".xml"));
      try {
        // Short-circuit evaluation means that in report-only mode a missing file fails at once,
        // without createNewFile being tried.
        if (!xmlFile.exists() && (onlyReport || !xmlFile.createNewFile())) {
          throw new XMLToolsException("Invalid XML output file.");
        }
        if(onlyReport){
          if(xmlFile.isDirectory() || !xmlFile.getPath().contains(".xml")){
            throw new XMLToolsException("When it is just to generate the report. The input must be an xml file.");
          }
        }
      } catch (IOException e) {
        throw new XMLToolsException("Invalid XML output file: " + e.getMessage(), e);
      }
    }
    return xmlFile;
  }

  /**
   * Uses the same -o path with ".xml" replaced by ".csv" and creates the file if it is missing; a
   * directory yields null, so the report log falls back to the XML file's folder.
   */
  private static File getOutput(Properties parameters){
    String csvProp = parameters.getProperty(PROPERTY_OUTPUT);
    File csvFile = null;
    if (csvProp != null && !csvProp.isEmpty()) {
      csvFile = new File(csvProp.replace(".xml", ".csv"));
      try {
        if (!csvFile.exists() && !csvFile.createNewFile()) {
          throw new XMLToolsException("Invalid CSV output file.");
        }
        if(csvFile.isDirectory()){
          csvFile = null;
        }
      } catch (IOException e) {
        throw new XMLToolsException("Invalid CSV output file: " + e.getMessage(), e);
      }
    }
    return csvFile;
  }

  /**
   * A blank id means no template, and null is passed on to saveReport; an id that XSLTTemplate.get
   * does not recognise stops the run with XMLToolsException.
   */
  private static XSLTTemplate getTemplate(Properties parameters){
    XSLTTemplate template = null;
    String templateId = parameters.getProperty(PROPERTY_TEMPLATE);
    if(!isBlank(templateId)){
      template = XSLTTemplate.get(templateId);
      if(template == null){
        throw new XMLToolsException("The template is invalid.");
      }
    }
    return template;
  }

  /**
   * A directory gives its direct XML children, or none if listFiles returns null; a single file
   * must pass isXML, or usage exits. The order of files from a directory is whatever listFiles
   * returns.
   */
  private static List<File> getInputs(Properties parameters){
    List<File> inputs = new ArrayList<File>();
    String inputParam = parameters.getProperty(PROPERTY_INPUT);
    File input = new File(inputParam);
    if (input.isDirectory()) {
      File[] files = input.listFiles(ONLY_XML_FILES);
      if (files != null) {
        for (File f : files) {
          inputs.add(f);
        }
      }
    } else {
      if (UsageReportBuilder.isXML(input)) {
        inputs.add(input);
      } else {
        usage(" Wrong input (" + inputParam + ")");
        // just in case usage does not exit
        throw new XMLToolsException(" Wrong input (" + inputParam + ")");
      }
    }
    return inputs;
  }

  /**
   * Prints the message and the option summary to System.err and exits with status 1, so callers
   * never continue past it.
   */
  private static void usage(String misuse) {
    System.err.println("Bad Usage:");
    System.err.println(misuse);
    System.err.println("Usage: OccurenceReporter [args] <filename>");
    System.err.println("       -v = validation");
    System.err.println("       -u   <usage-filename> = usage schema file to create");
    System.err.println("       -o   <output-filename> = output file name (optional)");
    System.err.println("       -t   <template> = Template option (optional): fc(full-csv), fx(full-xml),");
    System.err.println("            dc(document-csv), dx(document-xml), ec(element-csv),");
    System.err.println("            ac(attribute-csv),pcc(parent-children-csv), xc(xpath-csv)");
    System.err.println("            and lc(label-csv)");
    System.err.println("       -m   <max-numbers-ids> = The max number of URI ID that will be shows in the occurrence (optional).");
    System.err.println("                                If it is negative, it will mean that is unlimited.");
    System.err.println("       -r = report. It will just generate the report. Then in this case the");
    System.err.println("            <filename> must be the XML with the usage data. Also you will only ");
    System.err.println("            need to specify the template(Optional) and the output(Optional).");
    System.err.println("       -aw <attributes-wanted-list> = A list of attributes that the system");
    System.err.println("            should check the occurrence of their values. They must be separated by comma.");
    System.err.println("       -log <errors> = send error to specified filename");
    System.exit(1);
  }

  /**
   * Prints only when the debug field is true.
   */
  private static void printParameters(Properties parameters){
    if(debug){
      System.err.println("validation:        " + parameters.getProperty("validation"));
      System.err.println("only-report:       " + parameters.getProperty(PROPERTY_ONLY_REPORT));
      System.err.println("usage-schema:      " + parameters.getProperty(PROPERTY_USAGE_SCHEMA));
      System.err.println("processing-input:  " + parameters.getProperty(PROPERTY_INPUT));
      System.err.println("processing-output: " + parameters.getProperty(PROPERTY_OUTPUT));
      System.err.println("template:          " + parameters.getProperty(PROPERTY_TEMPLATE));
      System.err.println("max-number-ids:    " + parameters.getProperty(PROPERTY_MAX_NUMBER_IDS));
      System.err.println("attributes-wanted: " + parameters.getProperty(PROPERTY_ATTRIBUTES_WANTED));
      System.err.println("error-output:      " + parameters.getProperty(PROPERTY_ERROR_OUTPUT));
    }
  }
}
