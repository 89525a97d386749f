/*
 * Writes name/value information sheets, header rows, copied rows and pivot tables into Apache POI
 * XLSX workbooks, and builds the cell styles they use. Sheet creators set a tab color only for
 * XSSF and streaming SXSSF workbooks, reaching the streaming sheet through its backing
 * XSSFWorkbook by sheet name. Every value goes through the createCell overloads, so the 32767
 * character cap on strings applies in one place. A pivot sheet is usually made with
 * createPivotSheet first, then filled by populatePivotSheet or populatePivotSheetSum from a source
 * sheet whose data starts at A1.
 */
package com.obvavik.xml.ps.transformer;

import java.awt.Color;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.ConditionalFormattingRule;
import org.apache.poi.ss.usermodel.DataConsolidateFunction;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.FontFormatting;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.SheetConditionalFormatting;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.AreaReference;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFPivotTable;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTPivotField;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTPivotFields;
import org.xml.sax.Attributes;

public class XLSXTransformerUtil {

  /**
   * Fill color for top-level header cells, passed to createHeaderStyle by callers; the next
   * constant is for a second header level.
   */
  public static final XSSFColor HEADER1_BACKGROUND_COLOR = new XSSFColor(new Color(47, 117, 181));

  public static final XSSFColor HEADER2_BACKGROUND_COLOR = new XSSFColor(new Color(91, 155, 213));

  /**
   * Fill colors for value cells, passed to createValueStyle or createHyperlinkValueStyle; the
   * green and orange variants give alternative value fills.
   */
  public static final XSSFColor VALUES_BACKGROUND_COLOR = new XSSFColor(new Color(221, 235, 247));

  public static final XSSFColor VALUES_GREEN_BACKGROUND_COLOR = new XSSFColor(new Color(226, 239, 218));

  public static final XSSFColor VALUES_ORANGE_BACKGROUND_COLOR = new XSSFColor(new Color(252, 228, 214));

  /**
   * Font colors; a color such as the green can be passed to addFontColorConditionalFormatting.
   */
  public static final XSSFColor FONT_GREEN_COLOR = new XSSFColor(new Color(16, 160, 74));

  public static final XSSFColor FONT_WHITE_COLOR = new XSSFColor(new Color(255, 255, 255));

  /**
   * Cap on characters per cell used by createCell(String); 32767 is exactly the largest value a
   * short can hold.
   */
  private static final short CELL_CONTENTS_MAX_LENGTH = 32767;

  /**
   * Gets existing Information sheet, or creates new one if not exists.
   * 
   * @param xlsx
   *          the workbook.
   * @param sheetName
   *          the name of the information sheet.
   * @param attributes
   *          the name/value pairs to write.
   * @param headerStyle
   *          the style for the name column.
   * @param valueStyle
   *          the style for the value column.
   * @param isCellExpanded
   *          whether to auto-size the columns.
   * @return the information sheet.
   */
  public static Sheet updateInfoSheet(Workbook xlsx, final String sheetName, Attributes attributes, XSSFCellStyle headerStyle,
      XSSFCellStyle valueStyle, boolean isCellExpanded) {
    // A null result means no sheet has this name, so a new one is created and tab-colored;
    // otherwise the existing sheet is overwritten from row 0.
    Sheet sheet = xlsx.getSheet(sheetName);

    if (sheet == null) {
      return createInfoSheet(xlsx, sheetName, attributes, headerStyle, valueStyle, isCellExpanded);
    }
    else {
      return populateInfoSheet(sheet, attributes, headerStyle, valueStyle, isCellExpanded);
    }
  }

  /**
   * Creates Information sheet
   * 
   * @param xlsx
   *          the workbook.
   * @param sheetName
   *          the name of the information sheet.
   * @param attributes
   *          the name/value pairs to write.
   * @param headerStyle
   *          the style for the name column.
   * @param valueStyle
   *          the style for the value column.
   * @param isCellExpanded
   *          whether to auto-size the columns.
   * @return the created sheet.
   */
  public static Sheet createInfoSheet(Workbook xlsx, final String sheetName, Attributes attributes, XSSFCellStyle headerStyle,
      XSSFCellStyle valueStyle, boolean isCellExpanded) {
    // The workbook API rejects a name that is already in use, so call updateInfoSheet when the
    // sheet may already exist.
    Sheet sheet = xlsx.createSheet(sheetName);

    // Only XSSF and SXSSF workbooks get the dark green tab; any other workbook type gets the sheet
    // with no tab color.
    if (xlsx instanceof SXSSFWorkbook) {
      ((SXSSFWorkbook) xlsx).getXSSFWorkbook().getSheet(sheet.getSheetName()).setTabColor(IndexedColors.DARK_GREEN.index);
    }
    else if (xlsx instanceof XSSFWorkbook) {
      ((XSSFWorkbook) xlsx).getSheet(sheet.getSheetName()).setTabColor(IndexedColors.DARK_GREEN.index);
    }

    return populateInfoSheet(sheet, attributes, headerStyle, valueStyle, isCellExpanded);
  }

  /**
   * Writes attribute i to row i, qualified name in column 0 and value in column 1, always starting
   * at row 0. Existing rows are reused, so on an existing sheet the first rows are overwritten and
   * rows past the attribute count stay as they were. With no attributes nothing is written.
   */
  protected static Sheet populateInfoSheet(Sheet sheet, Attributes attributes, XSSFCellStyle headerStyle,
      XSSFCellStyle valueStyle, boolean isCellExpanded) {
    int countRow = 0;
    Row row = null;
    for (int i = 0; i < attributes.getLength(); i++) {
      // One row per attribute: name in column 0, value in column 1
      row = sheet.getRow(countRow);

      if (row == null) {
        row = sheet.createRow(countRow);
      }

      createCell(row, headerStyle, attributes.getQName(i), 0);
      createCell(row, valueStyle, attributes.getValue(i), 1);
      countRow++;
    }

    // Auto-sizing measures both columns after all rows are written, so it runs once rather than
    // per row.
    if (isCellExpanded) {
      sheet.autoSizeColumn(0);
      sheet.autoSizeColumn(1);
    }

    row = null;

    return sheet;
  }

  /**
   * Makes an empty sheet with a yellow tab and an empty row 0, so a later title written by
   * populatePivotSheet finds the row already there.
   */
  public static Sheet createPivotSheet(Workbook xlsx, final String sheetName) {
    Sheet pivotSheet = null;

    pivotSheet = xlsx.createSheet(sheetName);

    if (xlsx instanceof SXSSFWorkbook) {
      ((SXSSFWorkbook) xlsx).getXSSFWorkbook().getSheet(pivotSheet.getSheetName()).setTabColor(IndexedColors.YELLOW.index);
    }
    else if (xlsx instanceof XSSFWorkbook) {
      ((XSSFWorkbook) xlsx).getSheet(pivotSheet.getSheetName()).setTabColor(IndexedColors.YELLOW.index);
    }

    pivotSheet.createRow(0);

    return pivotSheet;

  }
  
  /**
   * Creates a sheet with any tab color; the color is applied only for XSSF and SXSSF workbooks.
   */
  public static Sheet createGenericSheet(Workbook xlsx, final String sheetName, int tabColor) {
    Sheet generic = xlsx.createSheet(sheetName);

    if (xlsx instanceof SXSSFWorkbook) {
      ((SXSSFWorkbook) xlsx).getXSSFWorkbook().getSheet(generic.getSheetName()).setTabColor(tabColor);
    }
    else if (xlsx instanceof XSSFWorkbook) {
      ((XSSFWorkbook) xlsx).getSheet(generic.getSheetName()).setTabColor(tabColor);
    }

    return generic;

  }

  /**
   * Returns the named sheet if present, otherwise creates it; tabColor is used only in the
   * creation case, so an existing sheet keeps its own tab color.
   */
  public static Sheet getGenericSheet(Workbook xlsx, final String sheetName, int tabColor) {
    Sheet generic = xlsx.getSheet(sheetName);
    if (generic == null) {
      generic = createGenericSheet(xlsx, sheetName, tabColor);
    }
    return generic;
  }  

  /**
   * Same as the overload below with tabularForm false, so the pivot fields keep their default
   * layout.
   */
  public static void populatePivotSheet(Workbook xlsx, XSSFSheet pivotSheet, XSSFCellStyle headerStyle, String title, int startCellIndex,
      Sheet source, int... sourceRowLabelsIndex) {
    populatePivotSheet(xlsx, pivotSheet, headerStyle, title, startCellIndex, source, false, sourceRowLabelsIndex);
  }

  /**
   * The source data must start at A1 and its last row must exist and be as wide as the table,
   * because the area width is read from that row alone. With a non-empty title the pivot table is
   * placed one row lower so the title sits above it; each index in sourceRowLabelsIndex becomes a
   * row label in the order given.
   */
  public static void populatePivotSheet(Workbook xlsx, XSSFSheet pivotSheet, XSSFCellStyle headerStyle, String title, int startCellIndex,
      Sheet source, boolean tabularForm, int... sourceRowLabelsIndex) {
    int sourceRows = source.getLastRowNum();
    int sourceIndex = source.getRow(sourceRows).getLastCellNum();

    int pivotTableStartRow = 0; // By default we start from row 0 on the pivot sheet

    // If we have a title, we insert it on first row of the pivot table
    if (title != null && !title.isEmpty()) {
      Row headerRow = pivotSheet.getRow(0);

      if (headerRow == null) { // No header row yet
        headerRow = pivotSheet.createRow(0);
      }

      createCell(headerRow, headerStyle, title, startCellIndex);

      // The title spans the start column and the column to its right, for example columns 3 and 4
      // when startCellIndex is 3.
      pivotSheet.addMergedRegion(new CellRangeAddress(0, 0, startCellIndex, (startCellIndex + 1)));

      pivotTableStartRow = 1; // The pivot table now starts from row 1 on the pivot sheet
    }

    // Create pivot table
    CellReference areaStartReference = new CellReference("A1");
    // The area always starts at A1 and ends at row sourceRows, column sourceIndex - 1. For
    // example, a last row at index 10 with 5 cells gives CellReference(10, 4), which is E11, so the
    // area is A1:E11.
    CellReference areaEndReference = new CellReference(sourceRows, (sourceIndex - 1));
    AreaReference area = new AreaReference(areaStartReference, areaEndReference);
    // The pivot table's top-left corner: row 0 or 1 depending on the title, in column
    // startCellIndex.
    CellReference reference = new CellReference(pivotTableStartRow, startCellIndex);

    XSSFPivotTable pivotTable = pivotSheet.createPivotTable(area, reference, source);
    for (int labelIndex : sourceRowLabelsIndex) {
      pivotTable.addRowLabel(labelIndex);
    }

    // For tabular form every pivot field has compact and outline layout switched off, along with
    // auto show, show all and subtotals at top, and gets an empty subtotal caption.
    if (tabularForm) {
      CTPivotFields fields = pivotTable.getCTPivotTableDefinition().getPivotFields();
      for (CTPivotField ctPivotField : fields.getPivotFieldList()) {
        ctPivotField.setAutoShow(false);
        ctPivotField.setCompact(false);
        ctPivotField.setOutline(false);
        ctPivotField.setShowAll(false);
        ctPivotField.setSubtotalTop(false);
        ctPivotField.setSubtotalCaption("");
      }
    }
  }

  /**
   * Like populatePivotSheet, but the title is always written, so it must not be null, and the
   * table always starts at row 1. The rightmost source column is added as a summed value; for
   * example, a last row with 5 cells sums column index 4, column E.
   */
  public static void populatePivotSheetSum(Workbook xlsx, XSSFSheet pivotSheet, XSSFCellStyle headerStyle, String title, int startCellIndex,
      Sheet source, int... sourceRowLabelsIndex) {

    int sourceRows = source.getLastRowNum();
    int sourceIndex = source.getRow(sourceRows).getLastCellNum();

    // The header row may already exist, for example the row 0 made by createPivotSheet, so it is
    // reused rather than replaced.
    Row headerRow = pivotSheet.getRow(0);
    if (headerRow == null) { // No header row yet
      headerRow = pivotSheet.createRow(0);
    }
    createCell(headerRow, headerStyle, title, startCellIndex);
    pivotSheet.addMergedRegion(new CellRangeAddress(0, 0, startCellIndex, (startCellIndex + 1)));

    // Create pivot table
    CellReference areaStartReference = new CellReference("A1");
    // Same area rule as populatePivotSheet: A1 to row sourceRows, column sourceIndex - 1, with
    // the width taken from the last row.
    CellReference areaEndReference = new CellReference(sourceRows, (sourceIndex - 1));
    AreaReference area = new AreaReference(areaStartReference, areaEndReference);
    // Fixed at row 1, directly under the title row.
    CellReference reference = new CellReference(1, startCellIndex);

    XSSFPivotTable pivotTable = pivotSheet.createPivotTable(area, reference, source);
    for (int labelIndex : sourceRowLabelsIndex) {
      pivotTable.addRowLabel(labelIndex);
    }

    // sourceIndex is one past the last cell index, so sourceIndex - 1 is the last source column.
    pivotTable.addColumnLabel(DataConsolidateFunction.SUM, sourceIndex - 1);
  }

  /**
   * Writes each attribute's qualified name into consecutive cells from column 0 of a new row at
   * rowPosition; attribute values are not written.
   */
  public static Row createHeaderRow(Sheet sheet, Attributes attributes, XSSFCellStyle headerStyle, int rowPosition) {
    int cellCount = 0;
    // Create headers
    Row rowTitles = sheet.createRow(rowPosition);

    for (int i = 0; i < attributes.getLength(); i++) {
      createCell(rowTitles, headerStyle, attributes.getQName(i), cellCount++);
    }

    return rowTitles;
  }

  /**
   * Creates a row at nextRowPosition and copies cells 0 to currentSheetCell - 1 from previousRow;
   * a missing source cell leaves a gap in the new row. Copied cells keep the source cell's style
   * object.
   */
  public static Row cloneRow(Sheet sheet, Row previousRow, int nextRowPosition, int currentSheetCell) {
    Row row = sheet.createRow(nextRowPosition);
    Cell cell = null;
    for (int i = 0; i < currentSheetCell; i++) {
      cell = previousRow.getCell(i);
      cloneCell(row, cell, i);
      cell = null;
    }
    return row;
  }

  /**
   * Builds the new row in the same way as the overload above, cell by cell through cloneCell.
   */
  public static Row cloneRow(Sheet sheet, Row previousRow, int nextRowPosition, int currentSheetCell, String oldFormula, String newFormula) {
    Row row = sheet.createRow(nextRowPosition);
    Cell cell = null;
    for (int i = 0; i < currentSheetCell; i++) {
      cell = previousRow.getCell(i);
      cloneCell(row, cell, i);
      cell = null;
    }
    return row;
  }

  /**
   * Rebuilds a cell in rowDestination by type, keeping the original style. Cell types not listed,
   * such as error cells, and a null original produce no cell.
   */
  public static void cloneCell(Row rowDestination, Cell originalCell, int cellIndex) {
    if (originalCell != null) {
      switch (originalCell.getCellType()) {
        case Cell.CELL_TYPE_BOOLEAN:
          createCell(rowDestination, originalCell.getCellStyle(), originalCell.getBooleanCellValue(), cellIndex);
          break;
        case Cell.CELL_TYPE_FORMULA:
          // The formula text is copied unchanged, so references in it are not shifted to the new
          // row.
          createCellFormula(rowDestination, originalCell.getCellStyle(), originalCell.getCellFormula(), cellIndex);
          break;
        case Cell.CELL_TYPE_NUMERIC:
          createCell(rowDestination, originalCell.getCellStyle(), originalCell.getNumericCellValue(), cellIndex);
          break;
        case Cell.CELL_TYPE_STRING:
          Hyperlink link = originalCell.getHyperlink();

          if (link != null) {
            // A new hyperlink of the same type and address is made from the source workbook's
            // creation helper, rather than attaching the original link object to a second cell.
            Hyperlink cloneLink = originalCell.getSheet().getWorkbook().getCreationHelper()
                .createHyperlink(link.getType());
            cloneLink.setAddress(link.getAddress());

            createCellHyperLink(rowDestination, originalCell.getCellStyle(), originalCell.getStringCellValue(), cloneLink,
                cellIndex);
            link = null;
            cloneLink = null;
          }
          else {
            createCell(rowDestination, originalCell.getCellStyle(), originalCell.getStringCellValue(), cellIndex);
          }

          break;
        case Cell.CELL_TYPE_BLANK:
          // A blank cell is recreated as a string cell holding whatever getStringCellValue returns
          // for it, styled like the original.
          createCell(rowDestination, originalCell.getCellStyle(), originalCell.getStringCellValue(), cellIndex);
          break;
      }
    }
  }

  /**
   * Turns a cell into text by type: booleans and numbers via String.valueOf, so a numeric 3
   * becomes "3.0", and formulas as their formula text rather than the computed result. Any other
   * type, such as an error cell, returns null; the cell itself must not be null.
   */
  public static String getCellValueAsString(Cell cell) {
    String value = null;
    switch (cell.getCellType()) {
      case Cell.CELL_TYPE_BOOLEAN:
        value = String.valueOf(cell.getBooleanCellValue());
        break;
      case Cell.CELL_TYPE_FORMULA:
        value = cell.getCellFormula();
        break;
      case Cell.CELL_TYPE_NUMERIC:
        value = String.valueOf(cell.getNumericCellValue());
        break;
      case Cell.CELL_TYPE_STRING:
        value = cell.getStringCellValue();
        break;
      case Cell.CELL_TYPE_BLANK:
        value = cell.getStringCellValue();
        break;
    }

    return value;
  }

  /**
   * Creates a cell and puts a value in it.
   * 
   * @param row
   *          a row.
   * @param style
   *          the style for the cell.
   * @param content
   *          the value of the cell.
   * @param cellIndex
   *          index of the cell to create.
   * @return the created cell.
   */
  public static Cell createCell(Row row, CellStyle style, String content, int cellIndex) {
    Cell cell = row.createCell(cellIndex);

    // Content must not be null, since its length is read first. Longer text is cut so the result
    // is exactly the limit: 22 marker characters leave 32745 of the original, and 32745 + 22 =
    // 32767.
    if (content.length() > CELL_CONTENTS_MAX_LENGTH) {
      String message = "[Exceeded Excel Limit]";
      content = content.substring(0, CELL_CONTENTS_MAX_LENGTH - message.length()) + message;
    }

    cell.setCellValue(content);
    cell.setCellStyle(style);
    return cell;
  }

  /**
   * The numeric overloads unbox their argument, so a null value fails; each stores the value as a
   * double-valued numeric cell with the given style.
   */
  public static void createCell(Row row, CellStyle style, Long content, int cellIndex) {
    Cell cell = row.createCell(cellIndex);
    cell.setCellValue(content.longValue());
    cell.setCellStyle(style);
    cell = null;
  }

  public static void createCell(Row row, CellStyle style, Double content, int cellIndex) {
    Cell cell = row.createCell(cellIndex);
    cell.setCellValue(content.doubleValue());
    cell.setCellStyle(style);
    cell = null;
  }

  public static void createCell(Row row, CellStyle style, Boolean content, int cellIndex) {
    Cell cell = row.createCell(cellIndex);
    cell.setCellValue(content.booleanValue());
    cell.setCellStyle(style);
    cell = null;
  }

  public static void createCell(Row row, CellStyle style, Integer content, int cellIndex) {
    Cell cell = row.createCell(cellIndex);
    cell.setCellValue(content.intValue());
    cell.setCellStyle(style);
    cell = null;
  }

  /**
   * Stores the formula text without evaluating it; the workbook computes it when opened or
   * recalculated.
   */
  public static void createCellFormula(Row row, CellStyle style, String formula, int cellIndex) {
    Cell cell = row.createCell(cellIndex);
    cell.setCellFormula(formula);
    cell.setCellStyle(style);
    cell = null;
  }

  /**
   * Builds a hyperlink of the given type and address with the row's workbook creation helper, then
   * delegates to the overload below.
   */
  public static void createCellHyperLink(Row row, CellStyle style, int hyperlinkType, String label, String address, int cellIndex) {
    Hyperlink link = row.getSheet().getWorkbook().getCreationHelper().createHyperlink(hyperlinkType);
    link.setAddress(address);
    createCellHyperLink(row, style, label, link, cellIndex);
  }
  
  /**
   * Unlike createCell(String), the label is not capped at the cell length limit.
   */
  public static void createCellHyperLink(Row row, CellStyle style, String label, Hyperlink link, int cellIndex) {
   Cell cell = row.createCell(cellIndex);
   cell.setCellValue(label);
   cell.setHyperlink(link);
   cell.setCellStyle(style);
  }
  
  /**
   * Bold white text, centered, on a solid fill of the given color, over the thin white borders
   * from createBorderedStyle. Each call makes a new font and style in the workbook, so callers
   * should make a style once and reuse it.
   */
  public static XSSFCellStyle createHeaderStyle(Workbook xlsx, XSSFColor color) {
    // Create style
    // We are creating the header style
    Font headerFont = xlsx.createFont();
    headerFont.setBoldweight(Font.BOLDWEIGHT_BOLD);
    headerFont.setColor(HSSFColor.WHITE.index);
    XSSFCellStyle headerStyle = createBorderedStyle(xlsx);
    headerStyle.setAlignment(HSSFCellStyle.ALIGN_CENTER);
    headerStyle.setFillForegroundColor(color);
    headerStyle.setFillPattern(HSSFCellStyle.SOLID_FOREGROUND);
    headerStyle.setFont(headerFont);

    return headerStyle;
  }

  /**
   * Left-aligned, unwrapped text on a solid fill of the given color, with the same white borders
   * as headers.
   */
  public static XSSFCellStyle createValueStyle(Workbook xlsx, XSSFColor color) {
    XSSFCellStyle valueStyle = createBorderedStyle(xlsx);
    valueStyle.setAlignment(HSSFCellStyle.ALIGN_LEFT);
    valueStyle.setWrapText(false);
    valueStyle.setFillForegroundColor(color);
    valueStyle.setFillPattern(HSSFCellStyle.SOLID_FOREGROUND);

    return valueStyle;
  }

  /**
   * A value style with an underlined royal blue font, so hyperlink cells look like links on the
   * same fill.
   */
  public static XSSFCellStyle createHyperlinkValueStyle(Workbook xlsx, XSSFColor color) {
    XSSFCellStyle valueStyle = createValueStyle(xlsx, color);
    
    Font hyperlinkFont = xlsx.createFont();
    hyperlinkFont.setUnderline(Font.U_SINGLE);
    hyperlinkFont.setColor(IndexedColors.ROYAL_BLUE.getIndex());
    valueStyle.setFont(hyperlinkFont);
    
    return valueStyle;
  }

  public static XSSFCellStyle createBorderedStyle(Workbook xlsx) {
    // The cast needs a workbook whose cell styles are XSSF styles, which holds for XSSF and SXSSF
    // workbooks.
    XSSFCellStyle style = (XSSFCellStyle) xlsx.createCellStyle();
    style.setBorderRight(HSSFCellStyle.BORDER_THIN);
    style.setRightBorderColor(IndexedColors.WHITE.getIndex());
    style.setBorderBottom(HSSFCellStyle.BORDER_THIN);
    style.setBottomBorderColor(IndexedColors.WHITE.getIndex());
    style.setBorderLeft(HSSFCellStyle.BORDER_THIN);
    style.setLeftBorderColor(IndexedColors.WHITE.getIndex());
    style.setBorderTop(HSSFCellStyle.BORDER_THIN);
    style.setTopBorderColor(IndexedColors.WHITE.getIndex());

    return style;
  }

  /**
   * Adds one conditional rule over range, given in A1 notation such as "B2:B50", that colors the
   * font fontColor when the cell matches operator and formula.
   */
  public static void addFontColorConditionalFormatting(Sheet sheet, byte operator, String formula, XSSFColor fontColor, String range) {
    SheetConditionalFormatting formatting = sheet.getSheetConditionalFormatting();
    ConditionalFormattingRule rule = formatting.createConditionalFormattingRule(operator, formula);
    FontFormatting fontFormatting = rule.createFontFormatting();

    fontFormatting.setFontColorIndex(IndexedColors.RED.getIndex());
    fontFormatting.setFontColor(fontColor);

    CellRangeAddress[] ranges = { CellRangeAddress.valueOf(range) };
    formatting.addConditionalFormatting(ranges, rule);

  }

  /**
   * Same as above for two-formula comparison operators, such as between, where formula1 and
   * formula2 are the two bounds.
   */
  public static void addFontColorConditionalFormatting(Sheet sheet, byte operator, String formula1, String formula2, XSSFColor fontColor,
      String range) {
    SheetConditionalFormatting formatting = sheet.getSheetConditionalFormatting();
    ConditionalFormattingRule rule = formatting.createConditionalFormattingRule(operator, formula1, formula2);
    FontFormatting fontFormatting = rule.createFontFormatting();

    fontFormatting.setFontColorIndex(IndexedColors.RED.getIndex());
    fontFormatting.setFontColor(fontColor);

    CellRangeAddress[] ranges = { CellRangeAddress.valueOf(range) };
    formatting.addConditionalFormatting(ranges, rule);
  }

  /**
   * Turns zero-based column and row indexes into A1 notation; for example col 27, row 9 gives
   * "AB10".
   */
  public static String getCellPosition(int col, int row) {
    return CellReference.convertNumToColString(col) + (row + 1);
  }
}
