/*
 * Writes a ReportDataModel of document cross-references to an .xlsx file through POI's streaming
 * workbook. transform first builds the shared cell styles. It then writes a "Report Info" sheet
 * with summary values and a merged instruction box, and hands over to processSheetGeneric. That
 * method writes a "Links" sheet with one row per outgoing link and a "Linked By" sheet with one
 * row per incoming link, for every document. It then adds conditional formatting that colours text
 * the same as its background when it equals a reference column. setParameter and setLog configure
 * autosizing, the group URI path and the log before transform runs, while the group URL is read
 * from the report on each call.
 */
package com.obvavik.xml.usage.v2.transformer;

import com.obvavik.xml.XMLToolsException;
import com.obvavik.xml.usage.v2.model.Document;
import com.obvavik.xml.usage.v2.model.Link;
import com.obvavik.xml.usage.v2.model.ReportDataModel;
import com.obvavik.xml.util.StringUtils;
import com.obvavik.xml.v2.Parameters;
import com.obvavik.xml.v2.transformer.DataTransformer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.ComparisonOperator;
import org.apache.poi.ss.usermodel.ConditionalFormattingRule;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.FontFormatting;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.SheetConditionalFormatting;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbookType;

public class DataToLinkXLSXTransformer implements DataTransformer<ReportDataModel> {

  /**
   * Progress messages go here; transform falls back to System.err when this is still null.
   */
  private PrintStream log;

  /**
   * When true, processSheetGeneric autosizes every column of both link sheets after all rows are
   * written.
   */
  private boolean cellExpanded;
  private boolean pivotTable;

  /**
   * Text removed from the owner directory column of the Links sheet and shown on the info sheet;
   * setParameter replaces it only when the "group-uri-path" key is present.
   */
  private String groupURIPath = "";
  /**
   * Copied from the report at the start of each transform; when non-null, each Links row gets two
   * extra URL columns built by toURL.
   */
  private String groupURL;

  /** Excel specific **/
  private static final XSSFColor HEADER1_BACKGROUND_COLOR = new XSSFColor(new java.awt.Color(47, 117, 181));
  /**
   * Fill colours given as RGB. The green and orange ones are also passed as font colours to the
   * conditional formatting, so matching text takes on the colour of its own cell.
   */
  private static final XSSFColor HEADER2_BACKGROUND_COLOR = new XSSFColor(new java.awt.Color(91, 155, 213));
  private static final XSSFColor VALUES_BACKGROUND_COLOR = new XSSFColor(new java.awt.Color(221, 235, 247));
  private static final XSSFColor VALUES_GREEN_BACKGROUND_COLOR = new XSSFColor(new java.awt.Color(226, 239, 218));
  private static final XSSFColor VALUES_ORANGE_BACKGROUND_COLOR = new XSSFColor(new java.awt.Color(252, 228, 214));

  /**
   * Styles belong to the workbook of the current transform call and are recreated on each call;
   * every row writer reads them, so they must exist before any sheet is written.
   */
  XSSFCellStyle header1Style;
  XSSFCellStyle header2Style;
  XSSFCellStyle valueStyle;
  XSSFCellStyle valueGreenStyle;
  XSSFCellStyle valueOrangeStyle;


  @Override
  public void transform(ReportDataModel report, File outcome) throws XMLStreamException,
      IOException, XMLToolsException  {
    // The default is applied here rather than at construction, so a log set earlier through setLog
    // is kept.
    if (this.log == null) this.log = System.err;
    this.log.println("Start link transformation");

    // The group URL comes from the report, not from the parameters, so it is refreshed on every
    // call.
    setGroupURL(report.getGroupURL());

    FileOutputStream fos = null;
    // xlsx uses SXSSFWorkbook class
    SXSSFWorkbook xlsx = null;
    try {
      // Excel has to create the file at the end as it streams to it. This ways it keeps 500 rows in memory
      xlsx = new SXSSFWorkbook(new XSSFWorkbook(XSSFWorkbookType.XLSX), 500);
      // Styles are created before any sheet because createSheetInfo and createInstructionRow clone
      // valueStyle, which would be null otherwise.
      header1Style = createHeader1Style(xlsx);
      header2Style = createHeader2Style(xlsx);
      valueStyle = createValueStyle(xlsx);
      valueGreenStyle = createValueStyle(xlsx, VALUES_GREEN_BACKGROUND_COLOR);
      valueOrangeStyle = createValueStyle(xlsx, VALUES_ORANGE_BACKGROUND_COLOR);
      // Basic info about the report
      createSheetInfo(xlsx, report);

      // Sheet creation order sets tab order: "Report Info" first, then "Links" and "Linked By".
      processSheetGeneric(xlsx, report);

      log.println("File structured-Start io writting");
      // Write the result to file
      fos = new FileOutputStream(outcome);
      // The streaming workbook assembles the final file only here, combining its temporary row
      // data with the styles and sheet structure.
      xlsx.write(fos);
      log.println("File written");
    } finally {
      // Close output stream
      if (fos != null) fos.close();
      if (xlsx != null) {
        // dispose removes the temporary files SXSSF keeps for flushed rows; it runs even when
        // writing fails, after the output stream is closed.
        xlsx.dispose();
        xlsx.close();
      }
    }

  }

  /**
   * Both link sheets share one header row at index 0 and fill rows from index 1. The loop threads
   * two separate row counters through every document, so a document with 3 outgoing and 0 incoming
   * links adds 3 rows to Links only.
   */
  protected void processSheetGeneric( SXSSFWorkbook xlsx, ReportDataModel report) throws XMLStreamException, IOException {

    SXSSFSheet linkedWith = xlsx.createSheet("Links");
    SXSSFSheet linkedBy = xlsx.createSheet("Linked By");
    // SXSSF can only autosize columns that were tracked before rows were flushed out of its
    // 500-row window, so tracking starts before any row is written.
    linkedWith.trackAllColumnsForAutoSizing();
    linkedBy.trackAllColumnsForAutoSizing();
    // The tab colour is set on the backing XSSF sheet of the same name.
    xlsx.getXSSFWorkbook().getSheet(linkedWith.getSheetName()).setTabColor(IndexedColors.SEA_GREEN.index);
    xlsx.getXSSFWorkbook().getSheet(linkedBy.getSheetName()).setTabColor(IndexedColors.SEA_GREEN.index);

    // write header row containing column names
    int rowCountLinkedWith = createHeaderForLinkedWith(linkedWith);
    int rowCountLinkedBy = createHeaderForLinkedBy(linkedBy);
    // Documents are visited in the map's iteration order, and within a document the link lists are
    // sorted before writing.
    for (Map.Entry<Long, Document> entry : report.getDocuments().entrySet()) {
        rowCountLinkedWith = createLinesForLinkedWith(linkedWith, entry.getValue(), rowCountLinkedWith);
        rowCountLinkedBy = createLinesForLinkedBy(linkedBy, entry.getValue(), rowCountLinkedBy);
    }
    log.println("Linked With Row Count:"+rowCountLinkedWith);
    // rowCount is the next free 0-based row, so the data rows are sheet rows 2 to rowCount and at
    // least one exists only when this holds. For example, rowCount 5 gives "G2:G5".
    if (rowCountLinkedWith > 1) {
      addFontColorConditionalFormatting(linkedWith, ComparisonOperator.EQUAL, "F2", VALUES_ORANGE_BACKGROUND_COLOR, "G2:G"+rowCountLinkedWith);
      addFontColorConditionalFormatting(linkedWith, ComparisonOperator.EQUAL, "C2", VALUES_GREEN_BACKGROUND_COLOR, "H2:H"+rowCountLinkedWith);
      addFontColorConditionalFormatting(linkedWith, ComparisonOperator.EQUAL, "C2", VALUES_GREEN_BACKGROUND_COLOR, "I2:I"+rowCountLinkedWith);
    }
    log.println("Linked By Row Count:"+rowCountLinkedBy);
    if (rowCountLinkedBy > 1) {
      addFontColorConditionalFormatting(linkedBy, ComparisonOperator.EQUAL, "F2", VALUES_ORANGE_BACKGROUND_COLOR, "I2:I"+rowCountLinkedBy);
      addFontColorConditionalFormatting(linkedBy, ComparisonOperator.EQUAL, "F2", VALUES_ORANGE_BACKGROUND_COLOR, "J2:J"+rowCountLinkedBy);
      addFontColorConditionalFormatting(linkedBy, ComparisonOperator.EQUAL, "C2", VALUES_GREEN_BACKGROUND_COLOR, "G2:G"+rowCountLinkedBy);
      addFontColorConditionalFormatting(linkedBy, ComparisonOperator.EQUAL, "C2", VALUES_GREEN_BACKGROUND_COLOR, "H2:H"+rowCountLinkedBy);
    }
    // autosize columns to fit
    if(isCellExpanded()) {
      // The column count is read from the last written row, which is always still in memory.
      for (int i = 0; i < linkedWith.getRow(rowCountLinkedWith - 1).getLastCellNum(); i++) {
        linkedWith.autoSizeColumn(i);
      }
      for (int i = 0; i < linkedBy.getRow(rowCountLinkedBy - 1).getLastCellNum(); i++) {
        linkedBy.autoSizeColumn(i);
      }
      return;
    }
  }

  /**
   * Writes the 21 column titles in header2Style at row 0 and returns 1, the index of the first
   * data row. The title order must match the cell order in createLineForLinkedWith.
   */
  private int createHeaderForLinkedWith(Sheet sheet) {
      int countRow = 0;
      Row secondRowTitles = sheet.createRow(countRow++);

      int cellCount = 0;
      createCell(secondRowTitles, header2Style, "Doc URIID", cellCount++);
      createCell(secondRowTitles, header2Style, "DOCID", cellCount++);
      createCell(secondRowTitles, header2Style, "Owner Title", cellCount++);
      createCell(secondRowTitles, header2Style, "Target Doc URIID", cellCount++);
      createCell(secondRowTitles, header2Style, "Target Doc DOCID", cellCount++);
      createCell(secondRowTitles, header2Style, "Target title from owner", cellCount++);
      createCell(secondRowTitles, header2Style, "Target Doc title in link", cellCount++);
      createCell(secondRowTitles, header2Style, "Link Forward Title", cellCount++);
      createCell(secondRowTitles, header2Style, "Link Reverse Title", cellCount++);
      createCell(secondRowTitles, header2Style, "Element", cellCount++);
      createCell(secondRowTitles, header2Style, "Target Directory", cellCount++);
      createCell(secondRowTitles, header2Style, "Target File", cellCount++);
      createCell(secondRowTitles, header2Style, "Link File Type", cellCount++);
      createCell(secondRowTitles, header2Style, "Link Type", cellCount++);
      createCell(secondRowTitles, header2Style, "Owner Directory", cellCount++);
      createCell(secondRowTitles, header2Style, "Owner File", cellCount++);
      createCell(secondRowTitles, header2Style, "Scheme", cellCount++);
      createCell(secondRowTitles, header2Style, "host", cellCount++);
      createCell(secondRowTitles, header2Style, "Port", cellCount++);
      createCell(secondRowTitles, header2Style, "Owner URL", cellCount++);
      createCell(secondRowTitles, header2Style, "Target URL", cellCount++);

      return countRow;
  }

  /**
   * Appends one row per outgoing link, starting at rowCount, and returns the next free row. For
   * example, rowCount 1 with 3 links writes rows 1 to 3 and returns 4; an empty list returns
   * rowCount unchanged.
   */
  private int createLinesForLinkedWith(Sheet sheet, Document document, int rowCount) {
    List<Link> all = document.getLinkedWith();
    if (!all.isEmpty()) {
      // Sorts the list returned by the document in place, using Link's natural ordering.
      Collections.sort(all);
      for (Link link : all) {
          Row rowValues = sheet.createRow(rowCount++);
          createLineForLinkedWith(rowValues, document, link);
      }
      return rowCount;
    }
    return rowCount;
  }

  /**
   * Fills one Links row. It writes 19 cells when the group URL is null and 21 otherwise, so the
   * last two header columns stay empty without a URL.
   */
  private void createLineForLinkedWith( Row rowValues, Document document, Link link) {
    int cellCount = 0;
    createCell(rowValues, valueStyle, document.getUriid(), cellCount++);
    createCell(rowValues, valueStyle, document.getDocid(), cellCount++);
    createCell(rowValues, valueGreenStyle, document.getDisplaytitle(), cellCount++);
    createCell(rowValues, valueStyle, link.getTarget().getUriid(), cellCount++);
    createCell(rowValues, valueStyle, link.getTarget().getDocid(), cellCount++);
    // A non-blank title gets the orange fill and a blank one keeps the plain blue fill, which is
    // how a blue cell comes to mean "no value" in the instructions.
    createCell(rowValues, !StringUtils.isBlank(link.getLinkTitle()) ? valueOrangeStyle : valueStyle, link.getLinkTitle(), cellCount++);
    createCell(rowValues, !StringUtils.isBlank(link.getLinkUriTitle()) ? valueOrangeStyle : valueStyle, link.getLinkUriTitle(), cellCount++);
    // The extra title goes in the forward or the reverse column depending on the link direction
    if (link.getReverse()) {
      createCell(rowValues, valueStyle, " ", cellCount++);
      createCell(rowValues, !StringUtils.isBlank(link.getLinkExtraTitle()) ? valueGreenStyle : valueStyle, link.getLinkExtraTitle(), cellCount++);
    } else {
      createCell(rowValues, !StringUtils.isBlank(link.getLinkExtraTitle()) ? valueGreenStyle : valueStyle, link.getLinkExtraTitle(), cellCount++);
      createCell(rowValues, valueStyle, " ", cellCount++);
    }
    createCell(rowValues, valueStyle, link.getElement(), cellCount++);

    // Break path and file for simpler identification / usage in excel
    String[] pathAndFile = breakPath(link.getLinkXRef());
    createCell(rowValues, valueStyle, pathAndFile[0], cellCount++);
    createCell(rowValues, valueStyle, pathAndFile[1], cellCount++);
    // Link targets with a type code other than 'd', 'i' or 'p' get no text from getType.
    createCell(rowValues, valueStyle, getType(link.getTargetType()), cellCount++);
    createCell(rowValues, valueStyle, link.getLinkType(), cellCount++);

    pathAndFile = breakPath(document.getPath());
    // Every occurrence of the group URI path is removed. For example, "/ps/g/docs/" with group
    // path "/ps/g" becomes "/docs/".
    createCell(rowValues, valueStyle, pathAndFile[0].replace(getGroupURIPath(), ""), cellCount++);
    createCell(rowValues, valueStyle, pathAndFile[1], cellCount++);
    createCell(rowValues, valueStyle, document.getScheme(), cellCount++);
    createCell(rowValues, valueStyle, document.getHost(), cellCount++);
    createCell(rowValues, valueStyle, document.getPort(), cellCount++);
    if(getGroupURL() != null) {
      createCell(rowValues, valueStyle, toURL(document.getUriid()), cellCount++);
      createCell(rowValues, valueStyle, toURL(link.getTarget().getUriid()), cellCount++);
    }
    pathAndFile = null;
  }

  /**
   * Writes the 14 Linked By column titles at row 0 and returns 1. The order must match the cells
   * written by createLineForLinkedBy.
   */
  private int createHeaderForLinkedBy(Sheet sheet) {
      int countRow = 0;
      Row secondRowTitles = sheet.createRow(countRow++);

      int cellCount = 0;
      createCell(secondRowTitles, header2Style, "Link Doc URIID", cellCount++);
      createCell(secondRowTitles, header2Style, "Link Doc ID", cellCount++);
      createCell(secondRowTitles, header2Style, "Link Title", cellCount++);
      createCell(secondRowTitles, header2Style, "Owner URIID", cellCount++);
      createCell(secondRowTitles, header2Style, "Owner DOCID", cellCount++);
      createCell(secondRowTitles, header2Style, "Owner Title", cellCount++);
      createCell(secondRowTitles, header2Style, "Link Title in Owner", cellCount++);
      createCell(secondRowTitles, header2Style, "Link URI Title in Owner", cellCount++);
      createCell(secondRowTitles, header2Style, "Link Forward Title in Owner", cellCount++);
      createCell(secondRowTitles, header2Style, "Link Reverse Title in Owner", cellCount++);
      createCell(secondRowTitles, header2Style, "Element", cellCount++);
      createCell(secondRowTitles, header2Style, "Link Path in owner", cellCount++);
      createCell(secondRowTitles, header2Style, "Link File in owner" , cellCount++);
      createCell(secondRowTitles, header2Style, "Link File Type", cellCount++);


      return countRow;
  }

  /**
   * Same row-threading as createLinesForLinkedWith, but over the document's incoming links, sorted
   * in place before writing.
   */
  private int createLinesForLinkedBy(Sheet sheet, Document document, int rowCount) {
    List<Link> all = document.getLinkedBy();
    if (!all.isEmpty()) {
      Collections.sort(all);
      for (Link link : all) {
          Row rowValues = sheet.createRow(rowCount++);
          createLineForLinkedBy(rowValues, document, link);
      }
      return rowCount;
    }
    return rowCount;
  }

  /**
   * Fills one 14-cell Linked By row. The first three cells describe the linked document, and the
   * rest come from the owning document and the link as seen in that owner.
   */
  private void createLineForLinkedBy( Row rowValues, Document document, Link link) {
    int cellCount = 0;
    createCell(rowValues, valueStyle, document.getUriid(), cellCount++);
    createCell(rowValues, valueStyle, document.getDocid(), cellCount++);
    createCell(rowValues, valueGreenStyle, document.getDisplaytitle(), cellCount++);
    createCell(rowValues, valueStyle, link.getOwner().getUriid(), cellCount++);
    createCell(rowValues, valueStyle, link.getOwner().getDocid(), cellCount++);
    createCell(rowValues, !StringUtils.isBlank(link.getOwner().getTitle()) ? valueOrangeStyle : valueStyle, link.getOwner().getTitle(), cellCount++);
    createCell(rowValues, !StringUtils.isBlank(link.getLinkTitle()) ? valueGreenStyle : valueStyle, link.getLinkTitle(), cellCount++);
    createCell(rowValues, !StringUtils.isBlank(link.getLinkUriTitle()) ? valueGreenStyle : valueStyle, link.getLinkUriTitle(), cellCount++);
    // The extra title goes in the forward or the reverse column depending on the link direction
    if (link.getReverse()) {
      createCell(rowValues, valueStyle, " ", cellCount++);
      createCell(rowValues, !StringUtils.isBlank(link.getLinkExtraTitle()) ? valueOrangeStyle : valueStyle, link.getLinkExtraTitle(), cellCount++);
    } else {
      createCell(rowValues, !StringUtils.isBlank(link.getLinkExtraTitle()) ? valueOrangeStyle : valueStyle, link.getLinkExtraTitle(), cellCount++);
      createCell(rowValues, valueStyle, " ", cellCount++);
    }
    createCell(rowValues, valueStyle, link.getElement(), cellCount++);

    // Break path and file for simpler identification / usage in excel
    String[] pathAndFile = breakPath(link.getLinkXRef());
    createCell(rowValues, valueStyle, pathAndFile[0], cellCount++);
    createCell(rowValues, valueStyle, pathAndFile[1], cellCount++);
    createCell(rowValues, valueStyle, getType(link.getTargetType()), cellCount++);
  }

  /**
   * Cell writers place a value at a fixed column index and apply the given style. Every row writer
   * passes a post-incremented counter, so the columns come out in the order of the calls.
   */
  private void createCell(Row row, CellStyle style, String content,
      int cellIndex) {
    Cell cell = row.createCell(cellIndex);
    cell.setCellValue(content);
    cell.setCellStyle(style);
    cell = null;
  }

  /**
   * The Long is unboxed and widened to a double for setCellValue, so content must not be null and
   * values above 2^53 lose precision.
   */
  private void createCell(Row row, CellStyle style, Long content,
      int cellIndex) {
    Cell cell = row.createCell(cellIndex);

      cell.setCellValue(content);
    cell.setCellStyle(style);
    cell = null;
  }

  /**
   * As with the Long overload, a null Integer cannot be unboxed, so content must be non-null.
   */
  private void createCell(Row row, CellStyle style, Integer content,
      int cellIndex) {
    Cell cell = row.createCell(cellIndex);

    cell.setCellValue(content);
    cell.setCellStyle(style);
    cell = null;
  }

  /**
   * Column-header style for both link sheets: bold white text, centred, on the lighter blue fill.
   */
  private XSSFCellStyle createHeader2Style(Workbook xlsx) {
    Font headerFont = xlsx.createFont();
    headerFont.setBoldweight(Font.BOLDWEIGHT_BOLD);
    headerFont.setColor(IndexedColors.WHITE.getIndex());// index color of header

    XSSFCellStyle headerStyle = createBorderedStyle(xlsx);

    headerStyle.setAlignment(CellStyle.ALIGN_CENTER);
    headerStyle.setFillForegroundColor(HEADER2_BACKGROUND_COLOR);
    headerStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);
    headerStyle.setFont(headerFont);
    return headerStyle;
  }
  /**
   * Label style for the info sheet: bold white text, right-aligned, on the darker blue fill,
   * without wrapping.
   */
  private XSSFCellStyle createHeader1Style(Workbook xlsx) {
    Font headerFont = xlsx.createFont();
    headerFont.setBoldweight(Font.BOLDWEIGHT_BOLD);
    headerFont.setColor(IndexedColors.WHITE.getIndex());// index color of header

    XSSFCellStyle headerStyle = createBorderedStyle(xlsx);

    headerStyle.setAlignment(CellStyle.ALIGN_RIGHT);
    headerStyle.setFillForegroundColor(HEADER1_BACKGROUND_COLOR);
    headerStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);
    headerStyle.setFont(headerFont);
    headerStyle.setWrapText(Boolean.FALSE);
    return headerStyle;
  }

  private XSSFCellStyle createValueStyle(Workbook xlsx) {
    return createValueStyle(xlsx, VALUES_BACKGROUND_COLOR);
  }


  /**
   * Value style: left-aligned, not wrapped, solid fill in the given colour. Blue, green and orange
   * variants are built from it in transform.
   */
  private XSSFCellStyle createValueStyle(Workbook xlsx, XSSFColor color) {

    XSSFCellStyle valueStyle = createBorderedStyle(xlsx);

    valueStyle.setAlignment(CellStyle.ALIGN_LEFT);
    valueStyle.setWrapText(false);
    valueStyle.setFillForegroundColor(color);
    valueStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);
    return valueStyle;
  }

  /**
   * Base for every style here: thin white borders on all four sides, so adjacent filled cells look
   * separated by white lines. The cast needs an XSSF-based workbook, such as the SXSSFWorkbook
   * built in transform.
   */
  private static XSSFCellStyle createBorderedStyle(Workbook xlsx) {
    XSSFCellStyle style = (XSSFCellStyle)xlsx.createCellStyle();
    style.setBorderRight(CellStyle.BORDER_THIN);
    style.setRightBorderColor(IndexedColors.WHITE.getIndex());
    style.setBorderBottom(CellStyle.BORDER_THIN);
    style.setBottomBorderColor(IndexedColors.WHITE.getIndex());
    style.setBorderLeft(CellStyle.BORDER_THIN);
    style.setLeftBorderColor(IndexedColors.WHITE.getIndex());
    style.setBorderTop(CellStyle.BORDER_THIN);
    style.setTopBorderColor(IndexedColors.WHITE.getIndex());
    return style;
  }

  /**
   * Maps a link target type code to a label: 'd' gives "Doc", 'i' gives "Image", 'p' gives "PSML",
   * and any other character gives null.
   */
  private String getType(char type) {
    String typeS = null;
    switch (type) {
      case 'd':
        typeS="Doc";
        break;
      case 'i':
        typeS="Image";
        break;
      case 'p':
        typeS="PSML";
        break;
    }
    return typeS;
  }


  /**
   * Adds a conditional formatting rule that sets the font colour of the cells in the given range.
   * @param sheet the sheet
   * @param operator the comparison operator
   * @param formula the formula to compare with
   * @param fontColor the font colour to apply
   * @param range the range of cells
   */
  protected void addFontColorConditionalFormatting(Sheet sheet, byte operator, String formula, XSSFColor fontColor, String range) {
    // Each call registers a separate rule on the sheet, with the formula evaluated relative to the
    // top-left cell of the range.
    SheetConditionalFormatting formatting =  sheet.getSheetConditionalFormatting();
    ConditionalFormattingRule rule  = formatting.createConditionalFormattingRule(operator, formula);
    FontFormatting fontFormatting = rule.createFontFormatting();
    fontFormatting.setFontColorIndex(IndexedColors.RED.getIndex());
    fontFormatting.setFontColor(fontColor);
    CellRangeAddress[] ranges = {CellRangeAddress.valueOf(range)};
    formatting.addConditionalFormatting(ranges, rule);
  }

  /**
   * Splits at the last slash, keeping the slash in the path part. "a/b/c.psml" gives {"a/b/",
   * "c.psml"}, and "a/" gives {"a/", ""}. Null or blank gives {"", ""}, and a name with no slash
   * gives {"", name}.
   */
  protected String[] breakPath(String pathAndFile) {
    String[] result = { "", "" };

    if (pathAndFile != null && ! pathAndFile.trim().isEmpty()) {
      // lastIndexOf gives -1 when there is no slash, so position becomes 0 and the whole text is
      // treated as the file name.
      int position = pathAndFile.lastIndexOf("/") + 1;

      if (position > 0) {
        result[0] = pathAndFile.substring(0, position);
        result[1] = pathAndFile.substring(position);
      } else {
        result[1] = pathAndFile;
      }
    }
    return result;
  }

  /**
   * Appends "/uri/" and the id to the group URL, so group URL "G" and id 42 give "G/uri/42". It is
   * only called after getGroupURL was checked as non-null.
   */
  protected String toURL(long uri) {
    return getGroupURL() + "/uri/"+ uri;
  }

  /**
   * Create a worksheet that contains data about the report
   * @param xlsx the xlsx workbook
   * @param report the report data
   * @throws IOException
   */
  protected void createSheetInfo(Workbook xlsx, ReportDataModel report) throws IOException {
    // Lays out label and value pairs in columns B and C from the second Excel row down, leaving
    // column A and the first row empty.
    Sheet sheetInfo = xlsx.createSheet("Report Info");
    if(xlsx instanceof SXSSFWorkbook) {
      ((SXSSFSheet) sheetInfo).trackAllColumnsForAutoSizing();
      ((SXSSFWorkbook) xlsx).getXSSFWorkbook().getSheet(sheetInfo.getSheetName()).setTabColor(IndexedColors.LIGHT_ORANGE.index);
    } else if (xlsx instanceof SXSSFWorkbook) {
      ((XSSFWorkbook) xlsx).getSheet(sheetInfo.getSheetName()).setTabColor(IndexedColors.LIGHT_ORANGE.index);
    }
    // Clones valueStyle, so transform must already have created it.
    XSSFCellStyle style = (XSSFCellStyle) valueStyle.clone();
    style.setWrapText(Boolean.FALSE);
    style.setAlignment(CellStyle.ALIGN_LEFT);
    int countRow = 1;
    int cellHeader = 1;
    int cellValue = 2;

    Row row = sheetInfo.createRow(countRow++);
    createCell(row, header1Style, "Title", cellHeader);
    // A null or empty title is written as an empty string.
    createCell(row, style, (report.getTitle() == null || report.getTitle().isEmpty()) ? "" : report.getTitle() , cellValue);
    row = sheetInfo.createRow(countRow++);
    createCell(row, header1Style, "Files Parsed", cellHeader);
    createCell(row, style, report.getNbOfFilesParsed(), cellValue);
    row = sheetInfo.createRow(countRow++);
    createCell(row, header1Style, "Elements Found", cellHeader);
    createCell(row, style, report.getNbOfElements(), cellValue);
    row = sheetInfo.createRow(countRow++);
    createCell(row, header1Style, "Group URI Path", cellHeader);
    createCell(row, style, getGroupURIPath(), cellValue);
    row = sheetInfo.createRow(countRow++);
    createCell(row, header1Style, "Group URL", cellHeader);
    createCell(row, style, report.getGroupURL(), cellValue);

    // Autosizing runs before the instruction rows exist, so only the five label and value rows set
    // the two column widths.
    sheetInfo.autoSizeColumn(cellHeader);
    sheetInfo.autoSizeColumn(cellValue);

    // With countRow at 6 on entry, row 6 is left blank, the heading goes in row 7 and the
    // instructions in row 8, and 9 is returned.
    countRow = createInstructionRow(xlsx, sheetInfo, countRow);

    // All rows of this sheet are written out of memory now; after this they can no longer be read
    // back through the sheet.
    if(sheetInfo instanceof SXSSFSheet) {
      ((SXSSFSheet)sheetInfo).flushRows();
    }
  }


  /**
   * Adds a blank row and then two rows, each spanning columns B and C as one merged region, and
   * returns the next free row index.
   */
  protected int createInstructionRow(Workbook xlsx, Sheet sheet, int countRow) {

    // Empty line
    countRow++;

    // #A:Merged Cells
    CellRangeAddress rangeReadme = new CellRangeAddress(countRow, countRow, 1, 2);
    Row row = sheet.createRow(countRow++);

    // Font and style for the work sheet title
    Font fontReadme = xlsx.createFont();
    // Red bold heading text on a white fill.
    fontReadme.setColor(Font.COLOR_RED);
    fontReadme.setBold(Boolean.TRUE);
    CellStyle styleReadme = (CellStyle) valueStyle.clone();
    styleReadme.setFillBackgroundColor(IndexedColors.WHITE.getIndex());
    styleReadme.setFillForegroundColor(IndexedColors.WHITE.getIndex());
    styleReadme.setBorderBottom(CellStyle.BORDER_THIN);
    styleReadme.setBorderTop(CellStyle.BORDER_THIN);
    styleReadme.setBorderRight(CellStyle.BORDER_THIN);
    styleReadme.setBorderLeft(CellStyle.BORDER_THIN);
    styleReadme.setBottomBorderColor(IndexedColors.WHITE.getIndex());
    // The heading box has black top, left and right borders and a white bottom border. The
    // instruction box below it has the reverse, so the two merged regions read as one outlined
    // box.
    styleReadme.setTopBorderColor(IndexedColors.BLACK.getIndex());
    styleReadme.setRightBorderColor(IndexedColors.BLACK.getIndex());
    styleReadme.setLeftBorderColor(IndexedColors.BLACK.getIndex());
    styleReadme.setAlignment(CellStyle.ALIGN_CENTER);
    styleReadme.setFont(fontReadme);
    styleReadme.setWrapText(Boolean.FALSE);

    // Both cells of the merged range are created with the same style, not only the visible first
    // one.
    createCell(row, styleReadme, "READ ME FIRST", 1);
    createCell(row, styleReadme, "", 2);

    sheet.addMergedRegion(rangeReadme);

    CellRangeAddress instructionRanges = new CellRangeAddress(countRow, countRow, 1, 2);
    row = sheet.createRow(countRow++);

    // Font and style for instructions cell
    Font fontInstructions = xlsx.createFont();
    fontInstructions.setColor(IndexedColors.BLACK.getIndex());
    CellStyle instructionStyle = (CellStyle) valueStyle.clone();
    instructionStyle.setFillBackgroundColor(IndexedColors.WHITE.getIndex());
    instructionStyle.setFillForegroundColor(IndexedColors.WHITE.getIndex());
    instructionStyle.setBorderBottom(CellStyle.BORDER_THIN);
    instructionStyle.setBorderTop(CellStyle.BORDER_THIN);
    instructionStyle.setBorderRight(CellStyle.BORDER_THIN);
    instructionStyle.setBorderLeft(CellStyle.BORDER_THIN);
    instructionStyle.setBottomBorderColor(IndexedColors.BLACK.getIndex());
    instructionStyle.setTopBorderColor(IndexedColors.WHITE.getIndex());
    instructionStyle.setRightBorderColor(IndexedColors.BLACK.getIndex());
    instructionStyle.setLeftBorderColor(IndexedColors.BLACK.getIndex());
    // Justified, wrapped text so the long multi-paragraph instructions fill the merged width.
    instructionStyle.setAlignment(CellStyle.ALIGN_JUSTIFY);
    instructionStyle.setFont(fontInstructions);
    instructionStyle.setWrapText(Boolean.TRUE);

    createCell(row, instructionStyle, getInstructionsContent(), 1);
    createCell(row, instructionStyle, "", 2);

    sheet.addMergedRegion(instructionRanges);

    // Tall row so that the whole instructions text is visible
    row.setHeight(((short) 7000));
    return countRow;
  }

  /**
   * The text describes the colour scheme that the value styles and the conditional formatting
   * rules above produce; changing either should keep this text in step.
   */
  protected String getInstructionsContent() {
    return new StringBuilder()
            .append("The information in these worksheets is heavily duplicated. The purpose of this")
            .append(" is so people can see the documents at both ends of a cross reference without losing the position in")
            .append(" either list.\n\n")
            .append("Rather than make both sheets identical, they have some slight differences that can also prove useful.\n\n")
            .append("Links - is oriented to the perspective of the  links, therefore it is comprehensive.\n\n")
            .append("Linked by - is oriented around the documents that are doing the linking. It has slightly less information.\n\n")
            .append("When reading the  worksheets, keep in mind:\n\n")
            .append("- Columns are grouped by colour.\n")
            .append("- Cells with a background color but no visible text means the text is identical to other cells with that background color.\n")
            .append("- Cells with the same color and black text means their text is not identical. Note that leading or trailing spaces are enough difference to make the text black.\n")
            .append("- where the cell background is blue, there is no value in the attribute of that link.")
            .toString();
  }

  @Override
  public void setParameter(Parameters parameters) {
    // Boolean.valueOf is true only for "true" in any case. A missing key or any other text gives
    // false.
    setCellExpanded(Boolean.valueOf(parameters.getExtraParameters().get("cell-expanded")));
    setPivotTable(Boolean.valueOf(parameters.getExtraParameters().get("pivot-table")));
    // Without the key, the current group URI path is kept.
    if(parameters.getExtraParameters().get("group-uri-path") != null) {
      setGroupURIPath(parameters.getExtraParameters().get("group-uri-path"));
    }
  }

  protected void setCellExpanded(boolean cellExpanded) {
    this.cellExpanded = cellExpanded;
  }

  protected boolean isCellExpanded() {
    return this.cellExpanded;
  }

  protected boolean isPivotTable() {
    return this.pivotTable;
  }

  protected void setPivotTable(boolean pivotTable) {
    this.pivotTable = pivotTable;
  }

  public String getGroupURIPath() {
    return groupURIPath;
  }

  public void setGroupURIPath(String groupURIPath) {
    this.groupURIPath = groupURIPath;
  }

  public String getGroupURL() {
    return groupURL;
  }

  /**
   * transform overwrites this from the report, so a value set beforehand does not survive a
   * transform call.
   */
  public void setGroupURL(String groupURL) {
    this.groupURL = groupURL;
  }

  /**
   * A null log is replaced with System.err at the next transform.
   */
  @Override
  public void setLog(PrintStream log) {
    this.log = log;
  }

}
