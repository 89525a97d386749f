/*
 * Converts an XML activity report into an Excel workbook in one SAX pass, with this class acting
 * as its own content handler. transform sets up the reader and parses the source. startDocument
 * loads a template workbook and builds cell styles, startElement and endElement route each element
 * to small handlers that write rows into an Activity sheet and a member sheet, and endDocument may
 * add conditional formatting before writing the workbook to the result file. All progress lives in
 * instance fields (current row, next row and column, last closed element, one-way section flags),
 * and none of them is reset between calls to transform. URLs and template options are read from
 * fields that only setParameter fills.
 */
package com.obvavik.xml.ps.transformer;

import com.obvavik.xml.XMLToolsException;
import com.obvavik.xml.util.FileUtils;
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

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.ComparisonOperator;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.xml.sax.Attributes;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Text-content callbacks such as characters are not overridden, so element text is ignored and
 * only attributes reach the workbook.
 */
public class ActivityToXLSXTransformer extends DefaultHandler implements XMLTransformer
{

  private static final String TEMPLATE = "activity_template.xlsm";
  /**
   * Receives progress messages; transform falls back to standard error when setLog was not called.
   */
  private PrintStream log;
  private static final String MEMBER_NAME_FORMULA="VLOOKUP([id],member!A:B,2,FALSE)";
  private boolean cellExpanded;
  /**
   * When set, the result file itself is read as the template and is later overwritten with the
   * output.
   */
  private boolean isResultTemplate;
  private String obvavikURL;
  private String webSiteURL;
  /**
   * Prefix removed from document paths when web URLs are built; setParameter leaves it ending in
   * '/' or empty.
   */
  private String groupUriPath;
  /**
   * Receives the error handler's warnings and the failure messages from startDocument and
   * smoothlyClose; defaults to standard output.
   */
  private PrintStream out;
  private Workbook xlsx; //could be a SXSSFWorkbook or XSSFWorkbook
  private XSSFCellStyle headerStyle;
  private XSSFCellStyle valueStyle;
  private XSSFCellStyle hyperlinkStyle;
  /**
   * One-way flags: each turns true at its element and is never cleared, so the handler moves from
   * the activity section into the memberships section and does not go back.
   */
  private boolean reachRightContent=Boolean.FALSE;
  private boolean reachActivity=Boolean.FALSE;
  private boolean reachMember=Boolean.FALSE;
  private Sheet activitySheet;
  private Row activityCurrentRow;
  /**
   * Index of the next row to create on the Activity sheet; row 0 is skipped, so this equals the
   * number of data rows plus one.
   */
  private int activityNextRowPosition;
  /**
   * Column the next activity cell is written to; the handlers advance it and
   * finalizeActivityCurrentRow pads from it.
   */
  private int activitySheetNextCell;
  /**
   * Columns where writing resumes on a row cloned for a repeated activity or a repeated xlink.
   */
  private int activityCellStartPosition;
  private int xlinkCellStartPosition;
  /**
   * Last column index filled on each Activity row, inclusive, used as the padding limit.
   */
  private int activityMaxCell;
  /**
   * Column of the xlink link cell that startXref overwrites.
   */
  private int cellPositionLocationActivity;
  /**
   * Type and id of the enclosing activity and uri, read when xlinks and xrefs build their links.
   */
  private String currentActivityType;
  private String currentActivityUriid;
  /**
   * Name of the most recently closed element, set in endElement; the start handlers compare
   * against it to detect a sibling that opens right after the same element closes.
   */
  private String previousElement;
  /**
   * The first activity element describes the whole report and goes to the Info sheet instead of a
   * row.
   */
  private boolean rootActivityFound;
  private Sheet memberSheet;
  private Row memberCurrentRow;
  private int memberNextRowPosition;
  private int memberSheetCell;
  private File result;

  /**
   * Parses the source with this object as content handler, so the workbook is built and written
   * during the parse itself. Parse and IO failures are logged and rethrown as XMLToolsException,
   * and the source stream is closed either way.
   */
  public void transform(File source, File result){

    if (this.log==null){
      this.log = System.err;
    }
    this.log.println("Transformation started");
    FileInputStream sourceFIS = null;
    if (this.getOut() == null) {
      this.setOut(System.out);
    }
    // Stored before parsing because startDocument may read it as the template and endDocument
    // writes to it.
    this.setResult(result);
    try {
      sourceFIS = new FileInputStream(source);
      XMLReader xmlReader = XMLReaderFactory.createXMLReader();
      // Do not resolve external entities from the source document
      xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
      xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      // Warnings are only printed; errors and fatal errors throw, which ends the parse.
      ErrorHandler handler = new ReporterErrorHandler(this.out);
      xmlReader.setErrorHandler(handler);
      xmlReader.setContentHandler(this);

      this.log.println("Transformation: started the parsing");
      xmlReader.parse(new InputSource(sourceFIS));
      this.log.println("Transformation time finished");
    } catch (XMLToolsException ex){
      this.log.println("Transformation time exception: "+ex.getMessage());
      throw new XMLToolsException(ex);
    } catch (FileNotFoundException ex){
      this.log.println("Transformation time exception: "+ex.getMessage());
      throw new XMLToolsException(ex);
    } catch (SAXException ex) {
      this.log.println("Transformation time exception: "+ex.getMessage());
      throw new XMLToolsException(ex);
    } catch (IOException ex){
      this.log.println("Transformation time exception: "+ex.getMessage());
      throw new XMLToolsException(ex);
    } finally {
      this.log.println("Transformation time finallizing");
      this.smoothlyClose(sourceFIS);
    }
  }

  /**
   * Runs before any element, so the workbook and the three styles exist before the first handler
   * writes a cell.
   */
  @Override
  public void startDocument() throws SAXException {
      this.log.println("XLSX Creation started.");
    try {
      // With result-is-template on, this reads the result file that endDocument later overwrites.
      InputStream in = this.getTemplateInputStream();
      try {
        this.setXlsx(new XSSFWorkbook(in));
      } finally {
        // The workbook has read the whole template by now, so the stream is closed at once.
        FileUtils.smoothlyClose(in);
      }

      this.setHeaderStyle(XLSXTransformerUtil.createHeaderStyle(this.xlsx, XLSXTransformerUtil.HEADER2_BACKGROUND_COLOR));
      this.setValueStyle(XLSXTransformerUtil.createValueStyle(this.xlsx, XLSXTransformerUtil.VALUES_BACKGROUND_COLOR));
      this.setHyperlinkStyle(XLSXTransformerUtil.createHyperlinkValueStyle(this.xlsx, XLSXTransformerUtil.VALUES_BACKGROUND_COLOR));
    } catch (FileNotFoundException ex) {
        this.getOut().println("File not Found Exception: " + ex.getMessage());
        throw new XMLToolsException("File not Found Exception: " + ex.getMessage());
    } catch (IOException ex) {
        this.getOut().println("IOException: " + ex.getMessage());
        throw new XMLToolsException("IOException: " + ex.getMessage());
    }
  }

  /**
   * Finishes the workbook once the whole source is parsed: optionally adds two
   * conditional-formatting rules over the data rows, then writes the workbook to the result file
   * and closes the stream.
   */
  @Override
  public void endDocument() throws SAXException {
    FileOutputStream fos=null;
    try {

      // Row 0 holds no data, so next position minus one counts data rows; if no uri was seen the
      // position is still 0 and this prints -1.
      this.log.println("Total Row Count:"+(this.getActivityNextRowPosition()-1) );
      //TODO Implement more dynamic conditions.
      if (this.getActivityNextRowPosition()>2){
        // By the layout in startURI, columns J and K hold the modified date and time, while H2 and
        // I2 hold the xlink date and time of the first data row.
        XLSXTransformerUtil.addFontColorConditionalFormatting(this.getActivitySheet(), ComparisonOperator.EQUAL, "H2", XLSXTransformerUtil.VALUES_BACKGROUND_COLOR, "J2:J"+(this.getActivityNextRowPosition()-1) );
        XLSXTransformerUtil.addFontColorConditionalFormatting(this.getActivitySheet(), ComparisonOperator.EQUAL, "I2", XLSXTransformerUtil.VALUES_BACKGROUND_COLOR, "K2:K"+(this.getActivityNextRowPosition()-1));
      }

      this.log.println("Transformation time - writting result");
      fos = new FileOutputStream(this.getResult());
      this.getXlsx().write(fos);
      this.log.println("Transformation time - result wrote");


    } catch (FileNotFoundException ex) {
      this.log.println("Transformation time exception: "+ex);
      throw new XMLToolsException(ex);
    } catch (IOException ex){
      this.log.println("Transformation time exception: "+ex);
      throw new XMLToolsException(ex);
    } finally {
      this.smoothlyClose(fos);
      // Only a streaming workbook keeps temporary files for dispose to remove; the XSSFWorkbook
      // built in startDocument skips this step.
      if (this.getXlsx() instanceof SXSSFWorkbook){
        ((SXSSFWorkbook) this.getXlsx()).dispose();
      }
    }

  }

  /**
   * Decides for each element which handlers run: activity handlers from the first activity element
   * until memberships is reached, and member handlers from then on. Each handler checks its own
   * element name, so calling all of them does nothing for other elements.
   */
  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
    if (!this.isReachRightContent()){
      this.setReachRightContent(this.isItReachTheContent(qName, attributes));
    }
    if (!this.isReachActivity()){
      this.setReachActivity(this.isItReachTheActivity(qName, attributes));
    }

    // The memberships test runs after this block, so the memberships element itself still passes
    // the activity handlers, none of which match its name.
    if (this.isReachActivity() && !this.isReachMember()){
      this.startActivity(qName, attributes);
      this.startURI(qName, attributes);
      this.startXlink(qName, attributes);
      this.startXref(qName, attributes);
      this.startImage(qName, attributes);
    }
    // Once true, later elements skip the activity handlers, so an activity-like element inside
    // memberships writes nothing to the Activity sheet.
    if (!this.isReachMember()){
      this.setReachMember(this.isItReachTheMembership(qName, attributes));
    }
    if (this.isReachMember()){
      this.startMember(qName, attributes);
    }

  }

  /**
   * The closed name is recorded after the end handlers; this lets the next start handler tell a
   * repeated sibling from a first child.
   */
  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException {
    if (this.isReachActivity()){
      this.endURI(qName);
      this.endXlink(qName);
    }
    this.setPreviousElement(qName);
  }

  /**
   * Handles three cases. The first activity fills the Info sheet. An activity opening right after
   * another closes gets a new cloned row at the saved activity column. Otherwise the activity type
   * is appended to the current uri row and its column is saved.
   */
  protected void startActivity(String qName, Attributes attributes){
    if (qName.equalsIgnoreCase("activity")){
      if (!this.isRootActivityFound()){
        this.log.println("XLSX Sheet creation: Info");
        XLSXTransformerUtil.updateInfoSheet(this.getXlsx(), "Info", attributes, this.getHeaderStyle(), this.getValueStyle(), this.isCellExpanded());
        this.setRootActivityFound(Boolean.TRUE);
      } else if ("activity".equalsIgnoreCase(this.getPreviousElement())){
        //I need to clone/copy one of the previous rows.
        this.finalizeActivityCurrentRow();
        // Example: with the type in column 6, the previous row is padded through column 13, the
        // clone is created at the next row position, and the new type goes into column 6, leaving
        // the next column at 7.
        this.setActivitySheetNextCell(this.getActivityCellStartPosition());
        this.setActivityCurrentRow(XLSXTransformerUtil.cloneRow(this.getActivitySheet(), this.getActivityCurrentRow(), this.getActivityNextRowPosition(), this.getActivitySheetNextCell()));
        //Set type of activity
        this.incrementActivityNextRowPosition();
        // The name attribute must be present because convertAttributeName calls a method on it; an
        // xref type is stored as reference.
        this.setCurrentActivityType(convertAttributeName(attributes.getValue("name")));
        XLSXTransformerUtil.createCell(this.getActivityCurrentRow(), this.getValueStyle(), this.getCurrentActivityType(), this.getActivitySheetNextCell());
        this.incrementActivitySheetNextCell();
      } else{
        // First activity under a uri: after startURI the next column is 6, so the type goes into
        // column 6 and 6 becomes the restart column for later sibling activities.
        this.setActivityCellStartPosition(this.getActivitySheetNextCell());
        this.setCurrentActivityType(convertAttributeName(attributes.getValue("name")));
        XLSXTransformerUtil.createCell(this.getActivityCurrentRow(), this.getValueStyle(), this.getCurrentActivityType(), this.getActivitySheetNextCell());
        this.incrementActivitySheetNextCell();
      }
    }
  }

  /**
   * Each uri element starts a new Activity row holding its title, web and group links, folder, and
   * created date and time in columns 0 to 5. It stores the row and the uri id for the activity and
   * xlink handlers that follow.
   */
  protected void startURI(String qName, Attributes attributes){
    if (qName.equalsIgnoreCase("uri")){
      Row row=null;
      int cellCount=0;
      // The sheet is created on the first uri, so a source without uri elements leaves it null.
      if (this.getActivitySheet() == null) {
        this.setActivitySheet(XLSXTransformerUtil.getGenericSheet(this.getXlsx(), "Activity", IndexedColors.PALE_BLUE.index));
        this.setActivityNextRowPosition(0);
        this.setActivitySheetNextCell(0);
        // Row 0 is skipped, so data starts at index 1.
        this.incrementActivityNextRowPosition();
        // Layout per row: 0 title, 1 web URL, 2 ObvaVik URL, 3 folder, 4-5 created date/time, 6
        // activity type, 7-8 xlink date/time, 9-10 modified date/time, 11 member formula, 12 xlink
        // link, 13 xlink title. startXref overwrites column 12.
        this.setCellPositionLocationActivity(12); //TODO - WARNING Hardcoded column position.
        this.setActivityMaxCell(13); //TODO - WARNING Hardcoded - This is the number of columns, from here I infer when I need to stop the copy-cloning process.
      }
      cellCount=0;
      row = this.getActivitySheet().createRow(this.getActivityNextRowPosition());
      this.incrementActivityNextRowPosition();
      // Kept so xlinks and xrefs inside this uri can build their links from it.
      this.setCurrentActivityUriid(attributes.getValue("id"));
      XLSXTransformerUtil.createCell(row, this.getValueStyle(), attributes.getValue("displaytitle"), cellCount++);
      String path = attributes.getValue("path");
      // Empty when no web URL or group path was configured; the same text serves as both the label
      // and the link address.
      String temp = this.generateWebURL(path);

      //Web publish URL
      XLSXTransformerUtil.createCellHyperLink(row, this.getHyperlinkStyle(), Hyperlink.LINK_URL, temp, temp, cellCount++);
      //Obvavik Link
      temp = this.generateObvavikURL(this.getCurrentActivityUriid());
      XLSXTransformerUtil.createCellHyperLink(row, this.getHyperlinkStyle(), Hyperlink.LINK_URL, temp, temp, cellCount++);

      // Only the folder part is kept; a path a/b/c.psml gives a/b/.
      XLSXTransformerUtil.createCell(row, this.getValueStyle(), this.breakPath(path)[0], cellCount++);
      // A value without a 'T' gives two empty cells.
      String[] dateTime = this.breakTime(attributes.getValue("datecreated"));
      XLSXTransformerUtil.createCell(row, this.getValueStyle(), dateTime[0], cellCount++);
      XLSXTransformerUtil.createCell(row, this.getValueStyle(), dateTime[1], cellCount++);

      dateTime=null;
      temp=null;
      path=null;
      this.setActivityCurrentRow(row);
      // Six cells were written, so the next column is 6.
      this.setActivitySheetNextCell(cellCount);
    }
  }

  /**
   * Writes one row per member element, with a numeric ID in column A and first name plus surname
   * in column B. A header row is added when the first member creates the sheet.
   */
  protected void startMember(String qName, Attributes attributes){
    if (qName.equalsIgnoreCase("member")){
      Row row=null;
      int cellCount=0;
      if (this.getMemberSheet()==null){
        // The sheet takes the element name as written in the source; the xlink formulas look names
        // up in a sheet called member.
        this.setMemberSheet(XLSXTransformerUtil.getGenericSheet(this.getXlsx(), qName, IndexedColors.PALE_BLUE.index));
        this.setMemberNextRowPosition(0);
        this.setMemberSheetCell(0);
        row=this.getMemberSheet().createRow(memberNextRowPosition);
        this.incrementMemberNextRowPosition();
        //Create header
        XLSXTransformerUtil.createCell(row, this.getHeaderStyle(), "ID", cellCount++);
        XLSXTransformerUtil.createCell(row, this.getHeaderStyle(), "Name", cellCount++);
      }
      cellCount=0;
      row = this.getMemberSheet().createRow(this.getMemberNextRowPosition());
      this.incrementMemberNextRowPosition();

      // Stored as a number so it matches the integer key the VLOOKUP formulas search for; a
      // non-numeric id throws NumberFormatException.
      XLSXTransformerUtil.createCell(row, this.getValueStyle(), Integer.parseInt(attributes.getValue("id")), cellCount++);
      StringBuilder name = new StringBuilder(attributes.getValue("firstname"));
      name.append(" ");
      name.append(attributes.getValue("surname"));
      XLSXTransformerUtil.createCell(row, this.getValueStyle(), name.toString(), cellCount++);

      this.setMemberCurrentRow(row);
      this.setMemberSheetCell(cellCount);
    }
  }

  /**
   * Writes one xlink's dates, member lookup, link and title into columns starting at the saved
   * xlink column. When an xlink opens right after another closes, the current row is padded and a
   * new row is cloned, so each xlink gets its own row.
   */
  protected void startXlink(String qName, Attributes attributes){
    if (qName.equalsIgnoreCase("xlink")){
      //If you are on a consecutive XLink, then create a new row and clone the formulas
      if ("xlink".equalsIgnoreCase(this.getPreviousElement())){
        this.finalizeActivityCurrentRow();
        this.setActivitySheetNextCell(this.getXlinkCellStartPosition());
        this.setActivityCurrentRow(XLSXTransformerUtil.cloneRow(this.getActivitySheet(), this.getActivityCurrentRow(), this.getActivityNextRowPosition(), this.getActivitySheetNextCell()));
        this.incrementActivityNextRowPosition();
      } else{
      //possible conditions: activity>(uri and uri.previouselement==activity)
        this.setXlinkCellStartPosition(this.getActivitySheetNextCell());
      }
      //create the cells with the cloned style
      int cellCount=this.getActivitySheetNextCell();
      //date
      String[] dateTime = this.breakTime(attributes.getValue("date"));
      XLSXTransformerUtil.createCell(this.getActivityCurrentRow(), this.getValueStyle(), dateTime[0], cellCount++);
      XLSXTransformerUtil.createCell(this.getActivityCurrentRow(), this.getValueStyle(), dateTime[1], cellCount++);
      //modifieddate
      dateTime = this.breakTime(attributes.getValue("modifieddate"));
      XLSXTransformerUtil.createCell(this.getActivityCurrentRow(), this.getValueStyle(), dateTime[0], cellCount++);
      XLSXTransformerUtil.createCell(this.getActivityCurrentRow(), this.getValueStyle(), dateTime[1], cellCount++);

      dateTime=null;
      //member
      //As there is a next XLink, I need to add a formula to get the name of the user (assuming that the data is written in the XSLX file)
      String memberId = String.valueOf(Integer.parseInt(attributes.getValue("member")));
      // The member id is parsed and reprinted, so only an integer reaches the formula, e.g. "007"
      // gives VLOOKUP(7,member!A:B,2,FALSE). The FALSE fourth argument makes VLOOKUP an exact
      // match, so the order of member IDs does not matter.
      XLSXTransformerUtil.createCellFormula(this.getActivityCurrentRow(), this.getValueStyle(), MEMBER_NAME_FORMULA.replace("[id]", memberId), cellCount++);

      // Link from generateObvavikURL: creation gives comments/ plus the xlink id, edit, xref and
      // reference give uri/ plus the current uri id, and any other type gives uri/ plus the xlink
      // id. It is written as plain text, not as a hyperlink.
      XLSXTransformerUtil.createCell(this.getActivityCurrentRow(), this.getValueStyle(), this.generateObvavikURL(attributes.getValue("id"), this.getCurrentActivityUriid(), this.getCurrentActivityType()), cellCount++);

      //This is the title of the XLink
      XLSXTransformerUtil.createCell(this.getActivityCurrentRow(), this.getValueStyle(), attributes.getValue("contenttitle"), cellCount++);

      // After a first xlink at column 7 this is 14, one past the last column, so the padding at
      // the end of the uri writes nothing.
      this.setActivitySheetNextCell(cellCount);
    }
  }

  /**
   * Replaces the link cell of the current row with a link to the cross-referenced fragment, and
   * only when both sourceuriid and sourcefrag are non-blank. It adds no new columns.
   */
  protected void startXref(String qName, Attributes attributes){
    if (qName.equalsIgnoreCase("xref")){
      int cellCount = this.getActivitySheetNextCell();
      String fragment = attributes.getValue("sourcefrag");
      String sourceUriid = attributes.getValue("sourceuriid");
      if (!StringUtils.isBlank(sourceUriid) && !StringUtils.isBlank(fragment)){
        // For example, sourceuriid 42 and sourcefrag 3 give 42#fragment-3. Passing this as both
        // ids makes the link the base plus comments/ or uri/ followed by that string, whatever the
        // type.
        String tempUriid = sourceUriid+"#fragment-"+fragment;
        // Relies on startXlink having already created this column on the current row.
        Cell cell = this.getActivityCurrentRow().getCell(this.getCellPositionLocationActivity());
        cell.setCellValue(this.generateObvavikURL(tempUriid, tempUriid, this.getCurrentActivityType()));
        tempUriid=null;
      }
      fragment=null;
      sourceUriid=null;
      this.setActivitySheetNextCell(cellCount);
    }
  }

  protected void startImage(String qName, Attributes attributes){
    if (qName.equalsIgnoreCase("image")){

    }
  }

  /**
   * Closing a uri pads its last row with empty styled cells up to the last column; a uri with no
   * activity fills columns 6 to 13.
   */
  protected void endURI(String qName){
    if (qName.equalsIgnoreCase("uri")){
      if (this.getActivitySheetNextCell()<=this.getActivityMaxCell()){
        this.finalizeActivityCurrentRow();
      }
    }
  }

  protected void endXlink(String qName){
    if (qName.equalsIgnoreCase("xlink")){

    }
  }

  /**
   * Writes empty strings with the value style from the next column through activityMaxCell
   * inclusive, so every row ends with styled cells; a row already past the last column is left
   * alone.
   */
  protected void finalizeActivityCurrentRow(){
    //To avoid errors when the cell is out of the defined limits.
    if (this.getActivitySheetNextCell()<=this.getActivityMaxCell()){
      for (int i=this.getActivitySheetNextCell();i<=this.getActivityMaxCell();i++){
        XLSXTransformerUtil.createCell(this.getActivityCurrentRow(), this.getValueStyle(), "", i);
      }
    }
  }

  /**
   * Splits at the last '/' and keeps the slash in the folder part: a/b/c.psml gives a/b/ and
   * c.psml. A path without '/' gives position 0 and, like null or blank input, two empty strings.
   */
  protected String[] breakPath(String pathAndFile){
    String[] result={"",""};
    if (pathAndFile != null && !pathAndFile.trim().isEmpty()){
      int position = pathAndFile.lastIndexOf("/")+1;
      if (position > 0){
        result[0] = pathAndFile.substring(0, position);
        result[1] = pathAndFile.substring(position);
      }
    }
    return result;
  }

  /**
   * Splits at the last 'T' into the parts before and after it, dropping the 'T'. Null, blank, no
   * 'T', or a 'T' at index 0 give two empty strings, so callers can always index 0 and 1.
   */
  protected String[] breakTime(String iso8601){
    String[] result={"",""};
    if (iso8601 != null && !iso8601.trim().isEmpty()){
      int position = iso8601.lastIndexOf("T");
      if (position > 0){
        result[0] = iso8601.substring(0, position);
        result[1] = iso8601.substring(position+1);
      }
    }
    return result;
  }

  /**
   * True for a content element whose id is group-document-activity, or for any element that
   * isItReachTheActivity accepts.
   */
  protected boolean isItReachTheContent(String qName, Attributes attributes ){
    boolean isReach = Boolean.FALSE;
    String id = attributes.getValue("id");
    if (qName.equalsIgnoreCase("content") && id != null && id.equals("group-document-activity")){
      isReach = Boolean.TRUE;
    } else if (this.isItReachTheActivity(qName, attributes)) {
        isReach = Boolean.TRUE;
    }

    return isReach;
  }


  /**
   * Matches the name activity case-sensitively, unlike startActivity, which ignores case.
   */
  protected boolean isItReachTheActivity(String qName, Attributes attributes ){
    boolean isReach = Boolean.FALSE;
    if (qName.equals("activity")){
      isReach=Boolean.TRUE;
    }
    return isReach;
  }

  /**
   * Case-sensitive match on memberships; once it matches, startElement sends every later element
   * to startMember.
   */
  protected boolean isItReachTheMembership(String qName, Attributes attributes ){
    boolean isReach = Boolean.FALSE;
    if (qName.equals("memberships")){
      isReach = Boolean.TRUE;
    }
    return isReach;
  }

  /**
   * Removes the group path and every .psml from the path and appends the rest to the web base. For
   * example, base W/, group path /g/ and path /g/docs/a.psml give W/docs/a. An unset
   * group-uri-path is stored as empty, so it also yields an empty result.
   */
  protected String generateWebURL(String path){
    String url = "";
    if (!StringUtils.isBlank(path) && !StringUtils.isBlank(this.getWebSiteURL()) && !StringUtils.isBlank(this.getGroupUriPath())){
      url = this.getWebSiteURL()+path.replace(this.getGroupUriPath(),"").replace(".psml","");
    }
    return url;
  }

  /**
   * Plain uri link: the empty type selects uri/ and skips the source-id substitution.
   */
  protected String generateObvavikURL(String uriid){
    return this.generateObvavikURL(uriid, null, "");
  }

  /**
   * Returns the group base plus a middle part plus an id, or an empty string when uriid or the
   * base is blank or the type is null. creation selects comments/; edit, xref and reference keep
   * uri/ but use sourceUriid instead of uriid.
   */
  protected String generateObvavikURL(String uriid, String sourceUriid, String activityType){
    String url = "";
    String tempUriid=uriid;
    if (!StringUtils.isBlank(uriid) && !StringUtils.isBlank(this.getObvavikURL()) && activityType != null){
      String middle = "uri/";
      if (activityType.equals("creation")){
        middle = "comments/";
      } else if (activityType.equals("edit") || activityType.equals("xref") || activityType.equals("reference")){
        tempUriid=sourceUriid;
      }
      // For example, base B/, type edit and ids x and y give B/uri/y; with type creation they give
      // B/comments/x.
      url = this.getObvavikURL()+middle+tempUriid;
    }
    return url;
  }

  /**
   * Maps xref, in any case, to reference and returns other values unchanged; a null value throws.
   */
  protected String convertAttributeName(String attributeValue){
    String temp = attributeValue;
    if (temp.equalsIgnoreCase("xref")){
      temp="reference";
    }
    return temp;
  }

  /**
   * The caller closes the returned stream either way.
   */
  protected InputStream getTemplateInputStream() throws FileNotFoundException{
    InputStream in=null;
    if (this.isResultTemplate()){
      in= new FileInputStream(this.getResult());
    }else{
        ClassLoader classLoader = getClass().getClassLoader();
        in = classLoader.getResourceAsStream(TEMPLATE.replace("/", File.separator));
    }
    return in;
  }

  /**
   * A failing close is reported on out, without a line break, instead of being thrown, so it does
   * not replace an exception already leaving a finally block.
   */
  protected void smoothlyClose(Closeable io){
    if (io != null){
      try {
        io.close();
      } catch (IOException ex){
        this.getOut().print("Tried to close an IO: "+ex.getMessage());
      }
    }
  }

  /**
   * Reads the options and makes the two base URLs and group-uri-path end with '/'. Boolean.valueOf
   * turns a missing option, or any value other than true, into false. Blank URLs leave their
   * fields unchanged.
   */
  @Override
  public void setParameter(Parameters parameters) {
    this.setCellExpanded(Boolean.valueOf(parameters.getExtraParameters().get("cell-expanded")));
    this.setResultTemplate(Boolean.valueOf(parameters.getExtraParameters().get("result-is-template")));
    if (!StringUtils.isBlank(parameters.getGroupURL())){
      if (parameters.getGroupURL().charAt(parameters.getGroupURL().length() - 1) != '/'){
        this.setObvavikURL(parameters.getGroupURL()+"/");
      } else{
        this.setObvavikURL(parameters.getGroupURL());
      }
    }
    if (!StringUtils.isBlank(parameters.getWebURL())){
      if (parameters.getWebURL().charAt(parameters.getWebURL().length() - 1) != '/'){
        this.setWebSiteURL(parameters.getWebURL()+"/");
      } else {
        this.setWebSiteURL(parameters.getWebURL());
      }
    }
    //This is for later on to remove part of the group URI.
    this.setGroupUriPath(parameters.getExtraParameters().get("group-uri-path"));
    // A blank group path becomes empty, which turns off web URL generation.
    if (!StringUtils.isBlank(this.getGroupUriPath())){
      if (this.getGroupUriPath().charAt(this.getGroupUriPath().length() -1) != '/'){
        this.setGroupUriPath(this.getGroupUriPath()+"/");
      }
    } else {
      this.setGroupUriPath("");
    }
  }

  public PrintStream getOut() {
    return this.out;
  }

  public void setOut(PrintStream out) {
    this.out = out;
  }


  protected Workbook getXlsx(){
    return this.xlsx;
  }

  protected void setXlsx(Workbook wb){
    this.xlsx=wb;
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

  public XSSFCellStyle getHyperlinkStyle() {
    return hyperlinkStyle;
  }

  public void setHyperlinkStyle(XSSFCellStyle hyperlinkStyle) {
    this.hyperlinkStyle = hyperlinkStyle;
  }

  protected Sheet getActivitySheet() {
    return activitySheet;
  }

  protected void setActivitySheet(Sheet activitySheet) {
    this.activitySheet = activitySheet;
  }

  public Row getActivityCurrentRow() {
    return activityCurrentRow;
  }

  public void setActivityCurrentRow(Row activityCurrentRow) {
    this.activityCurrentRow = activityCurrentRow;
  }

  public int getActivityNextRowPosition() {
    return activityNextRowPosition;
  }

  public void setActivityNextRowPosition(int activityNextRowPosition) {
    this.activityNextRowPosition = activityNextRowPosition;
  }

  protected int getActivitySheetNextCell() {
    return activitySheetNextCell;
  }

  protected void setActivitySheetNextCell(int activitySheetNextCell) {
    this.activitySheetNextCell = activitySheetNextCell;
  }

  protected void incrementActivityNextRowPosition(){
    this.setActivityNextRowPosition(this.getActivityNextRowPosition()+1);
  }

  protected void incrementActivitySheetNextCell(){
    this.setActivitySheetNextCell(this.getActivitySheetNextCell()+1);
  }

  protected void incrementMemberNextRowPosition(){
    this.setMemberNextRowPosition(this.getMemberNextRowPosition()+1);
  }

  protected void incrementMemberSheetCell(){
    this.setMemberSheetCell(this.getMemberSheetCell()+1);
  }

  public File getResult() {
    return result;
  }

  protected void setResult(File result) {
    this.result = result;
  }

  protected void setCellExpanded(boolean cellExpanded) {
    this.cellExpanded = cellExpanded;
  }

  public boolean isResultTemplate() {
    return isResultTemplate;
  }

  public void setResultTemplate(boolean isResultTemplate) {
    this.isResultTemplate = isResultTemplate;
  }

  protected boolean isCellExpanded() {
    return cellExpanded;
  }

  @Override
  public void setLog(PrintStream log) {
    this.log=log;
  }

  protected boolean isReachRightContent() {
    return reachRightContent;
  }

  protected void setReachRightContent(boolean reachRightContent) {
    this.reachRightContent = reachRightContent;
  }

  protected boolean isReachActivity() {
    return reachActivity;
  }

  protected void setReachActivity(boolean reachActivity) {
    this.reachActivity = reachActivity;
  }

  protected String getPreviousElement() {
    return previousElement;
  }

  protected void setPreviousElement(String previousElement) {
    this.previousElement = previousElement;
  }

  protected int getActivityCellStartPosition() {
    return activityCellStartPosition;
  }

  protected void setActivityCellStartPosition(int activityCellStartPosition) {
    this.activityCellStartPosition = activityCellStartPosition;
  }

  protected int getXlinkCellStartPosition() {
    return xlinkCellStartPosition;
  }

  protected void setXlinkCellStartPosition(int xlinkCellStartPosition) {
    this.xlinkCellStartPosition = xlinkCellStartPosition;
  }

  protected boolean isRootActivityFound() {
    return rootActivityFound;
  }

  protected void setRootActivityFound(boolean rootActivityFound) {
    this.rootActivityFound = rootActivityFound;
  }

  protected boolean isReachMember() {
    return reachMember;
  }

  protected void setReachMember(boolean reachMember) {
    this.reachMember = reachMember;
  }

  protected Sheet getMemberSheet() {
    return memberSheet;
  }

  protected void setMemberSheet(Sheet memberSheet) {
    this.memberSheet = memberSheet;
  }

  protected Row getMemberCurrentRow() {
    return memberCurrentRow;
  }

  protected void setMemberCurrentRow(Row memberCurrentRow) {
    this.memberCurrentRow = memberCurrentRow;
  }

  protected int getMemberNextRowPosition() {
    return memberNextRowPosition;
  }

  protected void setMemberNextRowPosition(int memberNextRowPosition) {
    this.memberNextRowPosition = memberNextRowPosition;
  }

  protected int getMemberSheetCell() {
    return memberSheetCell;
  }

  protected void setMemberSheetCell(int memberSheetCell) {
    this.memberSheetCell = memberSheetCell;
  }

  protected int getActivityMaxCell() {
    return activityMaxCell;
  }

  protected void setActivityMaxCell(int activityMaxCell) {
    this.activityMaxCell = activityMaxCell;
  }

  protected String getObvavikURL() {
    return obvavikURL;
  }

  protected void setObvavikURL(String obvavikURL) {
    this.obvavikURL = obvavikURL;
  }

  protected String getWebSiteURL() {
    return webSiteURL;
  }

  protected void setWebSiteURL(String webSiteURL) {
    this.webSiteURL = webSiteURL;
  }

  protected String getGroupUriPath() {
    return groupUriPath;
  }

  protected void setGroupUriPath(String groupUriPath) {
    this.groupUriPath = groupUriPath;
  }

  protected int getCellPositionLocationActivity() {
    return cellPositionLocationActivity;
  }

  protected void setCellPositionLocationActivity(int cellPositionLocationActivity) {
    this.cellPositionLocationActivity = cellPositionLocationActivity;
  }

  //<editor-fold defaultstate="collapsed" desc="Utilities">
  private static class ReporterErrorHandler implements org.xml.sax.ErrorHandler
  {
    private PrintStream out;
    
    ReporterErrorHandler(PrintStream out){
      this.out = out;
    }
    
    private String getParseExceptionInfo(SAXParseException spe){
      String systemId = spe.getSystemId();
      if (systemId == null){
        systemId="null";
      }
      StringBuilder info= new StringBuilder("URI=");
      info.append(systemId);
      info.append('L');
      info.append(spe.getLineNumber());
      if (spe.getColumnNumber() != -1){
        info.append(" C");
        info.append(spe.getColumnNumber());
      }
      info.append(" : ");
      info.append(spe.getMessage());
      return info.toString();
    }

    /**
     * Warnings are printed and the parse continues.
     */
    public void warning(SAXParseException spe) throws SAXException {
      this.out.println("Warning: "+this.getParseExceptionInfo(spe));
    }

    /**
     * Recoverable errors are treated as fatal by throwing, so invalid input stops the transform.
     */
    public void error(SAXParseException spe) throws SAXException {
      String message="Error: "+this.getParseExceptionInfo(spe);
      throw new SAXException(message);
    }

    public void fatalError(SAXParseException spe) throws SAXException {
      String message="Fatal Error: "+this.getParseExceptionInfo(spe);
      throw new SAXException(message);
    }
  }//</editor-fold>

  protected String getCurrentActivityType() {
    return currentActivityType;
  }

  protected void setCurrentActivityType(String currentActivityType) {
    this.currentActivityType = currentActivityType;
  }

  public String getCurrentActivityUriid() {
    return currentActivityUriid;
  }

  public void setCurrentActivityUriid(String currentActivityUriid) {
    this.currentActivityUriid = currentActivityUriid;
  }

}
