/*
 * Converts an XML document with a fixed three-level shape into an XLSX file by streaming it
 * through a SAX parser. transform opens the source and registers this object as the content
 * handler. From then on, startDocument, startElement, characters, endElement and endDocument do
 * the work and share the workbook, sheet, row, cell and depth fields, so one instance can run only
 * one transform at a time. The root element names the sheet, each child of the root becomes a row
 * and each grandchild a cell, and the first child also supplies the header row. endDocument writes
 * the workbook to the result file, and parse failures close the workbook and surface as
 * UsageReportException.
 */
package com.obvavik.xml.lucene.transformer;

import com.obvavik.xml.ps.transformer.XLSXTransformerUtil;
import com.obvavik.xml.usage.v2.exception.UsageReportException;
import com.obvavik.xml.v2.Parameters;
import com.obvavik.xml.v2.transformer.XMLTransformer;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbookType;
import org.xml.sax.Attributes;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

public class LuceneHomogeneousXMLToXLSXTransformer extends DefaultHandler implements XMLTransformer {

	private PrintStream log;

	/**
	 * Read from the cell-expanded parameter; when true, the sheet's columns are auto-sized as the
	 * root element closes.
	 */
	private boolean cellExpanded;
	private boolean pivotTable;

	/**
	 * Receives parse warnings and close failures, kept apart from log, which only traces progress.
	 */
	private PrintStream out;

	// Objects kept among the execution:
	private SXSSFWorkbook xlsx;
	private XSSFCellStyle headerStyle;
	private XSSFCellStyle valueStyle;
	private Sheet currentSheet;
	/**
	 * Index of the next row to create; it jumps by two after the first record because that record
	 * fills both title row 0 and value row 1.
	 */
	private int currentSheetRow;
	private Row currentSheetTitleRow;
	private Row currentSheetValueRow;
	/**
	 * Zero-based column of the field being read; it is reset for each record and advanced as each
	 * field ends.
	 */
	private int currentSheetCell;
	/**
	 * Collects a field's text across calls, since SAX may split one element's text over several
	 * characters events.
	 */
	private final StringBuilder currentCellText = new StringBuilder();
	/**
	 * Depth of the open element: -1 before the root, 0 for the root, 1 for records and 2 for
	 * fields; deeper elements are counted but otherwise ignored.
	 */
	private int currentElementLevel;
	/**
	 * Target file stored by transform and read by endDocument when it writes the workbook.
	 */
	private File result;

	@Override
	public void transform(final File source, final File result) {
		// Log and out fall back to the standard streams only when unset, so setLog and setOut must
		// be called before transform to redirect them.
		if (log == null) {
			log = System.err;
		}
		log.println("Transformation started");
		FileInputStream sourceFIS = null;
		if (getOut() == null) {
			this.setOut(System.out);
		}
		this.setResult(result);
		// Clearing the workbook makes the failure branch below see null, rather than a workbook
		// from an earlier run, when parsing fails before startDocument.
		this.setXlsx(null);
		try {
			sourceFIS = new FileInputStream(source);
			XMLReader xmlReader = XMLReaderFactory.createXMLReader();
			// Do not resolve external entities
			xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// Warnings are only printed, while errors and fatal errors throw SAXException, which
			// ends the parse through the SAXException branch below.
			xmlReader.setErrorHandler(new ReporterErrorHandler(this.out));
			xmlReader.setContentHandler(this);

			log.println("Transformation: started the parsing");
			xmlReader.parse(new InputSource(sourceFIS));
			log.println("Transformation time finished");
		} catch (UsageReportException ex) {
			log.println("Transformation time exception: " + ex.getMessage());
			throw new UsageReportException(ex);
		} catch (final FileNotFoundException ex) {
			log.println("Transformation time exception: " + ex.getMessage());
			throw new UsageReportException(ex);
		} catch (final SAXException | IOException ex) {
			log.println("Transformation time exception: " + ex.getMessage());
			smoothlyClose(getXlsx());
			if (getXlsx() != null) getXlsx().dispose();
			throw new UsageReportException(ex);
		} finally {
			log.println("Transformation time finallizing");
			// Closing the source
			smoothlyClose(sourceFIS);
		}
	}

	@Override
	public void startDocument() throws SAXException {
		log.println("XLSX Creation started.");
		// The streaming workbook keeps at most 500 rows in memory and flushes older ones to
		// temporary storage, so large inputs are not held whole.
		this.setXlsx(new SXSSFWorkbook(new XSSFWorkbook(XSSFWorkbookType.XLSX), 500));
		this.setHeaderStyle(XLSXTransformerUtil.createHeaderStyle(xlsx, XLSXTransformerUtil.HEADER2_BACKGROUND_COLOR));
		this.setValueStyle(XLSXTransformerUtil.createValueStyle(xlsx, XLSXTransformerUtil.VALUES_BACKGROUND_COLOR));

		// Starting at -1 lets the first startElement raise the depth to 0 for the root element.
		this.setCurrentElementLevel(-1);
	}

	@Override
	public void endDocument() throws SAXException {
		// Runs once the root closes; it writes the whole workbook to the file given to transform,
		// and closes both the stream and the workbook even when the write fails.
		FileOutputStream fos = null;
		try {
			log.println("Transformation time - writting result");
			fos = new FileOutputStream(getResult());
			getXlsx().write(fos);
			log.println("Transformation time - result wrote");
		} catch (final FileNotFoundException ex) {
			log.println("Transformation time exception: " + ex);
			throw new UsageReportException(ex);
		} catch (final IOException ex) {
			log.println("Transformation time exception: " + ex);
			throw new UsageReportException(ex);
		} finally {
			smoothlyClose(fos);
			smoothlyClose(getXlsx());
		}
	}

	@Override
	public void startElement(final String uri, final String localName, final String qName, final Attributes attributes)
			throws SAXException {
		// Update the element level:
		this.incrementCurrentElementLevel();
		// The depth is raised before dispatch here and lowered after dispatch in endElement, so a
		// start tag and its matching end tag see the same level.
		switch (this.getCurrentElementLevel()) {
		case 0:
			this.startElementLevel0(qName, attributes);
			break;
		case 1:
			this.startElementLevel1(qName);
			break;
		case 2:
			this.startElementLevel2(qName, attributes);
			break;
		}
	}

	@Override
	public void endElement(final String uri, final String localName, final String name) throws SAXException {
		switch (this.getCurrentElementLevel()) {
		case 0:
			endElementLevel0();
			break;
		case 1:
			endElementLevel1();
			break;
		case 2:
			endElementLevel2();
			break;
		}
		this.decrementCurrentElementLevel();
	}

	protected void startElementLevel0(final String qName, final Attributes attributes) {
		log.println("XLSX Sheet creation: " + qName);
		// The root element's qualified name becomes the sheet name, so one document yields one
		// sheet; column tracking starts before any row exists because autoSizeColumn on a
		// streaming sheet only sees tracked columns.
		this.setCurrentSheet(getXlsx().createSheet(qName));
		((SXSSFSheet) this.getCurrentSheet()).trackAllColumnsForAutoSizing();
		// The tab colour is set on the backing XSSFWorkbook's sheet, found by the same name.
		getXlsx().getXSSFWorkbook().getSheet(this.getCurrentSheet().getSheetName())
				.setTabColor(IndexedColors.LIGHT_ORANGE.index);
		this.setCurrentSheetRow(0);
	}

	protected void startElementLevel1(final String qName) {
		this.setCurrentSheetCell(0);
		// Only the first record creates title row 0 and puts its values on row 1; later records
		// use currentSheetRow directly, so the second record lands on row 2.
		if (this.getCurrentSheetRow() == 0) {
			this.setCurrentSheetTitleRow(getCurrentSheet().createRow(this.getCurrentSheetRow()));
			this.setCurrentSheetValueRow(getCurrentSheet().createRow(this.getCurrentSheetRow() + 1));
		} else {
			this.setCurrentSheetValueRow(getCurrentSheet().createRow(this.getCurrentSheetRow()));
		}
	}

	protected void startElementLevel2(final String qName, final Attributes attributes) {
		// Clears any leftover text so each field's cell starts empty.
		currentCellText.setLength(0);
		// Headers are written only while the first record is read: a field named score, in any
		// case, uses its element name as the header, and any other field uses its name attribute.
		if (this.getCurrentSheetRow() == 0) {
			if (qName.equalsIgnoreCase("score")) {
				XLSXTransformerUtil.createCell(this.getCurrentSheetTitleRow(), headerStyle, qName, this.getCurrentSheetCell());
			} else {
				XLSXTransformerUtil.createCell(this.getCurrentSheetTitleRow(), headerStyle, attributes.getValue("name"), this.getCurrentSheetCell());
			}
		}
	}

	protected void endElementLevel0() {
		if (isCellExpanded()) {
			// getLastCellNum is one past the last cell index, so a title row with cells 0 to 3
			// gives 4 and columns 0 to 3 are sized; a row without cells gives -1, and the loop
			// does not run.
			int columns = this.getCurrentSheetTitleRow() == null ? 0 : this.getCurrentSheetTitleRow().getLastCellNum();
			for (int i = 0; i < columns; i++) {
				this.getCurrentSheet().autoSizeColumn(i);
			}
		}
	}

	protected void endElementLevel1() {
		// The first record took two rows, title and values, so the index moves from 0 to 2 here,
		// and by one for each later record.
		if (this.getCurrentSheetRow() == 0) {
			this.incrementCurrentSheetRow(); // for the title
		}
		this.incrementCurrentSheetRow();
	}

	protected void endElementLevel2() {
		// A field with no text creates no cell, but the column still advances, so later values
		// stay under their headers.
		if (currentCellText.length() > 0) {
			XLSXTransformerUtil.createCell(this.getCurrentSheetValueRow(), valueStyle, currentCellText.toString(), this.getCurrentSheetCell());
			currentCellText.setLength(0);
		}
		this.incrementCurrentSheetCell();
	}

	@Override
	public void characters(final char ch[], final int start, final int length) throws SAXException {
		// Only text directly inside a level-2 field is kept; text between records or inside deeper
		// elements is dropped.
		switch (this.getCurrentElementLevel()) {
		case 2:
			characters2(ch, start, length);
			break;
		}
	}

	public void characters2(final char ch[], final int start, final int length) throws SAXException {
		currentCellText.append(ch, start, length);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void setParameter(final Parameters parameters) {
		// Boolean.valueOf is true only for "true" in any case; a missing key gives false.
		setCellExpanded(Boolean.valueOf(parameters.getExtraParameters().get("cell-expanded")));
		setPivotTable(Boolean.valueOf(parameters.getExtraParameters().get("pivot-table")));
	}

	/**
	 * Null is skipped, and a close IOException is printed to out without a line break and not
	 * rethrown, so it does not replace an exception already in flight.
	 */
	protected void smoothlyClose(final Closeable io) {
		try {
			if (io != null)
				io.close();
		} catch (final IOException ex) {
			this.getOut().print("Tried to close an IO: " + ex.getMessage());
		}
	}

	public PrintStream getOut() {
		return out;
	}

	public void setOut(final PrintStream out) {
		this.out = out;
	}

	protected SXSSFWorkbook getXlsx() {
		return xlsx;
	}

	protected void setXlsx(final SXSSFWorkbook xlsx) {
		this.xlsx = xlsx;
	}

	protected XSSFCellStyle getHeaderStyle() {
		return headerStyle;
	}

	protected void setHeaderStyle(final XSSFCellStyle headerStyle) {
		this.headerStyle = headerStyle;
	}

	protected XSSFCellStyle getValueStyle() {
		return valueStyle;
	}

	protected void setValueStyle(final XSSFCellStyle valueStyle) {
		this.valueStyle = valueStyle;
	}

	protected Sheet getCurrentSheet() {
		return currentSheet;
	}

	protected void setCurrentSheet(final Sheet currentSheet) {
		this.currentSheet = currentSheet;
	}

	protected int getCurrentElementLevel() {
		return currentElementLevel;
	}

	protected void incrementCurrentElementLevel() {
		this.setCurrentElementLevel(this.getCurrentElementLevel() + 1);
	}

	protected void decrementCurrentElementLevel() {
		this.setCurrentElementLevel(this.getCurrentElementLevel() - 1);
	}

	private void setCurrentElementLevel(final int currentElementLevel) {
		this.currentElementLevel = currentElementLevel;
	}

	protected int getCurrentSheetRow() {
		return currentSheetRow;
	}

	protected void incrementCurrentSheetRow() {
		this.setCurrentSheetRow(this.getCurrentSheetRow() + 1);
	}

	private void setCurrentSheetRow(final int currentSheetRow) {
		this.currentSheetRow = currentSheetRow;
	}

	protected int getCurrentSheetCell() {
		return currentSheetCell;
	}

	protected void incrementCurrentSheetCell() {
		this.setCurrentSheetCell(this.getCurrentSheetCell() + 1);
	}

	private void setCurrentSheetCell(final int currentSheetCell) {
		this.currentSheetCell = currentSheetCell;
	}

	public File getResult() {
		return result;
	}

	protected void setResult(final File result) {
		this.result = result;
	}

	protected void setCellExpanded(final boolean cellExpanded) {
		this.cellExpanded = cellExpanded;
	}

	protected boolean isCellExpanded() {
		return cellExpanded;
	}

	protected boolean isPivotTable() {
		return pivotTable;
	}

	protected void setPivotTable(final boolean pivotTable) {
		this.pivotTable = pivotTable;
	}

	@Override
	public void setLog(final PrintStream log) {
		this.log = log;
	}

	/**
	 * Routes parse problems to the given stream: warnings let parsing continue, while errors and
	 * fatal errors abort it with a SAXException that carries the location.
	 */
	private static class ReporterErrorHandler implements ErrorHandler {

		private PrintStream out;

		ReporterErrorHandler(final PrintStream out) {
			this.out = out;
		}

		// The following methods are standard SAX ErrorHandler methods.
		// See SAX documentation for more info.

		@Override
		public void warning(final SAXParseException spe) throws SAXException {
			out.println("Warning: " + getParseExceptionInfo(spe));
		}

		@Override
		public void error(final SAXParseException spe) throws SAXException {
			String message = "Error: " + getParseExceptionInfo(spe);
			throw new SAXException(message);
		}

		@Override
		public void fatalError(final SAXParseException spe) throws SAXException {
			String message = "Fatal Error: " + getParseExceptionInfo(spe);
			throw new SAXException(message);
		}

		private String getParseExceptionInfo(final SAXParseException spe) {
			String systemId = spe.getSystemId();

			if (systemId == null) {
				systemId = "null";
			}

			StringBuilder info = new StringBuilder("URI=");

			info.append(systemId);

			info.append('L');

			info.append(spe.getLineNumber());

			if (spe.getColumnNumber() != -1) {
				info.append(" C");
				info.append(spe.getColumnNumber());
			}

			info.append(" : ");

			info.append(spe.getMessage());

			return info.toString();
		}

	}

	public Row getCurrentSheetTitleRow() {
		return currentSheetTitleRow;
	}

	public void setCurrentSheetTitleRow(Row currentSheetTitleRow) {
		this.currentSheetTitleRow = currentSheetTitleRow;
	}

	public Row getCurrentSheetValueRow() {
		return currentSheetValueRow;
	}

	public void setCurrentSheetValueRow(Row currentSheetValueRow) {
		this.currentSheetValueRow = currentSheetValueRow;
	}

}
