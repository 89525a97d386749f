/*
 * Runs the v2 usage-report pipeline. An input file or folder becomes a list of XML inputs, option
 * ids become Option values, and missing parameters and output files get defaults before everything
 * goes to DefaultReportBuilder. The handler that collects the data comes from the first option
 * only, while every option adds its own transformer and its own outcome file, matched by position.
 * When zipping is asked for, the built files are packed into one archive and only that archive is
 * returned.
 */
package com.obvavik.xml.usage.v2;

import com.obvavik.xml.Constants;
import com.obvavik.xml.XMLToolsException;
import com.obvavik.xml.usage.UsageReportBuilder;
import com.obvavik.xml.usage.v2.builder.DefaultReportBuilder;
import com.obvavik.xml.usage.v2.handler.ReportHandler;
import com.obvavik.xml.usage.v2.model.ReportDataModel;
import com.obvavik.xml.util.FileUtils;
import com.obvavik.xml.util.ZipIt;
import com.obvavik.xml.v2.Option;
import com.obvavik.xml.v2.Parameters;
import com.obvavik.xml.v2.handler.HandlerFactory;
import com.obvavik.xml.v2.transformer.BaseTransformer;
import com.obvavik.xml.v2.transformer.TransformerFactory;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

/**
 * This class will process the report using the new version (v2).
 * 
 * <p>It will generated them by calling {@link DefaultReportBuilder} for the
 * basics XML report and then the implementations of {@link BaseTransformer} for reports 
 * or any other extra output format.
 * </p>
 * 
 */
public class ReportProcessor {
  /**
   * Receives progress and error messages; the same stream is also handed to the report builder.
   */
  private PrintStream log;

  public ReportProcessor(PrintStream log){
    this.log = log;
  }

  /**
   * Entry point for a single file or folder. The input is expanded to XML files first, so a
   * non-XML file fails before anything is written. Without parameters, the report title becomes
   * the input's name; without outcomes, output goes to the input folder, or to the folder holding
   * the input file.
   */
  public List<File> process(File input,
                            List<File> outcomes,
                            String[] optionIds,
                            Parameters parameters,
                            boolean zipThem) throws IOException {

    List<File> inputs = getInputs(input);
    if(parameters == null){
      parameters = new Parameters();
      parameters.setTitle(input.getName());
    }

    if(outcomes == null || outcomes.isEmpty()){
      outcomes = new ArrayList<File>();
      if(input.isDirectory()){
        outcomes.add(input);
      }else{
        outcomes.add(input.getParentFile());
      }
    }

    return process(inputs, outcomes, optionIds, parameters, zipThem);
  }

  /**
   * The first input decides where default outputs land. optionIds needs at least one entry,
   * because options[0] selects the handler. The outcomes list passed in may be changed in place.
   * Returns either the single zip or the builder's files.
   */
  public List<File> process(List<File> inputs,
                            List<File> outcomes,
                            String[] optionIds,
                            Parameters parameters,
                            boolean zipThem) throws IOException {

    if(inputs == null || inputs.isEmpty()){
      throw new IllegalArgumentException("Input files must be sent.");
    }

    List<File> newOutcomes = new ArrayList<File>();
    Option[] options = getOptions(optionIds);
    // Must run before prepareOutcomes. When the first outcome is a zip file name, it is removed
    // here, so the remaining outcomes line up with the options.
    File zip = prepareOutcomeZip(outcomes, inputs.get(0), options, zipThem);
    outcomes = prepareOutcomes(outcomes, inputs.get(0), options);
    parameters = prepareParameters(parameters);
    // Built for the first option only; its data model feeds all the transformers.
    ReportHandler<? extends ReportDataModel> handler = getHandler(options[0], parameters);
    /* Get the transformers */
    List<BaseTransformer> transformers = new ArrayList<BaseTransformer>();
    for (Option option : options) {
      transformers.add(getTransformer(option, parameters));
    }

    DefaultReportBuilder reporter = new DefaultReportBuilder(handler, transformers);
    reporter.setLog(this.log);
    // The list returned by build replaces the prepared outcomes and is what gets zipped or
    // returned.
    outcomes = reporter.build(inputs, outcomes);

    if(zipThem){
      // zip is never null here, because prepareOutcomeZip always picks a file when zipThem is
      // true.
      this.zipIt(zip, outcomes);
      newOutcomes.add(zip);
    }else{
      newOutcomes.addAll(outcomes);
    }
    return newOutcomes;
  }


  /**
   * Same pipeline as process, but xmlData is usage data collected earlier, so
   * buildFromParsedXmlData is used and no folder scan happens. Unlike the File variant, null
   * parameters get no title, only the defaults from prepareParameters.
   */
  public List<File> processFromXMLData(File xmlData,
                                        List<File> outcomes,
                                        String[] optionIds,
                                        Parameters parameters,
                                        boolean zipThem) throws IOException {

    if(xmlData == null){
      throw new IllegalArgumentException("Input files must be sent.");
    }

    if(outcomes == null || outcomes.isEmpty()){
      outcomes = new ArrayList<File>();
      if(xmlData.isDirectory()){
        outcomes.add(xmlData);
      }else{
        outcomes.add(xmlData.getParentFile());
      }
    }

    List<File> newOutcomes = new ArrayList<File>();
    Option[] options = getOptions(optionIds);
    File zip = prepareOutcomeZip(outcomes, xmlData, options, zipThem);
    outcomes = prepareOutcomes(outcomes, xmlData, options);
    parameters = prepareParameters(parameters);
    ReportHandler<? extends ReportDataModel> handler = getHandler(options[0], parameters);
    /* Get the transformers */
    List<BaseTransformer> transformers = new ArrayList<BaseTransformer>();
    for (Option option : options) {
      transformers.add(getTransformer(option, parameters));
    }

    DefaultReportBuilder reporter = new DefaultReportBuilder(handler, transformers);
    reporter.setLog(this.log);
    outcomes = reporter.buildFromParsedXmlData(xmlData, outcomes);

    if(zipThem){
      this.zipIt(zip, outcomes);
      newOutcomes.add(zip);
    }else{
      newOutcomes.addAll(outcomes);
    }
    return newOutcomes;
  }

  /**
   * Turns the requested outcomes into one concrete file per option. If the first entry is a
   * folder, all other entries are dropped from the caller's list and that folder serves every
   * option; otherwise the count must equal the option count. Example: options [fc, fx] with
   * outcomes [out], where out is a folder, give each option's default name inside out; outcomes
   * [a.csv] with those two options throw.
   */
  private List<File> prepareOutcomes(List<File> outcomes, File input, Option[] reportOptions){
    boolean outcomesNotEmpty = outcomes != null && !outcomes.isEmpty();
    List<File> newOutcomes = new ArrayList<File>();

    if(outcomesNotEmpty){
      File temp = outcomes.get(0);

      if(temp.isDirectory()){
        outcomes.clear();
        outcomes.add(temp);
      }else{
        if(outcomes.size() != reportOptions.length){
          throw new XMLToolsException("Must have the same amount of outcomes and options.");
        }
      }
    }

    if(!outcomesNotEmpty || outcomes.size() == 0){
      for (Option reportOption : reportOptions) {
        newOutcomes.add(this.prepareOutcome(null, input, reportOption));
      }
    }else if(outcomes.size() == 1){
      for (Option reportOption: reportOptions) {
        newOutcomes.add(this.prepareOutcome(outcomes.get(0), input, reportOption));
      }
    }else{
      int index = 0;
      // Files are paired with options by position; the size check above guarantees one option per
      // file.
      for (File outcome : outcomes) {
        newOutcomes.add(this.prepareOutcome(outcome, input, reportOptions[index++]));
      }
    }
    return newOutcomes;
  }

  /**
   * A null outcome falls back to the option's default name beside the input, a folder gets that
   * name inside it, and a plain file is kept. A missing file is created empty so it exists before
   * the builder writes; failure to create it raises XMLToolsException.
   */
  private File prepareOutcome(File outcome, File input, Option reportOption){
    if(outcome == null){
      if(input.isDirectory()){
        outcome = new File(input, reportOption.getDefaultOutcome());
      }else{
        outcome = new File(input.getParentFile(), reportOption.getDefaultOutcome());
      }
    }else if(outcome.isDirectory()){
      outcome = new File(outcome, reportOption.getDefaultOutcome());
    }
    try {
      if(!outcome.exists()){
        if(!outcome.createNewFile()){
          throw new XMLToolsException("Invalid CSV output file.");
        }
      }
    } catch (IOException e) {
      throw new XMLToolsException("Invalid CSV output file: "+e.getMessage(), e);
    }
    return outcome;
  }

  /**
   * Accepted outcome counts are 1, the option count, or the option count plus one. With 1 or count
   * plus one, the first entry is the zip path or a folder for a generated name. Example: options
   * [fc, fx] and outcomes [r.zip, a.csv, b.xml] give zip r.zip and outcomes [a.csv, b.xml]. With
   * one option and one file, that file becomes the zip. With exactly the option count, the zip
   * gets a generated name beside the input.
   */
  private File prepareOutcomeZip(List<File> outcomes, File input, Option[] reportOptions, boolean zipThem){
    File zip = null;

    if(zipThem){
      boolean outcomesNotEmpty = outcomes != null && !outcomes.isEmpty();

      if(outcomesNotEmpty && zipThem &&
         outcomes.size() != 1 &&
         outcomes.size() != reportOptions.length &&
         outcomes.size() != reportOptions.length + 1){
        throw new XMLToolsException("The outcomes is not properly sent.");
      }

      if(outcomesNotEmpty && (outcomes.size() == 1 || outcomes.size() == reportOptions.length + 1)){
        File temp = outcomes.get(0);
        zip = this.prepareOutcomeZip(temp, input);
        if(!temp.isDirectory()){
          outcomes.remove(0);
        }
      }else{
        zip = this.prepareOutcomeZip(null, input);
      }
    }

    return zip;
  }

  /**
   * The generated name holds the current time in milliseconds, so runs at different milliseconds
   * get different archive names.
   */
  private File prepareOutcomeZip(File outcome, File input){
    File zip = null;
    if(outcome == null){
      if(input.isDirectory()){
        zip = new File(input, "xmlAnalysisReport" + System.currentTimeMillis() + ".zip");
      }else{
        zip = new File(input.getParentFile(), "xmlAnalysisReport" + System.currentTimeMillis() + ".zip");
      }
    }else if(outcome.isDirectory()){
      zip = new File(outcome, "xmlAnalysisReport" + System.currentTimeMillis() + ".zip");
    }else{
      zip = outcome;
    }
    return zip;
  }

  /**
   * Fills defaults in place: a null attribute list becomes Constants.DEFAULT_ATTRIBUTES_WANTED,
   * and a max of 0 counts as unset and becomes 100; negative values are kept.
   */
  private Parameters prepareParameters(Parameters parameters){
    if(parameters == null){
      parameters = new Parameters();
    }
    if(parameters.getAttributesValuesWanted() == null){
      parameters.setAttributesValuesWanted(Constants.DEFAULT_ATTRIBUTES_WANTED);
    }
    if(parameters.getMaxTopResults() == 0){
      parameters.setMaxTopResults(100);
    }
    return parameters;
  }

  private Option[] getOptions(String[] optionIds){
    Option[] options = new Option[optionIds.length];
    for(int i = 0; i < options.length; i++){
      options[i] = this.getOption(optionIds[i]);
    }
    return options;
  }

  /**
   * A null or empty id selects FULL_XML; an id that Option.get does not know stops the run with
   * XMLToolsException.
   */
  private Option getOption(String optionId){
    Option option = Option.FULL_XML;
    if(optionId != null && !optionId.isEmpty()){
      option = Option.get(optionId);
      if(option == null){
        throw new XMLToolsException("The option is invalid.");
      }
    }
    return option;
  }


  /**
   * Walks folders recursively through the listFiles filter and keeps files that
   * UsageReportBuilder.isXML accepts. A non-XML file given directly is logged and rejected, while
   * an empty folder or a failed listing yields an empty list, which the list-based process then
   * rejects.
   */
  private List<File> getInputs(File input){
    List<File> inputs = new ArrayList<File>();

    if(input.isDirectory()){
      File[] files = input.listFiles(FileUtils.getOnlyXML(Boolean.TRUE));
      if(files != null){
        for (File f : files) {
          inputs.addAll(this.getInputs(f));
        }
        return inputs;
      }
    }else if(UsageReportBuilder.isXML(input)){
      inputs.add(input);
    }else{
      log.println(" Wrong input (" + input.getAbsolutePath() + ")");
      throw new XMLToolsException(" Wrong input (" + input.getAbsolutePath() + ")");
    }
    return inputs;
  }

  /**
   * Each reflective failure from the factory is logged and rethrown as XMLToolsException with the
   * cause kept.
   */
  private ReportHandler<? extends ReportDataModel> getHandler(Option option, Parameters parameters){
    ReportHandler<? extends ReportDataModel> handler = null;
    try {
      handler = HandlerFactory.getHandler(option, parameters);
    } catch (InstantiationException ex) {
      this.log.println("Tried to instantiate the report handler: " + ex.getMessage());
      throw new XMLToolsException("Tried to instantiate the report handler", ex);
    } catch (IllegalAccessException ex) {
      this.log.println("Tried to instantiate the report handler: " + ex.getMessage());
      throw new XMLToolsException("Tried to instantiate the report handler", ex);
    } catch (IllegalArgumentException ex) {
      this.log.println("Tried to instantiate the report handler: " + ex.getMessage());
      throw new XMLToolsException("Tried to instantiate the report handler", ex);
    } catch (InvocationTargetException ex) {
      this.log.println("Tried to instantiate the report handler: " + ex.getMessage());
      throw new XMLToolsException("Tried to instantiate the report handler", ex);
    } catch (SecurityException ex) {
      this.log.println("Tried to instantiate the report handler: " + ex.getMessage());
      throw new XMLToolsException("Tried to instantiate the report handler", ex);
    }
    return handler;
  }

  /**
   * Only instantiation and access failures are wrapped; runtime exceptions from the factory pass
   * through unchanged.
   */
  private BaseTransformer getTransformer(Option option, Parameters parameters){
    BaseTransformer transformer = null;
    try {
      transformer = TransformerFactory.getTransformer(option, parameters);
    } catch (InstantiationException ex) {
      this.log.println(
              "Tried to instantiate the report transformer: " + ex.getMessage());
      throw new XMLToolsException("Tried to instantiate the report transformer", ex);
    } catch (IllegalAccessException ex) {
      this.log.println(
              "Tried to instantiate the report transformer: " + ex.getMessage());
      throw new XMLToolsException("Tried to instantiate the report transformer", ex);
    }
    return transformer;
  }

  /**
   * Protected, so a subclass can replace how the archive is written.
   */
  protected void zipIt(File zip, List<File> filesToZip) throws IOException{
    ZipIt zipper = new ZipIt();
    zipper.zipIt(zip, filesToZip);
  }
}
