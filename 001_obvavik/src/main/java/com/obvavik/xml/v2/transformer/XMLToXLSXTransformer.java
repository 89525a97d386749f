package com.obvavik.xml.v2.transformer;

import com.obvavik.xml.usage.v2.exception.UsageReportException;
import com.obvavik.xml.v2.Parameters;

import java.awt.Color;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Map;
import java.util.TreeMap;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFRow;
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

/**
 * SAX handler that streams the XML into an XLSX workbook, choosing the layout by element depth.
 * All parse state lives in fields, so one instance handles one parse at a time.
 */
public class XMLToXLSXTransformer extends DefaultHandler implements XMLTransformer {

	/*-------------------------------------------------------------------
	 * Constants
	 *-------------------------------------------------------------------*/
	private PrintStream log;
	/**
	 * Background color used for the headers (1st line) of the XLSX tabs.
	 */
	
	private static final XSSFColor HEADER_BACKGROUND_COLOR = new XSSFColor(new Color(91,155,213));
	
	/**
	 * Fill for value cells, used by createValueStyle next to the darker header fill.
	 */
	private static final XSSFColor VALUES_BACKGROUND_COLOR = new XSSFColor(new Color(221,235,247));
	
	/*-------------------------------------------------------------------
	 * Private Variables
	 *-------------------------------------------------------------------*/
	private boolean cellExpanded;
	private boolean pivotTable;
	private boolean highLevelSeparated;
	
	private PrintStream out;
	private SXSSFWorkbook xlsx;
	private XSSFCellStyle headerStyle;
	private XSSFCellStyle valueStyle;
	private Sheet currentSheet;
	private int currentSheetRow;
	/**
	 * Next free column in the row being filled; the deeper levels move it forward and back.
	 */
	private int currentSheetCell;
	private StringBuilder elementLevel3Content;
	private int currentElementLevel;

	/**
	 * Per level, the bracketed text gathered for the current level-2 element when levels are not
	 * separated.
	 */
	private Map<Integer, StringBuilder> extraElementContents;
	/**
	 * Per level, the attribute count of the last element, used to rewind columns in separated
	 * mode.
	 */
	private Map<Integer, Integer> extraElementNoAttributes;
	/**
	 * Per level, the last sheet row used in separated mode.
	 */
	private Map<Integer, Integer> extraElementCurrentRow;

	private File result;
	
	/*-------------------------------------------------------------------
	 * ERROR Handler 
	 *-------------------------------------------------------------------*/
	/**
	 * Handles error management
	 *
	 */
	private static class ReporterErrorHandler implements ErrorHandler {		
		
		/*-------------------------------------------------------------------
		 * Private Variables
		 *-------------------------------------------------------------------*/
		private PrintStream out;
		
		/*-------------------------------------------------------------------
		 * Constructors 
		 *-------------------------------------------------------------------*/
		/**
		 * Constructor for a handler created with a PrintStream for redirection
		 */
		ReporterErrorHandler(PrintStream out) {
		    this.out = out;
		}	
		
		/*-------------------------------------------------------------------
		 * Private Methods
		 *-------------------------------------------------------------------*/
		/**
		 * Returns the details useful for reporting a SAXParseException.
		 * 
		 * @param spe SAXParseException
		 * @return Formatted error <code>String</code>
		 */
		private String getParseExceptionInfo(SAXParseException spe) {
		        String systemId = spe.getSystemId();
		        if (systemId == null) {
		            systemId = "null";
		        }
		        StringBuilder info =  new StringBuilder("URI=");
		        info.append(systemId); 
		        // No separator precedes the line number. Example: "URI=nullL12 C5 : message".
		        info.append('L');
		        info.append(spe.getLineNumber()); 
		        // SAX uses -1 for an unknown column, so the column is then omitted.
		        if (spe.getColumnNumber() != -1) {
		        	info.append(" C");
		        	info.append(spe.getColumnNumber()); 
		        }
		        info.append(" : ");
		        info.append(spe.getMessage());
		        return info.toString();
		    }
		    
		/*-------------------------------------------------------------------
		 * Public Methods
		 *-------------------------------------------------------------------*/
		 /**
		  * Writes warning to PrintStream
		  */
		 @Override
		 public void warning(SAXParseException spe) throws SAXException {
			 out.println(new StringBuilder("Warning: ").append(getParseExceptionInfo(spe)).toString());
		 }
		    
		 /**
	     * Throws a SAXException if an error happens
	     */
	    @Override
	    public void error(SAXParseException spe) throws SAXException {
	    	String message = new StringBuilder("Error: ").append(getParseExceptionInfo(spe)).toString();
	    	// Turning recoverable errors into exceptions stops the parse at the first problem.
	    	throw new SAXException(message);
	    }
	    
	    /**
	     * Records fatal error and throws SAXException
	     */
	    @Override
	    public void fatalError(SAXParseException spe) throws SAXException {
	        String message =  new StringBuilder("Fatal Error: ").append(getParseExceptionInfo(spe)).toString();
	        throw new SAXException(message);
	    }
	    
	}
	
	/*-------------------------------------------------------------------
	 * Interface Methods
	 *-------------------------------------------------------------------*/
	
	@Override
	public void transform(File source, File result){
		// Progress goes to log (default System.err), and parse warnings go to out (default
		// System.out).
		if ( this.log == null )
			this.log = System.err;
		this.log.println("Transformation started");
		FileInputStream sourceFIS = null;

		XMLReader xmlReader;
		
		if ( getOut() == null )
			setOut(System.out);
		
		setResult( result );

		try {
			sourceFIS = new FileInputStream( source );
			xmlReader = XMLReaderFactory.createXMLReader();
			// External entities are not resolved
			xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// Warnings are only printed. Errors and fatal errors throw, which ends the parse and
			// surfaces as UsageReportException.
			xmlReader.setErrorHandler(new ReporterErrorHandler(out));
			xmlReader.setContentHandler(this);
			//parsing
			this.log.println("Transformation: started the parsing");
			xmlReader.parse(new InputSource(sourceFIS));
			//Done
			this.log.println("Transformation time finished");
		} catch ( UsageReportException ex ) { 
			this.log.println(new StringBuilder("Transformation time exception: ").append(ex.getMessage()).toString());
			throw new UsageReportException(ex);
		} catch ( FileNotFoundException ex ) {
			this.log.println(new StringBuilder("Transformation time exception: ").append(ex.getMessage()).toString());
			throw new UsageReportException(ex);
		} catch ( org.xml.sax.SAXException ex ) {
			this.log.println(new StringBuilder("Transformation time exception: ").append(ex.getMessage()).toString());
			throw new UsageReportException(ex);
		} catch (IOException ex) {
			this.log.println(new StringBuilder("Transformation time exception: ").append(ex.getMessage()).toString());
			throw new UsageReportException(ex);
		} finally {
			this.log.println( "Transformation time finallizing" );
			// The workbook is written and closed by endDocument. It is closed here as well, so a
			// parse that stopped early also releases it, and its temporary files are removed.
			smoothlyClose( sourceFIS );
			smoothlyClose( getXlsx() );
			if ( getXlsx() != null )
				getXlsx().dispose();
		}
	}
	
	/**********************************************************************
	 * startDocument - Initiation of attributes to be used in elements
	 *********************************************************************/
	@Override
	public void startDocument() throws SAXException {
		this.log.println("XLSX Creation started.");
		// SXSSF flushes no row here (window -1): later steps read back the title row 0 and parent
		// rows, and getRow returns null for a flushed row.
		setXlsx(new SXSSFWorkbook(new XSSFWorkbook(XSSFWorkbookType.XLSX), -1));
		setHeaderStyle(createHeaderStyle(xlsx));
		setValueStyle(createValueStyle(xlsx));
		// Starts at -1 so the root element's increment yields level 0.
		setCurrentElementLevel(-1); // Initial level is -1
		setExtraElementContents(new TreeMap<Integer, StringBuilder>());
		setExtraElementNoAttributes(new TreeMap<Integer, Integer>());
		setExtraElementCurrentRow(new TreeMap<Integer, Integer>());
	}
	
	@Override
	public void endDocument() throws SAXException {
		
		FileOutputStream fos = null;
		
		try {
			this.log.println("Transformation time - writting result");
			fos = new FileOutputStream(getResult());
			getXlsx().write(fos);
			this.log.println("Transformation time - result wrote");
		} catch (FileNotFoundException ex) {
			this.log.println(new StringBuilder("Transformation time exception: ").append(ex).toString());
			throw new UsageReportException(ex);
		} catch (IOException ex) {
			this.log.println(new StringBuilder("Transformation time exception: ").append(ex).toString());
			throw new UsageReportException(ex);
		} finally {
			smoothlyClose(fos);
			// The workbook is closed even if writing failed.
			smoothlyClose(getXlsx());	
		}
	}
	
	/***********************************************************************************************************
	 * startElement
	 * 
	 * In this method is where the actual reading of elements occur.
	 * The reading is done by level:
	 * _0 : root. Specific for the initial info that does not fit anything contained inside the root
	 * _1 : subsections. These nodes contain information that are relative to the reports
	 * _2 : main element. These are the elements that contain  all information about the statistic
	 * _Other levels (>2): Content
	 * 
	 * The elements at other levels are only mapped as an array of strings that are added to the XLSX
	 * in their respective cell. The label of these content is at currenttSheet row 0 (first row), and
	 * the current cell they represent.
	 * 
	 * In level 2, the titles are added if this is the first row, then the values are added to the XLSX.
	 * 
	 * Level 0, and level 2 the information is added to the XLSX automatically.
	 * At other levels the information is stored in StringBuilders to be added at the end of its respective
	 * level2 element, only if the high level elements are not separated
	 * 
	 * @throws SAXException
	 ***********************************************************************************************************/
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		// Incremented before dispatch and decremented after endElement, so the start and end of
		// the same element see the same level.
		incrementCurrentElementLevel();
		
		switch(getCurrentElementLevel()) {
		case 0:
			startElementLevel0(qName, attributes);
			break;
		case 1:
			startElementLevel1(qName);
			break;
		case 2:
			startElementLevel2(qName, attributes);
			break;
		default:
			startElementOtherLevels(qName, attributes);
			break;
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		
		switch(getCurrentElementLevel()) {
		case 0:
			// Level 0 doesn't have end method
			break;
		case 1:
			endElementLevel1();
			break;
		case 2:
			endElementLevel2();
			break;
		default: // Other levels only handled when high level separated
			endElementOtherLevels();
			break;
		}
		
		decrementCurrentElementLevel();
	}
	
	/**
	 * Creates the rows that have metadata of the statistics.
	 * Each attribute is in its own row. Column 1: name, Column 2: value 
	 * all values are taken from the current root and its attributes
	 * @param qName
	 * @param attributes
	 */
	protected void startElementLevel0(String qName, Attributes attributes) {
		this.log.println(new StringBuilder("XLSX Sheet creation: ").append(qName).toString());
		// POI rejects duplicate sheet names, so the root and every level-1 element need distinct
		// names.
		Sheet root = getXlsx().createSheet(qName);
		((SXSSFSheet) root).trackAllColumnsForAutoSizing();
		// The tab colour is set through the backing XSSFWorkbook, looked up by the sheet's name.
		getXlsx().getXSSFWorkbook().getSheet(root.getSheetName()).setTabColor(IndexedColors.DARK_GREEN.index);
		int countRow = 0;
		Row row = null;
		// One row per root attribute: name in column 0, value in column 1. Example: 3 attributes
		// fill rows 0-2. No attributes leave an empty sheet.
		for ( int i = 0; i < attributes.getLength(); i++ ) {
			row = root.createRow(countRow++);
			createCell(row, headerStyle, attributes.getQName(i), 0);
			createCell(row, valueStyle, attributes.getValue(i), 1);
		}

		if ( isCellExpanded() ) {
			root.autoSizeColumn(0);
			root.autoSizeColumn(1);
		}
		row = null;
		root = null;
	}
		
	/**
	 * Creates a new Sheet;
	 * Resets the current row to 0, the first row being used for titles
	 * @param qName
	 */
	protected void startElementLevel1(String qName) {
		this.log.println(new StringBuilder("XLSX Sheet creation: ").append(qName).toString());
		setCurrentSheet(getXlsx().createSheet(qName));
		((SXSSFSheet) getCurrentSheet()).trackAllColumnsForAutoSizing();
		getXlsx().getXSSFWorkbook().getSheet(getCurrentSheet().getSheetName()).setTabColor(IndexedColors.PALE_BLUE.index);
		// Row 0 is left for titles; the first level-2 element writes them.
		setCurrentSheetRow(0);
	}
	
	/**
	 * Adds the attributes to the new row in the XLSX.
	 * Controls of start and end elements should not be done in this line.
	 * In this case rows are counted using the int attribute, and are incremented every time
	 * a row(ie level2 element) is found and added to the XLSX
	 * @param qName same as the element type
	 * @param attributes the attributes of the group, These attributes are mapped to the next
	 * 		row in xlsx
	 */	
	protected void startElementLevel2(String qName, Attributes attributes) {
		int cellCount = 0;
		// Add titles if in first row.
		if (getCurrentSheetRow() == 0){
			Row rowTitles = getCurrentSheet().createRow(getCurrentSheetRow());

			for (int i = 0; i < attributes.getLength(); i++){
				createCell(rowTitles, headerStyle, attributes.getQName(i), cellCount++);
			}
			rowTitles = null;
			incrementCurrentSheetRow();
		}
		
		//Insert the values
		cellCount = 0;
		Row row = getCurrentSheet().createRow(getCurrentSheetRow());
		
		for ( int i = 0; i < attributes.getLength(); i++ ) {
			createCell(row, valueStyle, attributes.getValue(i), cellCount++);
		}
		
		// The next free column follows the level-2 values. Example: 4 attributes fill columns 0-3,
		// and deeper data starts at column 4.
		setCurrentSheetCell(cellCount);
		row = null;
	}
	
	/**
	 * Handles with elements that are found at other levels.
	 * Add extra cells separately if high level separated is true
	 * 
	 * @param qName Name of the element
	 * @param attributes Attributes that belongs to the element.
	 */
	protected void startElementOtherLevels(String qName, Attributes attributes) {
		if (isHighLevelSeparated()) { //Separate the extra high level elements
			startElementOtherLevelsSeparated( qName, attributes);
		} else {
			startElementOtherLevelsTogether( qName, attributes);
		}
	}
	
	protected void startElementOtherLevelsSeparated( String qName, Attributes attributes ) {
		// Write titles if not yet
		Integer noOfAttributes = getExtraElementNoAttributes().get( getCurrentElementLevel() );
		// A missing count means this level has not yet written titles on this sheet. The map is
		// reset at each level-1 end.
		if ( noOfAttributes == null ) {
			// Row 0 exists only if a level-2 element came first in this sheet.
			Row rowTitles = getCurrentSheet().getRow(0);
			for (int i = 0; i < attributes.getLength(); i++)
				createCell(rowTitles, getHeaderStyle(), new StringBuilder(qName).append(": ").append(attributes.getQName(i)).toString(), getCurrentSheetCell()+i);				
			
			rowTitles = null;
		}
					
		// The first element seen at a level reuses its parent level's row, or the current sheet
		// row if the parent has none. A later element at that level goes one row below the last
		// row recorded for it. Example: a level-2 row at 5 puts the first level-3 child on 5 and
		// its sibling on 6.
		Integer rowLevel = getExtraElementCurrentRow().get( getCurrentElementLevel() );
		if (rowLevel == null) {
			rowLevel = getExtraElementCurrentRow().get(getCurrentElementLevel()-1);
			rowLevel = rowLevel == null?getCurrentSheetRow():rowLevel;
		} else {
			++rowLevel;
		}

		getExtraElementNoAttributes().put( getCurrentElementLevel(), attributes.getLength() );
		
		Row row = getCurrentSheet().getRow(rowLevel);
		
		// A new row advances currentSheetRow, so the next level-2 element starts below it. It also
		// copies the first currentSheetCell cells from the row above, so every row carries its
		// parent's values and can be filtered alone.
		if (row == null) {
			incrementCurrentSheetRow();
			row = getCurrentSheet().createRow(rowLevel);

			Row previousRow = getCurrentSheet().getRow(rowLevel-1); //This is the row of the parent Element
			
			// Populate from the parent row the non-sub elements to keep the values related to the parent element to be able to filter the data
			for ( int i = 0; i < getCurrentSheetCell(); i++ ) {
				Cell cell = previousRow.getCell(i);
				if ( cell != null )
					createCell( row, getValueStyle(), cell.getStringCellValue(), i );
			}
			previousRow = null;
		}
		
		// Each attribute advances the column; endElementOtherLevelsSeparated rewinds it by the
		// same count.
		for ( int i = 0; i < attributes.getLength(); i++ ) {
			createCell(row, getValueStyle(), attributes.getValue(i), getCurrentSheetCell());
			incrementCurrentSheetCell();
		}
		row = null;
		
		// Records the row used, so the next sibling at this level goes one row lower.
		getExtraElementCurrentRow().put( getCurrentElementLevel(), rowLevel);
	}
	/**
	 * Adds the elements found in each level to an UID element of level 3. Note: Add the attributes in line will change the order in the pivot table. 
	 *  
	 * @param qName Name of the tag (could be number, bullet-list, ...)
	 * @param attributes Element attributes
	 */
	protected void startElementOtherLevelsTogether( String qName, Attributes attributes ) {
		// Find or create the content for that elementLevel
		StringBuilder tempContent = getExtraElementContents().get(getCurrentElementLevel());

		if (tempContent == null) {
			tempContent = new StringBuilder();
			getExtraElementContents().put(getCurrentElementLevel(), tempContent);
			Row rowTitles = getCurrentSheet().getRow(0);
			// The title column is offset by depth: level 3 goes at currentSheetCell, level 4 one
			// to the right. endElementLevel2 writes the values in ascending level order starting
			// at the same column, which keeps titles and values aligned.
			createCell(rowTitles, headerStyle, qName, getCurrentSheetCell()+(getCurrentElementLevel()-3));
			rowTitles = null;
		}
		// Each element adds "[v1:v2]". Example: children with values (a,b) and (c) give
		// "[a:b][c]". An element without attributes adds "[]", which is not blank and is still
		// written.
		tempContent.append("[");
		for ( int i = 0; i < attributes.getLength(); i++ ) {
			if ( i > 0 )
				tempContent.append(':');
			tempContent.append(attributes.getValue(i));
		}
		tempContent.append("]");
	}
		
	protected void endElementLevel1() { // end of previous sheet, resize
		if ( isCellExpanded() ) {
			int columns = 0;
			for ( Row sheetRow : getCurrentSheet() )
				columns = Math.max( columns, sheetRow.getLastCellNum() );
			for ( Integer column : ((SXSSFSheet) getCurrentSheet()).getTrackedColumnsForAutoSizing() )
				columns = Math.max( columns, column + 1 );
			for ( int i = 0; i < columns; i++) {
				getCurrentSheet().autoSizeColumn(i);
			}
		}
		// Level tracking starts fresh on each sheet, so titles are written again and rows are
		// counted from that sheet.
		setExtraElementNoAttributes(new TreeMap<Integer, Integer>());
		setExtraElementCurrentRow(new TreeMap<Integer, Integer>());
	}
	
	/**
	 * Adds the array of strings to the first available till of the row
	 */
	protected void endElementLevel2() {
		if ( !isHighLevelSeparated() ) { // Added the text directly in the same cell in case high level not separated
			// In this mode no rows are added after startElementLevel2, so this is the row created
			// there.
			Row row = getCurrentSheet().getRow(getCurrentSheetRow());
			
			
			// The TreeMap iterates in ascending level, which fixes the column order.
			for (Map.Entry<Integer, StringBuilder> entry: getExtraElementContents().entrySet() ) {
				if ( entry.getValue() != null && entry.getValue().toString().trim().length() > 0) {
					createCell(row, valueStyle, entry.getValue().toString(), getCurrentSheetCell());
					incrementCurrentSheetCell();
				}
			}
			row = null;
		}
			// Runs in both modes so the next level-2 element gets a fresh row.
			incrementCurrentSheetRow();
			setElementLevel3Content(null); // RESET Content
			// Cleared per level-2 element so each row only receives its own descendants.
			setExtraElementContents(new TreeMap<Integer, StringBuilder>());
			// The first child of the next level-2 element starts on that element's own row.
			getExtraElementCurrentRow().remove(getCurrentElementLevel()+1);
			
		}

	protected void endElementOtherLevels() {
		if (isHighLevelSeparated()) {
			endElementOtherLevelsSeparated();
		}
	}

	protected void endElementOtherLevelsSeparated() {
		Integer noOfAttributes = getExtraElementNoAttributes().get(getCurrentElementLevel());
		if (noOfAttributes != null) {
			// Moves the column back by the attribute count this element added, so the next sibling
			// writes under the same titles.
			setCurrentSheetCell(getCurrentSheetCell()-noOfAttributes);
		}
			
		//Parent row, either there is nothing for current element level 5 and get level 4 from level 3, or there is item for level 5, but not for level 4, get level 5 for level 4. 
		int tempRowIndex = getExtraElementCurrentRow().get(getCurrentElementLevel());
		// Passes the deepest row used up to the parent level, so the parent's next sibling goes
		// below all of its descendants. Example: level 3 at row 5 with level-4 children at rows 5
		// and 6 sets level 3 to 6, and the next level-3 sibling lands on row 7.
		if (getCurrentElementLevel() > 3 && tempRowIndex > 0) {
			getExtraElementCurrentRow().put(getCurrentElementLevel()-1, tempRowIndex);
		}
		// Drops the child level's row, so the first child of the next parent starts at that
		// parent's row rather than after its cousins.
		getExtraElementCurrentRow().remove(getCurrentElementLevel()+1);
	}

	/**
	 * Creates a cell and stores the value
	 * 
	 * @param row
	 * @param style
	 * @param content
	 * @param cellIndex
	 */
	protected void createCell(Row row, CellStyle style, String content, int cellIndex){
		Cell cell = row.createCell(cellIndex);
		cell.setCellValue(content);
		cell.setCellStyle(style);
		cell = null;
	}
	
	protected void createCell(Row row, CellStyle style, Long content, int cellIndex){
		Cell cell = row.createCell(cellIndex);
		cell.setCellValue(content);
		cell.setCellStyle(style);
		cell = null;
	}
	
	protected void createCell(Row row, CellStyle style, Integer content, int cellIndex){
		Cell cell = row.createCell(cellIndex);
		cell.setCellValue(content);
		cell.setCellStyle(style);
		cell = null;
	}
	
	/**
	 * Creates a cell that contains a formula, and stores it as a formula
	 * @param row
	 * @param style
	 * @param formula
	 * @param cellIndex
	 */
	protected void createCellFormula(XSSFRow row, CellStyle style, String formula, int cellIndex){
		XSSFCell cell = row.createCell(cellIndex);
		cell.setCellFormula(formula);
		cell.setCellStyle(style);
		cell = null;
	}
	
	/**
	 * Returns a defined style for the titles (Headers)
	 */
	private XSSFCellStyle createHeaderStyle(Workbook xlsx) {
		
        Font headerFont = xlsx.createFont();
        headerFont.setBoldweight(Font.BOLDWEIGHT_BOLD);
        headerFont.setColor(IndexedColors.WHITE.index);

        XSSFCellStyle headerStyle = createBorderedStyle(xlsx);
        headerStyle.setAlignment(XSSFCellStyle.ALIGN_CENTER);

        headerStyle.setFillForegroundColor(HEADER_BACKGROUND_COLOR);
        headerStyle.setFillPattern(XSSFCellStyle.SOLID_FOREGROUND);
        headerStyle.setFont(headerFont);
        
        return headerStyle;
    }
	
	/**
	 * Returns a defined styles for values (not titles)
	 */
	private XSSFCellStyle createValueStyle(Workbook xlsx) {
        XSSFCellStyle valueStyle = createBorderedStyle(xlsx);
        valueStyle.setAlignment(XSSFCellStyle.ALIGN_LEFT);
        valueStyle.setWrapText(false);
        valueStyle.setFillForegroundColor(VALUES_BACKGROUND_COLOR);
        valueStyle.setFillPattern(XSSFCellStyle.SOLID_FOREGROUND);
        return valueStyle;
    }
	
    /**
     * Creates a style and returns it
     */
    private static XSSFCellStyle createBorderedStyle(Workbook xlsx) {
        // The cast holds because the workbook given here is XSSF-backed, as an SXSSFWorkbook is.
        XSSFCellStyle style = (XSSFCellStyle) xlsx.createCellStyle();

        style.setBorderRight(XSSFCellStyle.BORDER_THIN);
        // White borders on a filled cell show as thin gaps between cells.
        style.setRightBorderColor(IndexedColors.WHITE.getIndex());
        style.setBorderBottom(XSSFCellStyle.BORDER_THIN);
        style.setBottomBorderColor(IndexedColors.WHITE.getIndex());
        style.setBorderLeft(XSSFCellStyle.BORDER_THIN);
        style.setLeftBorderColor(IndexedColors.WHITE.getIndex());
        style.setBorderTop(XSSFCellStyle.BORDER_THIN);
        style.setTopBorderColor(IndexedColors.WHITE.getIndex());

        return style;
    }
	
	/**
	 * Define here extra parameters
	 * 
	 * @param parameters
	 */
	@Override
	public void setParameter( Parameters parameters ){
		// Boolean.valueOf gives false for null or anything other than "true" (any case), so a
		// missing parameter turns its option off.
		this.setCellExpanded(Boolean.valueOf(parameters.getExtraParameters().get("cell-expanded")));
		this.setPivotTable(Boolean.valueOf(parameters.getExtraParameters().get("pivot-table")));
		this.setHighLevelSeparated(Boolean.valueOf(parameters.getExtraParameters().get("high-level-separated")));
	}

	/**
	 * Close an IO operation smoothly
	 * @param io
	 */
	protected void smoothlyClose( Closeable io ) {
		if ( io != null )
			try {
				io.close();
			} catch (IOException ex) {
				// Close failures are only printed, so they never replace an exception already in
				// flight.
				getOut().print(new StringBuilder("Tried to close an IO: ").append(ex.getMessage()).toString());
			}
	}

	/*-------------------------------------------------------------------
	 * Accessors (getters and setters)
	 *-------------------------------------------------------------------*/
	public PrintStream getOut() {
		return out;
	}

	public void setOut(PrintStream out) {
		this.out = out;
	}

	protected SXSSFWorkbook getXlsx() {
		return xlsx;
	}

	protected void setXlsx(SXSSFWorkbook xlsx) {
		this.xlsx = xlsx;
	}	
	
	protected XSSFCellStyle getHeaderStyle() {
		return headerStyle;
	}

	protected void setHeaderStyle(XSSFCellStyle headerStyle) {
		this.headerStyle = headerStyle;
	}

	protected XSSFCellStyle getValueStyle() {
		return valueStyle;
	}

	protected void setValueStyle(XSSFCellStyle valueStyle) {
		this.valueStyle = valueStyle;
	}

	protected Sheet getCurrentSheet() {
		return currentSheet;
	}

	protected void setCurrentSheet(Sheet currentSheet) {
		this.currentSheet = currentSheet;
	}
	
	protected int getCurrentElementLevel() {
		return currentElementLevel;
	}

	protected void incrementCurrentElementLevel() {
		setCurrentElementLevel(getCurrentElementLevel() + 1);
	}
	
	protected void decrementCurrentElementLevel() {
		setCurrentElementLevel(getCurrentElementLevel() - 1);
	}
	
	private void setCurrentElementLevel(int currentElementLevel) {
		this.currentElementLevel = currentElementLevel;
	}

	protected int getCurrentSheetRow() {
		return currentSheetRow;
	}
	
	protected void incrementCurrentSheetRow() {
		setCurrentSheetRow(getCurrentSheetRow() + 1);
	}
	
	private void setCurrentSheetRow(int currentSheetRow) {
		this.currentSheetRow = currentSheetRow;
	}

	protected int getCurrentSheetCell() {
		return currentSheetCell;
	}
	
	protected void incrementCurrentSheetCell() {
		setCurrentSheetCell(getCurrentSheetCell() + 1);
	}
	
	private void setCurrentSheetCell(int currentSheetCell) {
		this.currentSheetCell = currentSheetCell;
	}

	public File getResult() {
		return result;
	}

	protected void setResult(File result) {
		this.result = result;
	}

	protected void setCellExpanded(boolean cellExpanded){
		this.cellExpanded = cellExpanded;
	}
	
	protected boolean isCellExpanded() {
		return cellExpanded;
	}

	protected boolean isPivotTable() {
		return pivotTable;
	}

	protected void setPivotTable(boolean pivotTable) {
		this.pivotTable = pivotTable;
	}

	protected StringBuilder getElementLevel3Content() {
		return elementLevel3Content;
	}

	protected void setElementLevel3Content(StringBuilder elementLevel3Content) {
		this.elementLevel3Content = elementLevel3Content;
	}

	public boolean isHighLevelSeparated() {
		return highLevelSeparated;
	}

	public void setHighLevelSeparated(boolean extraSeparated) {
		this.highLevelSeparated = extraSeparated;
	}

	public Map<Integer, StringBuilder> getExtraElementContents() {
		return extraElementContents;
	}

	public void setExtraElementContents(
			Map<Integer, StringBuilder> extraElementContents) {
		this.extraElementContents = extraElementContents;
	}

	public Map<Integer, Integer> getExtraElementNoAttributes() {
		return extraElementNoAttributes;
	}

	public void setExtraElementNoAttributes(
			Map<Integer, Integer> extraElementNoAttributes) {
		this.extraElementNoAttributes = extraElementNoAttributes;
	}

	public Map<Integer, Integer> getExtraElementCurrentRow() {
		return extraElementCurrentRow;
	}

	public void setExtraElementCurrentRow(Map<Integer, Integer> extraElementCurrentRow) {
		this.extraElementCurrentRow = extraElementCurrentRow;
	}

	@Override
	public void setLog(PrintStream log) {
		this.log = log;		
	}

}
