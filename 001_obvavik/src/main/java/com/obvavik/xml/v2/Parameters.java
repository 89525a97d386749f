/*
 * Mutable settings holder passed from the caller through Processor into the handler and
 * transformer factories. Processor.prepareParameters fills gaps on the object itself: a null
 * attribute list becomes the default list and a maxTopResults of 0 becomes 100.
 */
package com.obvavik.xml.v2;

import java.util.HashMap;

public class Parameters {

	private String title;

	private boolean validate = false;

	private String[] attributesValuesWanted;
	/**
	 * Zero means unset; Processor replaces it with 100, so a limit of 0 cannot be requested.
	 */
	private int maxTopResults;
	private String imagesParentPath;

	private boolean onlyReport = false;

	/**
	 * Backed by HashMap put, so adding an existing key replaces its earlier value.
	 */
	private HashMap<String, String> extraParameters = new HashMap<String, String>();
	private String groupURL;
	private String webURL;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String[] getAttributesValuesWanted() {
		return attributesValuesWanted;
	}

	public void setAttributesValuesWanted(String[] attributesValuesWanted) {
		this.attributesValuesWanted = attributesValuesWanted;
	}

	public int getMaxTopResults() {
		return maxTopResults;
	}

	public void setMaxTopResults(int maxTopResults) {
		this.maxTopResults = maxTopResults;
	}

	public String getImagesParentPath() {
		return imagesParentPath;
	}

	public void setImagesParentPath(String imagesParentPath) {
		this.imagesParentPath = imagesParentPath;
	}

	public boolean isValidate() {
		return validate;
	}

	public void setValidate(boolean validate) {
		this.validate = validate;
	}

	public boolean isOnlyReport() {
		return onlyReport;
	}

	public void setOnlyReport(boolean onlyReport) {
		this.onlyReport = onlyReport;
	}

	public void addExtraParameters(String key, String value) {
		this.getExtraParameters().put(key, value);
	}

	/**
	 * Returns the live map rather than a copy, so changes through it alter this object.
	 */
	public HashMap<String, String> getExtraParameters() {
		return extraParameters;
	}

	public String getGroupURL() {
		return groupURL;
	}

	public void setGroupURL(String groupURL) {
		this.groupURL = groupURL;
	}

	public String getWebURL() {
		return webURL;
	}

	public void setWebURL(String webURL) {
		this.webURL = webURL;
	}

}
