/*
 * Produces report files for one XML file, a directory tree of XML files, or already parsed XML
 * data. Each public entry turns option ids into Option constants, resolves a zip target and then
 * one output file per option, fills parameter defaults, creates a transformer per option and lets
 * a DefaultBuilder write the outputs, returning either those files or a single zip. The outcome
 * helpers may change the caller's outcomes list in place.
 */
package com.obvavik.xml.v2;

import com.obvavik.xml.Constants;
import com.obvavik.xml.XMLToolsException;
import com.obvavik.xml.usage.UsageReportBuilder;
import com.obvavik.xml.usage.v2.handler.ReportHandler;
import com.obvavik.xml.usage.v2.model.ReportDataModel;
import com.obvavik.xml.util.FileUtils;
import com.obvavik.xml.util.ZipIt;
import com.obvavik.xml.v2.handler.HandlerFactory;
import com.obvavik.xml.v2.transformer.BaseTransformer;
import com.obvavik.xml.v2.transformer.TransformerFactory;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

public class Processor {

	private PrintStream log;

	public Processor(PrintStream log) {
		this.log = log;
	}

	/**
	 * Expands input into the XML files under it before delegating; a directory with no accepted
	 * files leaves the list empty, and the delegate then throws IllegalArgumentException.
	 */
	public List<File> process(File input, List<File> outcomes, String[] optionIds, Parameters parameters, boolean zipThem) throws IOException {
		List<File> inputs = getInputs(input);
		// The title is set only on this path, to the input's name; a supplied Parameters keeps its
		// own title.
		if (parameters == null) {
			parameters = new Parameters();
			parameters.setTitle(input.getName());
		}

		// Without outcomes, outputs go into the input directory or the input file's directory:
		// /data/a.xml with option f-c gives /data/usage_report.csv.
		if (outcomes == null || outcomes.isEmpty()) {
			outcomes = new ArrayList<File>();
			if (input.isDirectory()) {
				outcomes.add(input);
			} else {
				outcomes.add(input.getParentFile());
			}
		}

		return process(inputs, outcomes, optionIds, parameters, zipThem);
	}

	public List<File> process(List<File> inputs, List<File> outcomes, String[] optionIds, Parameters parameters, boolean zipThem) throws IOException {
		if (inputs == null || inputs.isEmpty()) {
			throw new IllegalArgumentException("Input files must be sent.");
		}

		List<File> newOutcomes = new ArrayList<File>();
		Option[] options = getOptions(optionIds);

		// This must run before prepareOutcomes, because it may remove the zip target from the
		// front of the outcomes list.
		File zip = prepareOutcomeZip(outcomes, inputs.get(0), options, zipThem);

		outcomes = prepareOutcomes(outcomes, inputs.get(0), options);

		parameters = prepareParameters(parameters);

		// Only the first option chooses the handler; the handler classes of later options are not
		// consulted here.
		ReportHandler<? extends ReportDataModel> handler = getHandler(options[0], parameters);
		List<BaseTransformer> transformers = new ArrayList<BaseTransformer>();
		for (Option option : options) {
			transformers.add(getTransformer(option, parameters));
		}
		DefaultBuilder reporter = new DefaultBuilder(handler, transformers);
		reporter.setLog(log);
		// The builder's returned list replaces the prepared one and is what gets zipped or
		// returned.
		outcomes = reporter.build(inputs, outcomes);

		if (zipThem) {
			zipIt(zip, outcomes);
			newOutcomes.add(zip);
		} else {
			newOutcomes.addAll(outcomes);
		}
		return newOutcomes;
	}

	/**
	 * Follows process, but takes data that was already parsed: no input files are collected, no
	 * handler is built, and xmlData is the base location for default outputs and the zip.
	 */
	public List<File> processFromXMLData(File xmlData, List<File> outcomes, String[] optionIds, Parameters parameters, boolean zipThem) throws IOException {
		if (xmlData == null) {
			throw new IllegalArgumentException("Input files must be sent.");
		}

		if (outcomes == null || outcomes.isEmpty()) {
			outcomes = new ArrayList<File>();
			if (xmlData.isDirectory()) {
				outcomes.add(xmlData);
			} else {
				outcomes.add(xmlData.getParentFile());
			}
		}

		List<File> newOutcomes = new ArrayList<File>();
		Option[] options = getOptions(optionIds);

		File zip = prepareOutcomeZip(outcomes, xmlData, options, zipThem);
		outcomes = prepareOutcomes(outcomes, xmlData, options);
		// Unlike process, a null parameters argument gets a fresh Parameters whose title stays
		// unset.
		parameters = prepareParameters(parameters);
		log.println("Options Size:"+ options.length);
		log.println("Option: " + options[0]);
		List<BaseTransformer> transformers = new ArrayList<BaseTransformer>();
		for (Option option : options) {
			BaseTransformer transformer = getTransformer(option, parameters);
			transformers.add(transformer);
			log.println("Option: " + option);
			log.println("Transformer: " + transformer.getClass().getName());
		}
		DefaultBuilder reporter = new DefaultBuilder(null, transformers);
		reporter.setLog(log);
		outcomes = reporter.buildFromParsedXmlData(xmlData, outcomes);
		if (zipThem) {
			zipIt(zip, outcomes);
			newOutcomes.add(zip);
		} else {
			newOutcomes.addAll(outcomes);
		}
		return newOutcomes;
	}

	/**
	 * Yields one output file per option. If the first entry is an existing directory, the caller's
	 * list is cut down to it; otherwise the entry count must equal the option count. Example:
	 * options f-c and e-c with [/out] give /out/usage_report.csv and
	 * /out/usage_report_elements.csv; with [a.csv, b.csv] they pair by position; with [a.csv]
	 * alone an XMLToolsException is thrown.
	 */
	private List<File> prepareOutcomes(List<File> outcomes, File input, Option[] reportOptions) {
		boolean outcomesNotEmpty = outcomes != null && !outcomes.isEmpty();
		List<File> newOutcomes = new ArrayList<File>();

		if (outcomesNotEmpty) {
			File temp = outcomes.get(0);
			if (temp.isDirectory()) {
				outcomes.clear();
				outcomes.add(temp);
			} else {
				if (outcomes.size() != reportOptions.length) {
					throw new XMLToolsException("Must have the same amount of outcomes and options.");
				}
			}
		}

		if (!outcomesNotEmpty || outcomes.size() == 0) {
			for (Option reportOption : reportOptions) {
				newOutcomes.add(this.prepareOutcome(null, input, reportOption));
			}
		} else if (outcomes.size() == 1) {
			for (Option reportOption : reportOptions) {
				newOutcomes.add(this.prepareOutcome(outcomes.get(0), input, reportOption));
			}
		} else {
			int index = 0;
			for (File outcome : outcomes) {
				newOutcomes.add(this.prepareOutcome(outcome, input, reportOptions[index++]));
			}
		}

		return newOutcomes;
	}

	/**
	 * A null outcome takes the option's default name beside or inside the input, a directory gets
	 * that name appended, and a file path is kept; the file is then created if absent, and an
	 * existing one is left untouched.
	 */
	private File prepareOutcome(File outcome, File input, Option reportOption) {
		if (outcome == null) {
			if (input.isDirectory()) {
				outcome = new File(input, reportOption.getDefaultOutcome());
			} else {
				outcome = new File(input.getParentFile(), reportOption.getDefaultOutcome());
			}
		} else if (outcome.isDirectory()) {
			outcome = new File(outcome, reportOption.getDefaultOutcome());
		}

		// createNewFile returns false only if the file already exists, which here means it
		// appeared after the exists check; that case and any IOException become XMLToolsException.
		try {
			if (!outcome.exists()) {
				if (!outcome.createNewFile()) {
					throw new XMLToolsException("Invalid CSV output file.");
				}
			}
		} catch (IOException e) {
			throw new XMLToolsException("Invalid CSV output file: " + e.getMessage(), e);
		}
		return outcome;
	}

	/**
	 * Returns null unless zipThem. Accepted list sizes are 1, the option count, or the option
	 * count plus one. With size 1 or count plus one, the first entry is the zip target and, if not
	 * a directory, is removed so the rest pair with the options; otherwise the zip goes beside the
	 * input. Two options with [r.zip, a.csv, b.csv] zip into r.zip and leave [a.csv, b.csv]; with
	 * one option, a lone file entry becomes the zip.
	 */
	private File prepareOutcomeZip(List<File> outcomes, File input, Option[] reportOptions, boolean zipThem) {
		File zip = null;
		if (zipThem) {
			boolean outcomesNotEmpty = outcomes != null && !outcomes.isEmpty();
			if (outcomesNotEmpty && zipThem && outcomes.size() != 1 && outcomes.size() != reportOptions.length && outcomes.size() != (reportOptions.length + 1)) {
				throw new XMLToolsException("The outcomes is not properly sent.");
			}
			if (!outcomesNotEmpty || (outcomes.size() != 1 && outcomes.size() != (reportOptions.length + 1))) {
				zip = prepareOutcomeZip(null, input);
			} else {
				File temp = outcomes.get(0);
				zip = prepareOutcomeZip(temp, input);
				if (!temp.isDirectory()) {
					outcomes.remove(0);
				}
			}
		}
		return zip;
	}

	/**
	 * A file path is used as the zip itself; otherwise the name is xmlAnalysisReport plus the
	 * current time in milliseconds plus .zip, placed in the given directory, the input directory,
	 * or the input file's directory.
	 */
	private File prepareOutcomeZip(File outcome, File input) {
		File zip = null;
		if (outcome == null) {
			if (input.isDirectory()) {
				zip = new File(input, "xmlAnalysisReport" + System.currentTimeMillis() + ".zip");
			} else {
				zip = new File(input.getParentFile(), "xmlAnalysisReport" + System.currentTimeMillis() + ".zip");
			}
		} else if (outcome.isDirectory()) {
			zip = new File(outcome, "xmlAnalysisReport" + System.currentTimeMillis() + ".zip");
		} else {
			zip = outcome;
		}
		return zip;
	}

	private Parameters prepareParameters(Parameters parameters) {
		if (parameters == null) {
			parameters = new Parameters();
		}

		if (parameters.getAttributesValuesWanted() == null) {
			parameters.setAttributesValuesWanted(Constants.DEFAULT_ATTRIBUTES_WANTED);
		}

		if (parameters.getMaxTopResults() == 0) {
			parameters.setMaxTopResults(100);
		}

		return parameters;
	}

	/**
	 * Keeps the order of the ids, which decides which option picks the handler and how explicit
	 * outcome files pair with options.
	 */
	private Option[] getOptions(String[] optionIds) {
		Option[] options = new Option[optionIds.length];
		for (int i = 0; i < options.length; i++) {
			options[i] = this.getOption(optionIds[i]);
		}
		return options;
	}

	/**
	 * A null or empty id selects FULL_XML; any other id without an exact match throws
	 * XMLToolsException.
	 */
	private Option getOption(String optionId) {
		Option option = Option.FULL_XML;
		if (optionId != null && !optionId.isEmpty()) {
			option = Option.get(optionId);
			if (option == null) {
				throw new XMLToolsException("The option is invalid.");
			}
		}
		return option;
	}

	/**
	 * Collects files depth first: each directory entry that passes the FileUtils filter is
	 * expanded recursively, and a plain file must pass UsageReportBuilder.isXML or the whole call
	 * fails. A null listFiles result adds nothing, and listFiles guarantees no order.
	 */
	private List<File> getInputs(final File input) {
		List<File> inputs = new ArrayList<File>();
		if (input.isDirectory()) {
			File[] files = input.listFiles(FileUtils.getOnlyXML(true));
			if (files != null) {
				for (File f : files) {
					inputs.addAll(getInputs(f));
				}
			}
		} else {
			if (!UsageReportBuilder.isXML(input)) {
				this.log.println(" Wrong input (" + input.getAbsolutePath() + ")");
				throw new XMLToolsException(" Wrong input (" + input.getAbsolutePath() + ")");
			}
			inputs.add(input);
		}
		return inputs;
	}

	/**
	 * Reflection failures are logged and rethrown as XMLToolsException with the cause kept.
	 */
	private ReportHandler<? extends ReportDataModel> getHandler(Option option, Parameters parameters) {
		try {
			this.log.println("Option: " + option.getOption());
			return HandlerFactory.getHandler(option, parameters);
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
	}

	/**
	 * Only these two checked exceptions are wrapped; unchecked ones from the factory propagate
	 * unchanged.
	 */
	private BaseTransformer getTransformer(Option option, Parameters parameters) {
		try {
			return TransformerFactory.getTransformer(option, parameters);
		} catch (InstantiationException ex) {
			this.log.println("Tried to instantiate the report transformer: " + ex.getMessage());
			throw new XMLToolsException("Tried to instantiate the report transformer", ex);
		} catch (IllegalAccessException ex) {
			this.log.println("Tried to instantiate the report transformer: " + ex.getMessage());
			throw new XMLToolsException("Tried to instantiate the report transformer", ex);
		}
	}

	/**
	 * Protected, so a subclass can replace the packing step; each call uses a fresh ZipIt.
	 */
	protected void zipIt(File zip, List<File> filesToZip) throws IOException {
		ZipIt zipper = new ZipIt();
		zipper.zipIt(zip, filesToZip);
	}

}
