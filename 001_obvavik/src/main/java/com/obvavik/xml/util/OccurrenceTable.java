package com.obvavik.xml.util;

/**
 * Pairs the occurrence of a value in a document.
 */
public class OccurrenceTable {
}
