package com.obvavik.xml.lucene.transformer;

import com.obvavik.xml.XMLToolsException;
import com.obvavik.xml.ps.transformer.XLSXTransformerUtil;
import com.obvavik.xml.usage.v2.exception.UsageReportException;
import com.obvavik.xml.util.StringUtils;
import com.obvavik.xml.v2.Parameters;
import com.obvavik.xml.v2.transformer.XMLTransformer;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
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

/**
 * With a based on a DefaultHandler class from SAX2 library, this class is able to
 * transform a Lucene result XML file in a XLSX file.
 *
 */
public class LuceneXMLToXLSXTransformer extends DefaultHandler implements XMLTransformer {

  /**
   * Key in the extra parameters naming the element whose children are read as records. When absent
   * or empty, the document root becomes level 0.
   */
  public static String PARAMETER_STARTER = "starter";

  /**
   * Application output stream to output progress
   */
  private PrintStream log;

  /**
   * Contains the cell expanded property
   */
  private boolean cellExpanded;

  /**
   * Where it will write the conversion progress information.
   */
  private PrintStream out;

  /**
   * Workbook to be generated (.xlsx)
   */
  private SXSSFWorkbook xlsx;


  /**
   * Used to style the Header
   */
  private XSSFCellStyle headerStyle;

  /**
   * Used to style values
   */
  private XSSFCellStyle valueStyle;

  /**
   * Current sheet where it is writing cells.
   */
  private Sheet currentSheet;

  /**
   * Current row to be written.
   */
  private int currentSheetRow;

  /**
   * Current row of titles to be written
   */
  private Row currentSheetTitleRow;

  /**
   * Current row of values to be writen
   */
  private Row currentSheetValueRow;

  /**
   * Current cell to be written
   */
  private int currentSheetCell;

  /**
   * Current XMLStructure Level processed
   */
  private int currentElementLevel;

  /**
   * Indicates if the parser already reached the element on the hierarchy that indicates you can parse
   * the data from the XML file.
   */
  private boolean reachStarter = Boolean.FALSE;

  /**
   * Element name that starts processing. Null or empty means processing starts at the root
   * element.
   */
  private String starter;

  /**
   * Indicates if the current attribute of the current element shoud be avoid, as it is not wanted.
   */
  private boolean avoidCurrent = Boolean.FALSE;

  /**
   * Indicates if the current field already received text.
   */
  private boolean currentFieldHasText;

  /**
   * indicates is the result is based on a template.
   */
  private boolean isResultTemplate;

  /**
   * Contains the association of the attributes Name and it position on the TitleRow.
   */
  private Map<String,Short> headerRowPosition = new HashMap<>();

  /**
   * Where it will be written the resultant file.
   */
  private File result;

  /* (non-Javadoc)
   * @see com.obvavik.xml.v2.transformer.XMLTransformer#transform(java.io.File, java.io.File)
   */
  @Override
  public void transform(final File source, final File result) {
    // Defaults let the transformer run without setLog or setOut. Progress goes to log, parse
    // warnings to out.
    if (this.log == null) {
      this.log = System.err;
    }
    this.log.println("Transformation started");
    FileInputStream sourceFIS = null;
    if (this.getOut() == null) {
      this.setOut(System.out);
    }
    // Set before parsing because createWorkbook reads this file in template mode and endDocument
    // writes to it.
    this.setResult(result);

    try {

      sourceFIS = new FileInputStream(source);
      XMLReader xmlReader = XMLReaderFactory.createXMLReader();
      // External entities are not resolved.
      xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
      xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      // Errors and fatal errors abort the parse by throwing. Warnings are only printed.
      xmlReader.setErrorHandler(new ReporterErrorHandler(this.out));
      xmlReader.setContentHandler(this);
      this.log.println("Transformation: started the parsing");
      // The parse drives startDocument, which creates the workbook, and endDocument, which writes
      // it. So the output file is complete once this returns.
      xmlReader.parse(new InputSource(sourceFIS));

      this.log.println("Transformation time finished");
    } catch (UsageReportException ex) {
      // UsageReportException is unchecked, so every failure reaches the caller without a throws
      // clause, logged first.
      this.log.println("Transformation time exception: " + ex.getMessage());
      throw new UsageReportException(ex);
    } catch (FileNotFoundException ex) {
      this.log.println("Transformation time exception: " + ex.getMessage());
      throw new UsageReportException(ex);
    } catch (SAXException | IOException ex) {
      this.log.println("Transformation time exception: " + ex.getMessage());
      this.smoothlyClose(this.getXlsx());
      if (this.getXlsx() != null) this.getXlsx().dispose();
      throw new UsageReportException(ex);

    } finally {
      this.log.println("Transformation time finallizing");
      // The source stream is closed on success and on failure. A close error is only printed, so
      // it never replaces an exception already thrown.
      this.smoothlyClose(sourceFIS);
    }
  }

  /* (non-Javadoc)
   * @see org.xml.sax.ContentHandler#startDocument()
   */
  @Override
  public void startDocument() throws SAXException {
    try {
      this.log.println("XLSX Creation started.");
      // The workbook must exist before the styles, which are created inside it.
      this.setXlsx(this.createWorkbook());
      this.setHeaderStyle(XLSXTransformerUtil.createHeaderStyle(this.xlsx, XLSXTransformerUtil.HEADER2_BACKGROUND_COLOR));
      this.setValueStyle(XLSXTransformerUtil.createValueStyle(this.xlsx, XLSXTransformerUtil.VALUES_BACKGROUND_COLOR));
      // -1 so that the first element accepted by started() becomes level 0 after its increment.
      this.setCurrentElementLevel(-1);
      this.setCurrentSheetTitleRow(null);

    } catch (FileNotFoundException ex) {
      this.getOut().println("File not Found Exception: " + ex.getMessage());
      throw new XMLToolsException("File not Found Exception: " + ex.getMessage());
    } catch (IOException ex) {
      this.getOut().println("IOException: " + ex.getMessage());
      throw new XMLToolsException("IOException: " + ex.getMessage());
    }
  }

  /* (non-Javadoc)
   * @see org.xml.sax.ContentHandler#endDocument()
   */
  @Override
  public void endDocument() throws SAXException {
    FileOutputStream fos = null;
    try {
      this.log.println("Transformation time - writting result");
      // In template mode this overwrites the same file createWorkbook loaded the template from.
      fos = new FileOutputStream(this.getResult());
      this.getXlsx().write(fos);
      this.log.println("Transformation time - result wrote");
    } catch (FileNotFoundException ex) {
      this.log.println("Transformation time exception: " + ex);
      throw new UsageReportException(ex);
    } catch (IOException ex) {
      this.log.println("Transformation time exception: " + ex);
      throw new UsageReportException(ex);
    } finally {

      // The stream is closed before the workbook. Both are attempted even when writing failed.
      this.smoothlyClose(fos);
      this.smoothlyClose(this.getXlsx());
    }
  }

  /* (non-Javadoc)
   * @see org.xml.sax.ContentHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
   */
  @Override
  public void startElement(final String uri, final String localName, final String qName, final Attributes attributes) throws SAXException {
    // Elements before the starter are not counted, so level 0 is the starter element, or the root
    // when no starter is set.
    if (started(qName)) {
      this.incrementCurrentElementLevel();
      // Levels deeper than 2 are still counted, so start and end stay balanced, but nothing is
      // written for them.
      switch (this.getCurrentElementLevel()) {
        case 0: this.startElementLevel0(qName, attributes);
          break;
        case 1: this.startElementLevel1(qName);
          break;
        case 2: this.startElementLevel2(qName, attributes);
          break;
        default: break;
      }
    }
  }

  /* (non-Javadoc)
   * @see org.xml.sax.ContentHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
   */
  @Override
  public void endElement(final String uri, final String localName, final String qName) throws SAXException {
    if (started(qName)) {
      // Dispatch happens before the decrement, so each end handler sees the same level as its
      // matching start.
      switch (this.getCurrentElementLevel()) {
        case 0: this.endElementLevel0();
          break;
        case 1: this.endElementLevel1();
          break;
        case 2: this.endElementLevel2();
          break;
        default: break;
      }
      this.decrementCurrentElementLevel();
      // After the starter's end tag, reachStarter is cleared and later elements are skipped until
      // the starter appears again.
      finished(qName);
    }
  }

  /**
   * Handles the case where the XML Startes its processing.
   *
   * @param qName
   * @param attributes
   */
  protected void startElementLevel0(final String qName, final Attributes attributes) {
    this.log.println("XLSX Sheet creation: " + qName);
    // A template keeps its first sheet. The element name is used only when a new sheet is created.
    if (getXlsx().getNumberOfSheets() > 0) {
      this.setCurrentSheet(this.getXlsx().getSheetAt(0));
    } else {
      this.setCurrentSheet(this.getXlsx().createSheet(qName));
      this.getXlsx().getXSSFWorkbook().getSheet(this.getCurrentSheet().getSheetName()).setTabColor(IndexedColors.LIGHT_ORANGE.index);
    }
    ((SXSSFSheet) this.getCurrentSheet()).trackAllColumnsForAutoSizing();

    // A repeated starter continues below the rows already written.
    if (this.getCurrentSheetTitleRow() != null) {
      return;
    }

    // Template rows live in the wrapped XSSFWorkbook; the streaming sheet only holds rows it
    // created. On the first call currentSheetRow is still 0, so this reads the first row.
    Row headers = this.getXlsx().getXSSFWorkbook().getSheet(this.getCurrentSheet().getSheetName()).getRow(this.getCurrentSheetRow());

    if (headers != null) {
      Iterator<Cell> it = headers.cellIterator();
      Cell cell;
      // Positions count cells in iteration order. They equal column indexes only when the header
      // row has no undefined cells before its last one.
      short position = 0;
      while (it.hasNext()) {
        cell = it.next();
        this.getHeaderRowPosition().put(cell.getStringCellValue(), position++);
      }
      this.setCurrentSheetTitleRow(headers);
      // Row 1 marks the header as known, so level 2 looks up columns instead of writing titles.
      this.setCurrentSheetRow(1);
    } else {
      this.setCurrentSheetTitleRow(this.getCurrentSheet().createRow(this.getCurrentSheetRow()));
      // Row 0 tells the first record to build the title row from its fields.
      this.setCurrentSheetRow(0);
    }

  }

  /**
   * Handles the case where the XML reached an Element related to the Data to be written on the resultant file.
   *
   * @param qName
   */
  protected void startElementLevel1(final String qName) {
    // Every record starts at column 0.
    this.setCurrentSheetCell(0);
    // Without a template header, the first record uses row 0 for titles and row 1 for its values.
    if (this.getCurrentSheetRow() == 0) {
      this.setCurrentSheetTitleRow(this.getCurrentSheet().createRow(this.getCurrentSheetRow()));
      this.setCurrentSheetValueRow(this.getCurrentSheet().createRow(this.getCurrentSheetRow() + 1));
    } else {
      this.setCurrentSheetValueRow(this.getCurrentSheet().createRow(this.getCurrentSheetRow()));
    }

  }

  /**
   * Handles the case where the XML reached an Element related to the Data to be written on the resultant file. It is
   * Used to write to the Title Cells on the resultant file.
   *
   * @param qName
   * @param attributes
   */
  protected void startElementLevel2(final String qName, final Attributes attributes) {
    this.currentFieldHasText = false;
    // Titles come from the first record only. Its values are still written by characters2, because
    // avoidCurrent stays false here.
    if (this.getCurrentSheetRow() == 0) {
      if (qName.equalsIgnoreCase("score")) {
        this.getHeaderRowPosition().put("score", (short) this.getCurrentSheetCell());
        XLSXTransformerUtil.createCell(this.getCurrentSheetTitleRow(), this.headerStyle, qName, this.getCurrentSheetCell());
      } else {
        // A field's title is its name attribute, and fields of later records are matched by the
        // same attribute. A "score" element is keyed by its tag instead.
        this.getHeaderRowPosition().put(attributes.getValue("name"), (short) this.getCurrentSheetCell());
        XLSXTransformerUtil.createCell(this.getCurrentSheetTitleRow(), this.headerStyle, attributes.getValue("name"), this.getCurrentSheetCell());
      }

    } else {

      String key = null;
      if (qName.equalsIgnoreCase("score")) {
        key = qName;
      } else {
        key = attributes.getValue("name");
      }
      // Fields whose key has no header column are flagged, so their text is dropped. The flag is
      // cleared again for known fields.
      Short position = this.getHeaderRowPosition().get(key);
      if (position != null) {
        this.setCurrentSheetCell(position);
        this.setAvoidCurrent(Boolean.FALSE);
      } else {
        this.setAvoidCurrent(Boolean.TRUE);
      }
    }
  }

  /**
   * Handles the case where the XML finished its Root Element.
   */
  protected void endElementLevel0() {
    // Runs only when the "cell-expanded" parameter is "true".
    if (this.isCellExpanded()) {
      for (int i = 0; i < this.getCurrentSheetTitleRow().getLastCellNum(); i++) {
        this.getCurrentSheet().autoSizeColumn(i);
      }
    }
  }

  /**
   * Handles the case where the XML finished an Element related to the Data to be written on the resultant file.
   */
  protected void endElementLevel1() {
    // First record: row goes from 0 to 2, past titles and values. Each later record adds 1, so
    // records A, B, C land on rows 1, 2, 3.
    if (this.getCurrentSheetRow() == 0) {
      this.incrementCurrentSheetRow(); // to pass title line.
    }
    this.incrementCurrentSheetRow();
  }

  /**
   * Handles the case where the XML finished an Element related to the Data to be written on the resultant file.
   * On this case, it changed the value of the current cell to be wrote, and set it to be written. It is used to set
   * the cell of the Titles.
   *
   */
  protected void endElementLevel2() {
    // While titles are built this gives consecutive columns. For later records the column is reset
    // from the header map at each field start.
    this.incrementCurrentSheetCell();
  }

  /* (non-Javadoc)
   * @see org.xml.sax.ContentHandler#characters(char[], int, int)
   */
  @Override
  public void characters(final char[] ch, final int start, final int length) throws SAXException {
    // Only text directly inside level-2 fields within the starter is written. Text in deeper
    // elements is dropped.
    if (this.isReachStarter() && !this.isAvoidCurrent()) {
      switch (this.getCurrentElementLevel()) {
        case 2: characters2(ch, start, length);
          break;
        default: break;
      }
    }
  }

  /**
   * Handle the Character on the XML that have to be wrote on the Value cells.
   *
   * @param ch
   * @param start
   * @param length
   * @throws SAXException
   */
  public void characters2(final char[] ch, final int start, final int length) throws SAXException {
    // If the cell already has text, the new text is appended. Chunks of one field's text are joined
    // directly. When two fields map to one column, ";" separates them: "A" then "B" gives
    // "A;B".
    Cell cell = this.getCurrentSheetValueRow().getCell(this.getCurrentSheetCell());
    if (cell == null) {
      XLSXTransformerUtil.createCell(this.getCurrentSheetValueRow(), this.valueStyle, new String(ch, start, length), this.getCurrentSheetCell());
    } else {
      String text = XLSXTransformerUtil.getCellValueAsString(cell);
      cell.setCellValue(text + (this.currentFieldHasText ? "" : ";") + new String(ch, start, length));
    }
    this.currentFieldHasText = true;

  }

  /**
   * Set the Parameter that can influence on the Transform
   *
   * @param parameters
   *
   */
  @Override
  public void setParameter(final Parameters parameters) {
    // Boolean.valueOf is true only for "true" in any case. A missing key yields false. The starter
    // may be null.
    this.setCellExpanded(Boolean.valueOf(parameters.getExtraParameters().get("cell-expanded")));
    this.setResultTemplate(Boolean.valueOf(parameters.getExtraParameters().get("result-is-template")));
    this.setStarter(parameters.getExtraParameters().get(PARAMETER_STARTER));
  }

  /**
   * Creates a XLSXWorkbook if is not based on a template or the template if it is based on a existing template.
   *
   * @return
   * @throws FileNotFoundException
   * @throws IOException
   */
  protected SXSSFWorkbook createWorkbook() throws IOException {
    SXSSFWorkbook workbook = null;
    // The template is read from the result path itself. The caller must copy the template there
    // before transform.
    if (this.isResultTemplate()) {
      try (InputStream in = new FileInputStream(this.getResult())) {
        // SXSSF keeps 500 rows in memory. Older rows are flushed and can no longer be read or
        // changed.
        workbook = new SXSSFWorkbook(new XSSFWorkbook(in),500);
      }
    } else {
      workbook = new SXSSFWorkbook(new XSSFWorkbook(XSSFWorkbookType.XLSX), 500);
    }
    return workbook;
  }

  /**
   * Guarantees that the object will try to close in a smoth way the Closeable object.
   *
   * @param io
   */
  protected void smoothlyClose(final Closeable io) {
    // Null is ignored, so finally blocks can pass streams that were never opened. Close failures
    // are printed to out, not thrown.
    if (io != null) {
      try {
        io.close();
      } catch (IOException ex) {
        this.getOut().print("Tried to close an IO: " + ex.getMessage());
      }

    }
  }

  /**
   * If the current Element being processed is the same of string used on the Starter attribute, then
   * it does finish to walk on the xml file.
   *
   * @param currentElement
   * @return
   */
  protected boolean finished(final String currentElement) {
    // The name match here ignores case, as in started(). The return value
    // reports whether processing is still active.
    if ((this.isReachStarter()) && (!StringUtils.isBlank(this.getStarter()))) {
      if (this.getStarter().equalsIgnoreCase(currentElement)) {
        this.setReachStarter(false);
      }
    }
    return this.isReachStarter();
  }

  /**
   * Validates if the Start node of the Lucene report XML file has already been reached.
   *
   * @param currentElement is a String representing the current Element of the Lucene XML File.
   * @return boolean indicating if the Start node of the Lucene report XML file has already been reached.
   */
  protected boolean started(final String currentElement) {
    // Once the starter is reached, every element passes, including all nested ones.
    if (this.isReachStarter()) {
      return true;
    } else {
      if ((this.getStarter() != null) && (!this.getStarter().isEmpty())) {
        if (this.getStarter().equalsIgnoreCase(currentElement)) {
          this.setReachStarter(true);
          return true;
        } else {
          return false;
        }
      } else {
        // With no starter, the first element seen counts as reached, so the root becomes level 0.
        this.setReachStarter(true);
        return true;
      }
    }

  }

  /**
   *
   * Inner class to deal with Errors encountered throughout the parsing
   */
  private static class ReporterErrorHandler implements ErrorHandler {

    private PrintStream out;

    ReporterErrorHandler(final PrintStream out) {
      this.out = out;
    }

    /**
     * Gather as much information from the {@link org.xml.sax.SAXParseException} as possible and put it in a
     * {@link java.lang.String}.
     *
     * @param spe
     *
     * the {@link org.xml.sax.SAXParseException}
     * @return the completed {@link java.lang.String}
     */
    private String getParseExceptionInfo(final SAXParseException spe) {
      String systemId = spe.getSystemId();
      if (systemId == null) {
        systemId = "null";
      }
      // Builds, for example, "URI=nullL3 C7 : message" when there is no system id, the line is 3
      // and the column is 7.
      StringBuilder info = new StringBuilder("URI=");
      info.append(systemId);
      info.append('L');
      info.append(spe.getLineNumber());
      // -1 means the parser does not know the column, so that part is left out.
      if (spe.getColumnNumber() != -1) {
        info.append(" C");
        info.append(spe.getColumnNumber());
      }
      info.append(" : ");
      info.append(spe.getMessage());
      return info.toString();
    }

    /**
     * Prints a warning for the supplied {@link org.xml.sax.SAXParseException} on the output stream.
     *
     * @param spe
     *
     * the {@link org.xml.sax.SAXParseException}
     */
    @Override
    public void warning(final SAXParseException spe) throws SAXException {
      out.println("Warning: " + getParseExceptionInfo(spe));
    }

    /**
     * Throws a {@link org.xml.sax.SAXException} for the supplied {@link org.xml.sax.SAXParseException}.
     *
     * @param spe
     *
     * the {@link org.xml.sax.SAXParseException}
     */
    @Override
    public void error(final SAXParseException spe) throws SAXException {
      // Throwing here stops the parse. transform then wraps the exception in a
      // UsageReportException.
      String message = "Error: " + getParseExceptionInfo(spe);
      throw new SAXException(message);
    }

    /**
     * Throws a {@link org.xml.sax.SAXException} for the supplied {@link org.xml.sax.SAXParseException}.
     * @param spe
     *
     * the {@link org.xml.sax.SAXParseException}
     */
    @Override
    public void fatalError(final SAXParseException spe) throws SAXException {
      String message = "Fatal Error: " + getParseExceptionInfo(spe);
      throw new SAXException(message);
    }
  }

  /**
   * Returns the PrintStream to be used on the transform process.
   * @return
   */
  public PrintStream getOut() {
    return out;
  }

  /**
   * Sets the PrintStream to be used on the transform process.
   * @param out
   */
  public void setOut(final PrintStream out) {
    this.out = out;
  }

  /**
   * Returns the SXSSFWorkbook used to create the resultant file.
   * @return
   */
  protected SXSSFWorkbook getXlsx() {
    return xlsx;
  }

  /**
   * Sets the SXSSFWorkbook to be used as resultant file.
   * @param xlsx
   */
  protected void setXlsx(final SXSSFWorkbook xlsx) {
    this.xlsx = xlsx;
  }

  /**
   * Returns the XSSFCellStyle to be used on the Titles Cells.
   * @return
   */
  protected XSSFCellStyle getHeaderStyle() {
    return headerStyle;
  }

  /**
   * Sets the XSSFCellStyle to be used as Title Cell style.
   * @param headerStyle
   */
  protected void setHeaderStyle(final XSSFCellStyle headerStyle) {
    this.headerStyle = headerStyle;
  }

  /**
   * Returns the XSSFCellStyle to be used on the Values Cells.
   * @return
   */
  protected XSSFCellStyle getValueStyle() {
    return valueStyle;
  }

  /**
   * Sets the XSSFCellStyle to be used as Values Cell style.
   * @param valueStyle
   */
  protected void setValueStyle(final XSSFCellStyle valueStyle) {
    this.valueStyle = valueStyle;
  }

  /**
   * Returns the current Sheet.
   * @return
   */
  protected Sheet getCurrentSheet() {
    return currentSheet;
  }

  /**
   * sets the Current Sheet.
   * @param currentSheet
   */
  protected void setCurrentSheet(final Sheet currentSheet) {
    this.currentSheet = currentSheet;
  }

  /**
   * Returns the Current Level processed on the XML Structure.
   * @return
   */
  protected int getCurrentElementLevel() {
    return currentElementLevel;
  }

  /**
   * Increments the value of the Current Process Element Level. Imagine a XML File with hierarchical structure:
   * ROOT >> FIRST NODE >> SECOND NODE >> THIRD NODE. When, on the startDocument methods, the counting of the level start,
   * it begins counting as:
   * ROOT (LEVEL 0) >> FIRST NODE (LEVEL 1) >> SECOND NODE (LEVEL 2) >> THIRD NODE (LEVEL 3).
   * That allows to process each level separate, helping to maintain a more readable code.
   */
  protected void incrementCurrentElementLevel() {
    this.setCurrentElementLevel(this.getCurrentElementLevel() + 1);
  }

  /**
   * Decrements the value of the Current Process Element Level.
   *
   * @see com.obvavik.xml.lucene.transformer.LuceneXMLToXLSXTransformer#incrementCurrentElementLevel()
   */
  protected void decrementCurrentElementLevel() {
    this.setCurrentElementLevel(this.getCurrentElementLevel() - 1);
  }

  /**
   * Sets the value of the Current Process Element Level.
   *
   * @param currentElementLevel
   */
  private void setCurrentElementLevel(final int currentElementLevel) {
    this.currentElementLevel = currentElementLevel;
  }

  /**
   * Returns the current row existence of the Current Sheet that is being processed.
   * @return
   */
  protected int getCurrentSheetRow() {
    return currentSheetRow;
  }

  /**
   * Increments the current row existence on the Current Sheet.
   */
  protected void incrementCurrentSheetRow() {
    this.setCurrentSheetRow(this.getCurrentSheetRow() + 1);
  }

  /**
   * Sets the current row index.
   * @param currentSheetRow
   */
  private void setCurrentSheetRow(final int currentSheetRow) {
    this.currentSheetRow = currentSheetRow;
  }

  /**
   * Returns the current Cell being processed.
   * @return
   */
  protected int getCurrentSheetCell() {
    return currentSheetCell;
  }

  /**
   * Increments the value of the current cell index.
   */
  protected void incrementCurrentSheetCell() {
    this.setCurrentSheetCell(this.getCurrentSheetCell() + 1);
  }

  /**
   * Sets the current cell index.
   * @param currentSheetCell
   */
  private void setCurrentSheetCell(final int currentSheetCell) {
    this.currentSheetCell = currentSheetCell;
  }

  /**
   * Returns the resultant File.
   * @return
   */
  public File getResult() {
    return result;
  }

  /**
   * Sets the resultant File.
   * @param result
   */
  protected void setResult(final File result) {
    this.result = result;
  }

  /**
   * Sets the property to auto size the widht of each cell based on the its content dimension.
   * @param cellExpanded
   */
  protected void setCellExpanded(final boolean cellExpanded) {
    this.cellExpanded = cellExpanded;
  }

  /**
   * Returns the property to auto size the widht of each cell based on the its content dimension.
   * @return
   */
  protected boolean isCellExpanded() {
    return cellExpanded;
  }

  /**
   * Sets the Log stream to be used as output.
   *
   * @param log stream used to output the conversion progress.
   *
   * @see com.obvavik.xml.v2.transformer.XMLTransformer#setLog(java.io.PrintStream)
   */
  @Override
  public void setLog(final PrintStream log) {
    this.log = log;
  }

  /**
   * Returns the current Sheet Titles Row.
   * @return
   */
  public Row getCurrentSheetTitleRow() {
    return currentSheetTitleRow;
  }

  /**
   * Sets the current Sheet Titles Row.
   * @param currentSheetTitleRow
   */
  public void setCurrentSheetTitleRow(final Row currentSheetTitleRow) {
    this.currentSheetTitleRow = currentSheetTitleRow;
  }

  /**
   * Returns the current Sheet Values Row.
   * @return
   */
  public Row getCurrentSheetValueRow() {
    return currentSheetValueRow;
  }

  /**
   * Sets the current Sheet Values Row.
   * @param currentSheetValueRow
   */
  public void setCurrentSheetValueRow(final Row currentSheetValueRow) {
    this.currentSheetValueRow = currentSheetValueRow;
  }

  /**
   * Returns boolean indicating if the Start node of the Lucene report XML file has already been reached.
   * @return
   */
  protected boolean isReachStarter() {
    return reachStarter;
  }

  /**
   * Sets boolean indicating if the Start node of the Lucene report XML file has already been reached.
   * @param reachedStarter
   */
  protected void setReachStarter(final boolean reachedStarter) {
    this.reachStarter = reachedStarter;
  }

  /**
   * Returns the Starter XML Element of the XML file.
   * @return
   */
  private String getStarter() {
    return starter;
  }

  /**
   * Sets the Starter XML Element of the XML file. The Starter element is the one that indicates a element that groups the information to be
   * parsed.
   *
   * @param starter
   */
  public void setStarter(final String starter) {
    this.starter = starter;
  }

  /**
   * Returns the header of Row Position.
   * @return
   */
  protected Map<String, Short> getHeaderRowPosition() {
    return headerRowPosition;
  }

  /**
   * Indicates if the current attribute of the current element shoud be avoid, as it is not wanted.
   * @return
   */
  public boolean isAvoidCurrent() {
    return avoidCurrent;
  }

  /**
   * Sets if the current attribute of the current element shoud be avoid, as it is not wanted.
   * @param avoidCurrent
   */
  public void setAvoidCurrent(final boolean avoidCurrent) {
    this.avoidCurrent = avoidCurrent;
  }

  /**
   * Returns a boolean indicating is the result is based on a template.
   * @return
   */
  public boolean isResultTemplate() {
    return isResultTemplate;
  }

  /**
   * sets the boolean indicating is the result is based on a template.
   * @param isResultTemplate
   */
  public void setResultTemplate(final boolean isResultTemplate) {
    this.isResultTemplate = isResultTemplate;
  }


}
