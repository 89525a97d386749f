/*
 * Maps each short report option id to the classes and output naming one report run uses: a
 * transformer class, a SAX handler class, a data model class, a default output file name and a
 * version label. Processor resolves ids through get, passes the chosen constants to HandlerFactory
 * and TransformerFactory, and uses the default file name whenever an output must be placed inside
 * a directory or next to the input. The String constants repeat the same ids, but lookup reads
 * only the constructor arguments, so both must be changed together.
 */
package com.obvavik.xml.v2;

import com.obvavik.xml.lucene.transformer.LuceneHomogeneousXMLToXLSXTransformer;
import com.obvavik.xml.lucene.transformer.LuceneXMLToXLSXTransformer;
import com.obvavik.xml.ps.transformer.ActivityToXLSXTransformer;
import com.obvavik.xml.usage.v2.handler.DefaultReportHandler;
import com.obvavik.xml.usage.v2.model.ReportDataModel;
import com.obvavik.xml.usage.v2.transformer.DataToLinkXLSXTransformer;
import com.obvavik.xml.usage.v2.transformer.DataToSchematronTransformer;
import com.obvavik.xml.usage.v2.transformer.DataToXLSXTransformer;
import com.obvavik.xml.usage.v2.transformer.DefaultXSLTTransformer;
import com.obvavik.xml.v2.transformer.BaseTransformer;
import com.obvavik.xml.v2.transformer.XMLToXLSXTransformer;

import org.xml.sax.helpers.DefaultHandler;

public enum Option {

	/**
	 * The twelve entries from here through IMAGES_CSV all use the XSLT transformer with the
	 * default handler and model, differing only in id, output file name and version label;
	 * XPATHS_CSV and XPATHS_SUNBURST share the label xpath but write a CSV and an HTML file.
	 * FULL_XML is also what Processor falls back to for a null or empty id.
	 */
	FULL_XML("f-x", DefaultXSLTTransformer.class, DefaultReportHandler.class, ReportDataModel.class, "usage_report_full.xml", "full"),
	FULL_CSV("f-c", DefaultXSLTTransformer.class, DefaultReportHandler.class, ReportDataModel.class, "usage_report.csv", "full"),
	DOCUMENTS_CSV("d-c", DefaultXSLTTransformer.class, DefaultReportHandler.class, ReportDataModel.class, "usage_report_document.csv", "document"),
	DOCUMENTS_XML("d-x", DefaultXSLTTransformer.class, DefaultReportHandler.class, ReportDataModel.class, "usage_report_document.xml", "document"),
	ELEMENTS_CSV("e-c", DefaultXSLTTransformer.class, DefaultReportHandler.class, ReportDataModel.class, "usage_report_elements.csv", "element"),
	ATTRIBUTES_CSV("a-c", DefaultXSLTTransformer.class, DefaultReportHandler.class, ReportDataModel.class, "usage_report_attributes.csv", "attribute"),
	PARENTS_CHILDREN_CSV("pc-c", DefaultXSLTTransformer.class, DefaultReportHandler.class, ReportDataModel.class, "usage_report_parents_children.csv", "parent-children"),
	XPATHS_CSV("x-c", DefaultXSLTTransformer.class, DefaultReportHandler.class, ReportDataModel.class, "usage_report_xpaths.csv", "xpath"),
	XPATHS_SUNBURST("x-sb", DefaultXSLTTransformer.class, DefaultReportHandler.class, ReportDataModel.class, "usage_report_xpaths.html", "xpath"),
	LABELS_CSV("l-c", DefaultXSLTTransformer.class, DefaultReportHandler.class, ReportDataModel.class, "usage_report_labels.csv", "label"),
	ATTRIBUTES_VALUE_CSV("av-c", DefaultXSLTTransformer.class, DefaultReportHandler.class, ReportDataModel.class, "usage_report_attributes-value.csv", "attribute-value"),
	IMAGES_CSV("i-c", DefaultXSLTTransformer.class, DefaultReportHandler.class, ReportDataModel.class, "usage_report_images.csv", "image"),
	FULL_DT_EXCEL("f-dt-ex", DataToXLSXTransformer.class, DefaultReportHandler.class, ReportDataModel.class, "usage_report_full.xlsx", "full"),
	FULL_EXCEL("f-ex", XMLToXLSXTransformer.class, DefaultReportHandler.class, ReportDataModel.class, "usage_report_full.xlsx", "full"),
	LINK_EXCEL("l-dt-ex", DataToLinkXLSXTransformer.class, DefaultReportHandler.class, ReportDataModel.class, "usage_report_full.xlsx", "full"),
	SCHEMATRON("sch", DataToSchematronTransformer.class, DefaultReportHandler.class, ReportDataModel.class, "report_schematron.sch", "image"),
	/**
	 * These three entries have a null handler and model; processFromXMLData builds its
	 * DefaultBuilder with no handler, whereas process asks HandlerFactory for one from its first
	 * option.
	 */
	LUCENE_EXCEL("lu-ex", LuceneXMLToXLSXTransformer.class, null, null, "usage_report_full.xlsx", "full"),
	LUCENE_H_EXCEL("luH-ex", LuceneHomogeneousXMLToXLSXTransformer.class, null, null, "usage_report_full.xlsx", "full"),
	PS_ACTIVITY_EXCEL("psac-ex", ActivityToXLSXTransformer.class, null, null, "activity.xlsm", "full");

	/**
	 * Each constant equals the id of the entry with the matching name, FULL_EXCEL being
	 * OPTION_FULL_TO_EXCEL and LUCENE_EXCEL being OPTION_LUCENE_TO_EXCEL; get never reads these.
	 */
	public static final String OPTION_FULL_XML = "f-x";
	public static final String OPTION_FULL_CSV = "f-c";
	public static final String OPTION_FULL_DT_EXCEL = "f-dt-ex";
	public static final String OPTION_FULL_TO_EXCEL = "f-ex";
	public static final String OPTION_LINK_EXCEL = "l-dt-ex";
	public static final String OPTION_DOCUMENTS_CSV = "d-c";
	public static final String OPTION_DOCUMENTS_XML = "d-x";
	public static final String OPTION_ELEMENTS_CSV = "e-c";
	public static final String OPTION_ATTRIBUTES_CSV = "a-c";
	public static final String OPTION_PARENTS_CHILDREN_CSV = "pc-c";
	public static final String OPTION_XPATHS_CSV = "x-c";
	public static final String OPTION_XPATHS_SUNBURST = "x-sb";
	public static final String OPTION_LABELS_CSV = "l-c";
	public static final String OPTION_ATTRIBUTES_VALUE_CSV = "av-c";
	public static final String OPTION_IMAGES_CSV = "i-c";
	public static final String OPTION_SCHEMATRON = "sch";
	public static final String OPTION_LUCENE_TO_EXCEL = "lu-ex";
	public static final String OPTION_LUCENE_H_TO_EXCEL = "luH-ex";
	public static final String OPTION_PS_ACTIVITY_TO_EXCEL = "psac-ex";

	private final String option;
	/**
	 * Stored as classes rather than instances, so each Processor call obtains fresh objects from
	 * the factories; handler and model are null for the last three entries.
	 */
	private final Class<? extends BaseTransformer> transformer;
	private final Class<? extends DefaultHandler> handler;
	private final Class<? extends ReportDataModel> model;
	/**
	 * File name used when the output location is missing or a directory, e.g. ELEMENTS_CSV with
	 * output directory /out resolves to /out/usage_report_elements.csv.
	 */
	private final String defaultOutcome;
	private final String version;

	Option(String option, Class<? extends BaseTransformer> transformer, Class<? extends DefaultHandler> handler, Class<? extends ReportDataModel> model, String defaultOutcome, String version) {
		this.option = option;
		this.transformer = transformer;
		this.handler = handler;
		this.model = model;
		this.defaultOutcome = defaultOutcome;
		this.version = version;
	}

	/**
	 * Scans values in declaration order for an exact, case-sensitive id match and returns null
	 * when nothing matches, including for a null argument, so callers must check as
	 * Processor.getOption does: "x-sb" yields XPATHS_SUNBURST, "X-SB" yields null.
	 */
	public static Option get(String option){
		Option found = null;
		for (Option candidate : values()) {
			if (candidate.getOption().equals(option)) {
				found = candidate;
				break;
			}
		}
		return found;
	}

	public String getOption() {
		return option;
	}

	public Class<? extends BaseTransformer> getTransformer() {
		return transformer;
	}

	public Class<? extends DefaultHandler> getHandler() {
		return handler;
	}

	public Class<? extends ReportDataModel> getModel() {
		return model;
	}

	public String getDefaultOutcome() {
		return defaultOutcome;
	}

	public String getVersion() {
		return version;
	}



}
