/*
 * Classifies a browser User-Agent string as supported, unsupported or unknown by spotting its
 * rendering engine and comparing the parsed engine version with a minimum. check tries the engines
 * in a fixed order and returns on the first marker found, so an agent carrying several markers is
 * judged by the earliest one. versionFor pulls the version out with the engine's regex and turns
 * it into a double. Some version forms are adjusted so they compare correctly against the
 * thresholds. A separate static list holds human-readable names of supported browsers.
 */
package com.obvavik.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class UserAgentSupport {
	
	/**
	 * UNKNOWN is returned for a null agent or when no known engine or Opera marker is found.
	 */
	public static enum SupportLevel {
		SUPPORTED, UNSUPPORTED, UNKNOWN;
	}
	
	private static final List<String> SUPPORTED_BROWSERS = new ArrayList<>();
	
	private UserAgentSupport() {
		
	}

	private static final double MSIE_SUPPORTED = 8.0;
	
	private static final double TRIDENT_SUPPORTED = 4.0;
	
	/**
	 * Compared against Gecko versions whose micro part has been appended to the minor, so 1.92
	 * stands for 1.9.2.
	 */
	private static final double GECKO_SUPPORTED = 1.92;
	
	private static final double WEBKIT_SUPPORTED = 528.0;
	
	private static final double PRESTO_SUPPORTED = 2.2;
	
	private static final Pattern MSIE_VERSION = Pattern.compile("(?>MSIE\\s)(\\d+\\.\\d)");
	
	private static final Pattern TRIDENT_VERSION = Pattern.compile("(?>Trident/)(\\d+\\.\\d+)");
	
	private static final Pattern GECKO_VERSION = Pattern.compile("(?>rv:)(\\d+\\.\\d+)(?:\\.(\\d+))?");
	
	private static final Pattern WEBKIT_VERSION = Pattern.compile("(?>AppleWebKit/)(\\d+\\.\\d+)");
	
	private static final Pattern PRESTO_VERSION = Pattern.compile("(?>Presto/)(\\d+\\.\\d+)");
		
	static {
		SUPPORTED_BROWSERS.add("Internet Explorer 8.0+");
		SUPPORTED_BROWSERS.add("Firefox 3.6+");
		SUPPORTED_BROWSERS.add("Safari 4.0+");
		SUPPORTED_BROWSERS.add("Chrome");
		SUPPORTED_BROWSERS.add("Opera 10+");
	}
	
	public static SupportLevel check(String agent) {
		if (agent == null) {
			return SupportLevel.UNKNOWN;
		}
		
		// MSIE is tested before Trident, so an agent containing both is judged only by its MSIE
		// version; for example "MSIE 7.0" gives 7.0, below 8.0, and is UNSUPPORTED.
		if (agent.indexOf("MSIE") >= 0) {
			double version = versionFor(agent, MSIE_VERSION);
			return version >= MSIE_SUPPORTED ? SupportLevel.SUPPORTED : SupportLevel.UNSUPPORTED;
		}
		
		if (agent.indexOf("Trident/") >= 0) {
			double version = versionFor(agent, TRIDENT_VERSION);
			return version >= TRIDENT_SUPPORTED ? SupportLevel.SUPPORTED : SupportLevel.UNSUPPORTED;
		}
		
		if (agent.indexOf("Gecko/") >= 0) {
			double version = versionFor(agent, GECKO_VERSION);
			return version >= GECKO_SUPPORTED ? SupportLevel.SUPPORTED : SupportLevel.UNSUPPORTED;
		}
		
		if (agent.indexOf("AppleWebKit/") >= 0) {
			double version = versionFor(agent, WEBKIT_VERSION);
			return version >= WEBKIT_SUPPORTED ? SupportLevel.SUPPORTED : SupportLevel.UNSUPPORTED;
		}
		
		if (agent.indexOf("Presto/") >= 0) {
			double version = versionFor(agent, PRESTO_VERSION);
			return version >= PRESTO_SUPPORTED ? SupportLevel.SUPPORTED : SupportLevel.UNSUPPORTED;
		}
		
		// An agent that mentions Opera but has no Presto marker reaches this branch and is
		// UNSUPPORTED.
		if (agent.indexOf("Opera") >= 0) {
			return SupportLevel.UNSUPPORTED;
		}
		
		return SupportLevel.UNKNOWN;		
	}
	
	public static List<String> getSupportedBrowsers() {
		// The same list instance is returned on every call, so a caller that modifies it changes
		// what later callers see.
		return SUPPORTED_BROWSERS;
	}
	
	private static double versionFor(String agent, Pattern pattern) {
		Matcher matcher = pattern.matcher(agent);
		if (matcher.find()) {
			try {
				String version = matcher.group(1);
				// Example: "rv:1.9.2" gives group 1 "1.9" and group 2 "2", so the result is
				// "1.92", which meets the 1.92 minimum, while "rv:1.9.1" gives 1.91 and fails.
				if (pattern == GECKO_VERSION && matcher.group(2) != null) {
					// The Gecko micro version is folded into the minor, so 1.9.2 compares as 1.92
					version = version + matcher.group(2);
				}
				if (pattern == PRESTO_VERSION) {
					// Presto minor versions with two or more digits (e.g. 2.12) are bumped so they compare above 2.2
					if (version.length() - version.indexOf('.') > 2) {
						return Double.parseDouble(version) + 1;
					}
				}
				return Double.parseDouble(version);
			} catch (NumberFormatException ex) {
				throw new IllegalArgumentException(ex);
			}
		}
		// -1 is lower than every minimum, so an agent whose marker is present but whose version
		// cannot be matched is UNSUPPORTED.
		return -1;
	}

}
