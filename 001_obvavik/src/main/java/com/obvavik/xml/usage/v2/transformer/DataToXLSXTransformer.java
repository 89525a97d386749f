/*
 * Writes a usage report model to an .xlsx workbook using Apache POI. The workbook holds a summary
 * sheet, one sheet for each occurrence table (elements, attributes, parent-children, xpaths,
 * labels, attribute values, images) and a per-document totals sheet. transform creates two shared
 * cell styles, then calls one processSheet method per sheet in a fixed order. When pivot output is
 * on, transform passes each returned sheet to processPivotSheet, which adds a summing pivot table
 * to one shared Pivot sheet. Three flags, false until setParameter or the setters change them,
 * steer every sheet: one row per document, autosized columns, and pivot tables.
 */
package com.obvavik.xml.usage.v2.transformer;

import com.obvavik.xml.XMLToolsException;
import com.obvavik.xml.ps.transformer.XLSXTransformerUtil;
import com.obvavik.xml.usage.model.CompositeOccurrenceItem;
import com.obvavik.xml.usage.model.DocumentOccurrence;
import com.obvavik.xml.usage.model.OccurrenceItem;
import com.obvavik.xml.usage.model.OccurrenceTable;
import com.obvavik.xml.usage.util.ClassificationComparator;
import com.obvavik.xml.usage.v2.model.ReportDataModel;
import com.obvavik.xml.v2.Parameters;
import com.obvavik.xml.v2.transformer.DataTransformer;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

import javax.xml.stream.XMLStreamException;

import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataConsolidateFunction;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.util.AreaReference;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFPivotTable;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbookType;

/**
 * Instance state is only the three layout flags and the log stream; the workbook, styles and
 * sheets all live in locals of transform.
 */
public class DataToXLSXTransformer implements DataTransformer<ReportDataModel> {

  // TAG CONSTANTS
  private static final String TAG_ELEMENTS = "Elements";
  /**
   * Sheet names; TAG_ELEMENTS and TAG_ATTRIBUTES are also reused as column captions on the
   * Documents sheet.
   */
  private static final String TAG_ATTRIBUTES = "Attributes";
  private static final String TAG_LABELS_VALUE = "Attributes Value";
  private static final String TAG_PARENTS_CHILDREN = "Parents-Children";
  private static final String TAG_IMAGES = "Images";
  private static final String TAG_XPATHS = "Xpaths";
  private static final String TAG_LABELS = "Labels";

  // LABEL CONSTANTS
  private static final String LABEL_FILES_PARSED = "Files Parsed";
  /**
   * Header captions written in bold onto the first row of the sheets.
   */
  private static final String LABEL_ELEMENT = "Element";
  private static final String LABEL_ELEMENTS_FOUND = "Elements Found";
  private static final String LABEL_NAME = "Name";
  private static final String LABEL_URI_ID = "URI Id";
  private static final String LABEL_URI_ID_OCURRENCE = "URI (Ocurrence)";
  private static final String LABEL_FOUND = "Found";
  private static final String LABEL_HAS_CONTENT = "Has Content";
  private static final String LABEL_NESTING = "Nesting";
  private static final String LABEL_SRC = "SRC";
  private static final String LABEL_TYPE = "Type";
  private static final String LABEL_TITLE = "Title";
  private static final String LABEL_VALUE = "Value";

  /**
   * Fill colours built from 24-bit RGB values: the header colour is shared by all caption cells
   * and the value colour by all data cells.
   */
  private static final XSSFColor HEADER_BACKGROUND_COLOR = new XSSFColor(new Color(0x5B9BD5));
  private static final XSSFColor VALUES_BACKGROUND_COLOR = new XSSFColor(new Color(0xDDEBF7));

  /**
   * Progress output stream; transform falls back to System.err when this is still null.
   */
  private PrintStream log;

  /**
   * When true, each item becomes one row per document, ending with that document's own count under
   * "URI (Ocurrence)". When false, each item is one row whose URI Id cell joins all documents as
   * "id(count)" text.
   */
  private boolean uriIdSeparate;

  /**
   * When true, every sheet autosizes its columns to their content after its rows are written.
   */
  private boolean cellExpanded;

  /**
   * When true, transform adds a Pivot sheet and one pivot table for most data sheets; setParameter
   * then also forces uriIdSeparate on.
   */
  private boolean pivotTable;

  @Override
  public void transform(ReportDataModel report, File outcome) throws XMLStreamException, IOException, XMLToolsException {
    // Lets transform run without setLog having been called.
    if (this.log == null) {
      this.log = System.err;
    }
    this.log.println("Started the Data to XMl transformation.");
    // Declared outside the try so the finally block can close whichever of the two was opened.
    FileOutputStream fos = null;
    XSSFWorkbook xlsx = null;

    try {
      xlsx = new XSSFWorkbook(XSSFWorkbookType.XLSX);
      // Styles are created once per workbook and shared by every cell, since each createCellStyle
      // call adds another style entry to the file.
      XSSFCellStyle headerStyle = createHeaderStyle(xlsx);
      XSSFCellStyle valueStyle = createValueStyle(xlsx);

      XSSFSheet sheetInfo = xlsx.createSheet("Usage Info");
      int countRow = 0;

      XSSFRow firstRow = sheetInfo.createRow(countRow++);
      createCell(firstRow, headerStyle, LABEL_TITLE, 0);
      // A null or empty title is written as an empty string cell, so row 0 always has two cells.
      createCell(firstRow, 
          valueStyle,
          (report.getTitle() == null || report.getTitle().isEmpty()) ? "" : report.getTitle(),
          1
      );
      
      // files parsed
      XSSFRow secondRow = sheetInfo.createRow(countRow++);
      createCell(secondRow, headerStyle, LABEL_FILES_PARSED, 0);
      createCell(secondRow, valueStyle, report.getNbOfFilesParsed(), 1);
      
      // elements
      XSSFRow thirdRow = sheetInfo.createRow(countRow++);
      createCell(thirdRow, headerStyle, LABEL_ELEMENTS_FOUND, 0);
      createCell(thirdRow, valueStyle, report.getNbOfElements(), 1);
      
      // Fit columns 0 and 1 to their content
      if (isCellExpanded()) {
        sheetInfo.autoSizeColumn(0);
        sheetInfo.autoSizeColumn(1);
      }
      
      //Pivots Sheet
      XSSFSheet pivotSheet = null;
      // Column on the Pivot sheet where the next pivot title and pivot table start.
      int pivotCellIndex = 0;
      XSSFSheet source = null;
      // The Pivot sheet is created before the data sheets so it becomes the second tab. Its row 0
      // is created here because processPivotSheet writes titles into getRow(0) without creating
      // that row.
      if (isPivotTable()) {
        pivotSheet = xlsx.createSheet("Pivot");
        pivotSheet.setTabColor(IndexedColors.YELLOW.getIndex());
        pivotSheet.createRow(0);
      }
      
      // elements data
      OccurrenceTable table = report.getElements();
      // With classification shown and the per-document layout forced by pivot mode, the columns
      // are Classification, Name, Found, URI Id, URI (Ocurrence). Row labels 0, 1 and 3 are
      // therefore Classification, Name and URI Id.
      source = processSheetGeneric(xlsx, table, TAG_ELEMENTS, Boolean.TRUE, headerStyle, valueStyle);
      processPivotSheet(
          xlsx, 
          pivotSheet, 
          headerStyle, 
          "Elements(Class/Element/URI)", 
          pivotCellIndex, 
          source, 
          0,1,3
      );
      // Each pivot starts three columns after the previous one; its title is merged over its first
      // two columns.
      pivotCellIndex +=3;

      // attributes data
      table = report.getAttributes();
      // Without classification the columns are Name, Found, URI Id, URI (Ocurrence). Labels 2,0
      // group by URI Id then Name, and the second pivot on the same sheet uses 0,2 to group by
      // Name then URI Id.
      source = processSheetGeneric(xlsx, table, TAG_ATTRIBUTES, Boolean.FALSE, headerStyle, valueStyle);
      processPivotSheet(xlsx, pivotSheet, headerStyle, "Attributes (URI/NAME)", pivotCellIndex, source, 2,0);
      pivotCellIndex +=3;
      processPivotSheet(xlsx, pivotSheet, headerStyle, "Elements/Attributes (NAME/URI)", pivotCellIndex, source, 0,2);
      pivotCellIndex +=3;
      
      // children
      table = report.getChildren();
      // Same column layout as the attributes sheet, so labels 2,0 again mean URI Id then Name.
      source = processSheetGeneric(xlsx, table, TAG_PARENTS_CHILDREN, Boolean.FALSE, headerStyle, valueStyle);
      processPivotSheet(xlsx, pivotSheet, headerStyle, "Parent/Children (URI/Parent-Child)", pivotCellIndex, source, 2,0);
      pivotCellIndex +=3;

      // xpaths data
      table = report.getXpaths();
      List<String> withContent = report.getXpathsWithContent();
      // Classification plus the Has Content column gives Classification, Name, Found, Has Content,
      // URI Id, URI (Ocurrence). Labels 4,0,1 are therefore URI Id, Classification, Name.
      source = processSheetGeneric(xlsx, table, TAG_XPATHS, Boolean.TRUE, headerStyle, valueStyle, withContent);
      processPivotSheet(xlsx, pivotSheet, headerStyle, "XPATH (URI/XPATH)", pivotCellIndex, source, 4,0,1);
      pivotCellIndex +=3;
      
      // labels data
      source = processSheetLabels(xlsx, report, headerStyle, valueStyle);
      processPivotSheet(
          xlsx, 
          pivotSheet, 
          headerStyle, 
          "Labels (NAME/URI)", 
          pivotCellIndex, 
          source, 
          0,1,4
      );
      pivotCellIndex +=3;
      
      // attributes values data
      processSheetAttributesValue(xlsx, report, headerStyle, valueStyle);

      // images data
      source = processSheetImage(xlsx, report, headerStyle, valueStyle);
      processPivotSheet(
          xlsx, 
          pivotSheet, 
          headerStyle, 
          "Images (Res/Type/PS Height/I Height/PS Width/I Width/Path/Name)", 
          pivotCellIndex, 
          source, 
          2,3,4,6,5,7,8,9
      );
      
      // Documents
      processSheetDocument(xlsx, report, headerStyle, valueStyle);
      
      // The output file is only opened after every sheet is built, so an exception while building
      // sheets never creates or truncates it.
      fos = new FileOutputStream(outcome);
      xlsx.write(fos);
    } finally {
      if (fos != null) {
        fos.close();
      }
      if (xlsx != null) {
        xlsx.close();
      }
    }
  }

  /**
   * Passes null for withContent, which leaves out the Has Content column entirely.
   */
  protected XSSFSheet processSheetGeneric(XSSFWorkbook xlsx, final OccurrenceTable table, String sheetName,
      boolean showClassification, XSSFCellStyle headerStyle, XSSFCellStyle valueStyle) throws XMLStreamException {
    return processSheetGeneric(xlsx, table, sheetName, showClassification, headerStyle, valueStyle, null);
  }

  /**
   * Writes the header row, then one or more rows per item in the chosen order. The header columns
   * are [Classification], Name, Found, [Has Content], URI Id, [URI (Ocurrence)], and both row
   * writers must emit cells in that same order.
   */
  protected XSSFSheet processSheetGeneric(XSSFWorkbook xlsx, final OccurrenceTable table, String sheetName,
      boolean showClassification, XSSFCellStyle headerStyle, XSSFCellStyle valueStyle, List<String> withContent)
          throws XMLStreamException {
    Map<String, OccurrenceItem> elements = null;
    XSSFSheet sheet = xlsx.createSheet(sheetName);
    sheet.setTabColor(IndexedColors.PALE_BLUE.getIndex());
    int rowCount = 0;
    XSSFRow rowTitles = sheet.createRow(rowCount++);
    int cellCount = 0;

    // Classification order comes from ClassificationComparator over the item map; otherwise items
    // are ordered by natural String order of their keys.
    if (showClassification) {
      elements = sortByClassification(table);
      createCell(rowTitles, headerStyle, "Classification", cellCount++);
    } else {
      elements = sortByKey(table);
    }
    createCell(rowTitles, headerStyle, LABEL_NAME, cellCount++);
    createCell(rowTitles, headerStyle, LABEL_FOUND, cellCount++);
    if (withContent != null) {
      createCell(rowTitles, headerStyle, LABEL_HAS_CONTENT, cellCount++);
    }
    createCell(rowTitles, headerStyle, LABEL_URI_ID, cellCount++);
    if (isUriIdSeparate()) {
      createCell(rowTitles, headerStyle, LABEL_URI_ID_OCURRENCE, cellCount++);
    }

    // first order - criteria
    for (Entry<String, OccurrenceItem> element : elements.entrySet()) {
      if (this.isUriIdSeparate()) {
        rowCount = processSheetGenericRowURIIdsSeparate(sheet, valueStyle, element.getValue(), showClassification, withContent, rowCount);
      } else {
        rowCount = processSheetGenericRowURIIdsTogether(sheet, valueStyle, element.getValue(), showClassification, withContent, rowCount);
      }
    }

    // Merge the column width with content
    if (isCellExpanded()) {
      for (int i = 0 ; i < cellCount ; i ++) {
        sheet.autoSizeColumn(i);
      }
    }
    return sheet;
  }

  /**
   * Writes exactly one row per item. Its last cell lists all documents through processDocuments,
   * for example "12(3),15(1)" for counts 3 and 1 in documents 12 and 15.
   */
  protected int processSheetGenericRowURIIdsTogether(XSSFSheet sheet, XSSFCellStyle valueStyle,
      OccurrenceItem item, boolean showClassification, List<String> withContent, int rowCount) throws XMLStreamException {
    int cellCount = 0;
    cellCount = 0;
    XSSFRow rowValues = sheet.createRow(rowCount++);
    if (showClassification) {
      XLSXTransformerUtil.createCell(rowValues, valueStyle, item.getClassification(), cellCount++);
    }
    XLSXTransformerUtil.createCell(rowValues, valueStyle, item.getId(), cellCount++);
    XLSXTransformerUtil.createCell(rowValues, valueStyle, item.getOccurrence(), cellCount++);
    if (withContent != null) {
      // Y when the item id appears in withContent, N otherwise; contains is a linear scan,
      // repeated for every row.
      createCell(rowValues, valueStyle, withContent.contains(item.getId()) ? "Y" : "N", cellCount++);
    }
    // UriIds
    XLSXTransformerUtil.createCell(rowValues, valueStyle, processDocuments(item.getDocuments().entrySet()), cellCount++);

    return rowCount;
  }


  /**
   * Writes one row per document entry of the item, so an item with no documents produces no rows.
   * For an item found 4 times, 3 times in document 12 and once in 15, two rows are written: both
   * show Found 4, and they end in 12,3 and 15,1.
   */
  protected int processSheetGenericRowURIIdsSeparate(XSSFSheet sheet, XSSFCellStyle valueStyle,
      OccurrenceItem item, boolean showClassification, List<String> withContent, int rowCount) throws XMLStreamException {
    int cellCount = 0;
    for (Entry<Long, DocumentOccurrence> document : item.getDocuments().entrySet()) {
      cellCount = 0;
      XSSFRow rowValues = sheet.createRow(rowCount++);
      if (showClassification) {
        createCell(rowValues, valueStyle, item.getClassification(), cellCount++);
      }
      createCell(rowValues, valueStyle, item.getId(), cellCount++);
      createCell(rowValues, valueStyle, item.getOccurrence(), cellCount++);
      if (withContent != null) {
        createCell(rowValues, valueStyle, withContent.contains(item.getId()) ? "Y" : "N", cellCount++);
      }
      // UriIds
      createCell(rowValues, valueStyle, document.getKey(), cellCount++);
      createCell(rowValues, valueStyle, document.getValue().getOccurrence(), cellCount++);
    }
    return rowCount;
  }

  // labels data
  /**
   * Adds the labels sheet to the usage report file.
   * 
   * @param xlsx
   *          The usage report file.
   * 
   * @return a {@link XSSFSheet}
   * @throws IOException
   * @throws XMLStreamException
   */
  protected XSSFSheet processSheetLabels(XSSFWorkbook xlsx, ReportDataModel report, XSSFCellStyle headerStyle, XSSFCellStyle valueStyle) throws XMLStreamException, IOException {

    // The labels sheet is created before any rows are added, so even four null tables leave a
    // sheet holding only the header.
    XSSFSheet sheet = xlsx.createSheet(TAG_LABELS);
    sheet.setTabColor(IndexedColors.PALE_BLUE.getIndex());
    int rowCount = 0;

    XSSFRow rowTitles = sheet.createRow(rowCount++);
    int cellCount = 0;

    // Columns are Type, Name, Nesting, Found, URI Id, [URI (Ocurrence)], matching the cells
    // written by processSheetLabelsItem.
    createCell(rowTitles, headerStyle, LABEL_TYPE, cellCount++);

    createCell(rowTitles, headerStyle, LABEL_NAME, cellCount++);
    createCell(rowTitles, headerStyle, LABEL_NESTING, cellCount++);
    createCell(rowTitles, headerStyle, LABEL_FOUND, cellCount++);
    createCell(rowTitles, headerStyle, LABEL_URI_ID, cellCount++);

    if (isUriIdSeparate()) {
      createCell(rowTitles, headerStyle, LABEL_URI_ID_OCURRENCE, cellCount++);
    }

    // document labels
    // second order - label
    rowCount = processSheetLabelsItem(sheet, report.getDocumentLabels(), "document", rowCount, valueStyle);

    // fragment labels
    // second order - label
    rowCount = processSheetLabelsItem(sheet, report.getFragmentLabels(), "fragment", rowCount, valueStyle);

    // inline labels
    // second order - label
    rowCount = processSheetLabelsItem(sheet, report.getInlineLabels(), "inline", rowCount, valueStyle);

    // block labels
    // second order - label
    rowCount = processSheetLabelsItem(sheet, report.getBlockLabels(), "block", rowCount, valueStyle);

    // Merge the column width with content
    if (isCellExpanded()) {
      for (int i = 0 ; i < cellCount ; i++) {
        sheet.autoSizeColumn(i);
      }
    }
    return sheet;
  }

  /**
   * A null table adds no rows and returns rowCount unchanged. Keys are read in natural String
   * order, and each key is split by getLabelDetails into the Name and Nesting cells.
   */
  private int processSheetLabelsItem(XSSFSheet sheet, OccurrenceTable table,
      String type, int rowCount, XSSFCellStyle valueStyle) throws IOException, XMLStreamException {
    if (table == null) {
      return rowCount;
    }
    int cellCount = 0;
    XSSFRow rowValues = null;
    for (String element : this.sortKeys(table)) {

      String[] label = getLabelDetails(element);

      if (this.isUriIdSeparate()) {
        // Per-document layout: one row per document of this label, repeating the label's total
        // count on each row.
        for (Map.Entry<Long, DocumentOccurrence> document : table
            .getDocumentsList(element)) {
          rowValues = sheet.createRow(rowCount++);
          cellCount = 0;
          XLSXTransformerUtil.createCell(rowValues, valueStyle, type, cellCount++);
          XLSXTransformerUtil.createCell(rowValues, valueStyle, label[0], cellCount++);
          XLSXTransformerUtil.createCell(rowValues, valueStyle, label[1], cellCount++);
          XLSXTransformerUtil.createCell(rowValues, valueStyle, table.getOccurrence(element), cellCount++);
          XLSXTransformerUtil.createCell(rowValues, valueStyle, document.getKey(), cellCount++);
          XLSXTransformerUtil.createCell(rowValues, valueStyle, document.getValue().getOccurrence(), cellCount++);
        }
      } else {
        // Combined layout: one row per label, with all its documents joined into a single text
        // cell.
        cellCount = 0;
        rowValues = sheet.createRow(rowCount++);
        XLSXTransformerUtil.createCell(rowValues, valueStyle, type, cellCount++);
        XLSXTransformerUtil.createCell(rowValues, valueStyle, label[0], cellCount++);
        XLSXTransformerUtil.createCell(rowValues, valueStyle, label[1], cellCount++);
        XLSXTransformerUtil.createCell(rowValues, valueStyle, table.getOccurrence(element), cellCount++);
        XLSXTransformerUtil.createCell(rowValues, valueStyle, this.processDocuments(table.getDocumentsList(element)), cellCount++);
      }
      label = null;
    }
    return rowCount;
  }


  // attributes-value data
  protected void processSheetAttributesValue(XSSFWorkbook xlsx, ReportDataModel report,
      XSSFCellStyle headerStyle, XSSFCellStyle valueStyle) throws XMLStreamException, IOException {

    XSSFSheet sheet = xlsx.createSheet(TAG_LABELS_VALUE);
    sheet.setTabColor(IndexedColors.PALE_BLUE.getIndex());
    int rowCount = 0;
    int cellCount = 0;

    XSSFRow rowTitles = sheet.createRow(rowCount++);
    createCell(rowTitles, headerStyle, LABEL_ELEMENT, cellCount++);
    createCell(rowTitles, headerStyle, LABEL_NAME, cellCount++);
    createCell(rowTitles, headerStyle, LABEL_VALUE, cellCount++);
    createCell(rowTitles, headerStyle, LABEL_FOUND, cellCount++);
    createCell(rowTitles, headerStyle, LABEL_URI_ID, cellCount++);
    if (isUriIdSeparate()) {
      createCell(rowTitles, headerStyle, LABEL_URI_ID_OCURRENCE, cellCount++);
    }

    // Runs before the nested loops, so rows come out in the order this call leaves the item maps
    // in.
    report.getAttributesValue().sortByKey(ReportDataModel.ATTRIBUTE_VALUE_ATTRIBUTE_VALUE_DEPTH);
    for (Map.Entry<String, CompositeOccurrenceItem> elementEntry : report
        .getAttributesValue().getItems().entrySet()) {
      for (Map.Entry<String, CompositeOccurrenceItem> attributeEntry : elementEntry
          .getValue().getInterconnectedItems().entrySet()) {
        for (Map.Entry<String, CompositeOccurrenceItem> valueEntry : attributeEntry
            .getValue().getInterconnectedItems().entrySet()) {
          // One call per element/attribute/value triple; the returned index is where the next
          // triple starts.
          rowCount = processAttributesValueItem(sheet, elementEntry.getKey(),
              attributeEntry.getKey(), valueEntry.getKey(), valueEntry
              .getValue().getOccurrence(), valueEntry.getValue()
              .getInterconnectedItems(), rowCount, valueStyle);
        }
      }
    }
    // Merge the column width with content
    if (isCellExpanded()) {
      for (int i = 0 ; i < cellCount ; i++) {
        sheet.autoSizeColumn(i);
      }
    }
  }

  /**
   * Per-document mode writes one row per document key with that document's count. Otherwise a
   * single row joins the documents as "id(count)" text; an empty document map writes no row in
   * per-document mode.
   */
  private int processAttributesValueItem(XSSFSheet sheet, String element,
      String attribute, String value, int valueOccurrence, Map<String,
      CompositeOccurrenceItem> documents, int rowIndex, XSSFCellStyle valueStyle) throws IOException, XMLStreamException {
    int cellCount = 0;
    if (this.isUriIdSeparate()) {
      for (Entry<String, CompositeOccurrenceItem> document : documents
          .entrySet()) {
        cellCount = 0;
        XSSFRow row = sheet.createRow(rowIndex++);
        createCell(row, valueStyle, element, cellCount++);
        createCell(row, valueStyle, attribute, cellCount++);
        createCell(row, valueStyle, value, cellCount++);
        createCell(row, valueStyle, valueOccurrence, cellCount++);
        createCell(row, valueStyle, document.getKey(), cellCount++);
        createCell(row, valueStyle, document.getValue().getOccurrence(),cellCount++);
      }
    } else {
      cellCount = 0;
      XSSFRow row = sheet.createRow(rowIndex++);
      createCell(row, valueStyle, element, cellCount++);
      createCell(row, valueStyle, attribute, cellCount++);
      createCell(row, valueStyle, value, cellCount++);
      createCell(row, valueStyle, valueOccurrence, cellCount++);
      createCell(row, valueStyle, this.processDocuments(documents), cellCount++);
    }
    return rowIndex;
  }

  // image data
  protected XSSFSheet processSheetImage(XSSFWorkbook xlsx, ReportDataModel report, XSSFCellStyle headerStyle, XSSFCellStyle valueStyle) throws XMLStreamException, IOException {

    XSSFSheet sheet = xlsx.createSheet(TAG_IMAGES);
    sheet.setTabColor(IndexedColors.RED.getIndex());
    int rowCount = 1;

    // first order - /img
    report.getImagesAttributes().sortByKey(ReportDataModel.IMAGE_SRC_DEPTH);
    ArrayList<String> namesAndValues = null;
    for (Entry<String, CompositeOccurrenceItem> srcEntry : report.getImagesAttributes().getItems().entrySet()) {
      namesAndValues = new ArrayList<String>();
      namesAndValues.add(LABEL_SRC);
      namesAndValues.add(srcEntry.getKey());
      // second order - name, value
      processImageItem(sheet, namesAndValues, srcEntry.getValue()
          .getInterconnectedItems(), rowCount++, headerStyle, valueStyle);
      rowCount = Math.max(rowCount, sheet.getLastRowNum() + 1);
    }

    // Merge the column width with content
    if (isCellExpanded()) {
      // The header row's width bounds the autosize loop; getRow(0) is null when no image leaf was
      // written, and the loop then runs zero times.
      for (int i = 0 ; i < (sheet.getRow(0) == null ? 0 : sheet.getRow(0).getLastCellNum()) ; i++) {
        sheet.autoSizeColumn(i);
      }
    }
    return sheet;
  }

  /**
   * Walks the nested image map depth first. Each level appends its key to a copy of the path, so
   * sibling branches never see each other's keys. An entry with a null or empty child map is a
   * leaf and is written as one row.
   */
  @SuppressWarnings("unchecked")
  protected void processImageItem(XSSFSheet sheet, ArrayList<String> parentValues,
      Map<String, CompositeOccurrenceItem> currentValue, int rowIndex, XSSFCellStyle headerStyle, XSSFCellStyle valueStyle) throws XMLStreamException, IOException {

    ArrayList<String> namesAndValues = null;
    Map<String, CompositeOccurrenceItem> descendantValues;

    for (final Entry<String, CompositeOccurrenceItem> currentEntry : currentValue.entrySet()) {
      // ArrayList.clone makes a new list sharing the same String elements, so adding a key here
      // leaves parentValues untouched.
      namesAndValues = (ArrayList<String>) parentValues.clone();
      namesAndValues.add(currentEntry.getKey());
      descendantValues = currentEntry.getValue().getInterconnectedItems();
      if (descendantValues != null && descendantValues.size() > 0) {
        processImageItem(sheet, namesAndValues, descendantValues, rowIndex, headerStyle, valueStyle);
      }else {
        processImageAttributes(sheet, namesAndValues, rowIndex, headerStyle, valueStyle);
      }
      // Moves past any rows the recursion wrote, so the next sibling leaf lands on a fresh row.
      rowIndex = Math.max(rowIndex, sheet.getLastRowNum() + 1);
    }
  }

  /**
   * Expects the path to alternate name, value, name, value; a path of odd size writes nothing.
   * Header captions are only written when rowIndex is 1, so they come from the first leaf alone.
   */
  private void processImageAttributes(XSSFSheet sheet, ArrayList<String> namesAndValues, int rowIndex, XSSFCellStyle headerStyle, XSSFCellStyle valueStyle) throws IOException, XMLStreamException {
    if (namesAndValues.size() % 2 == 0) {           
      int cellCount = 0;
      XSSFRow rowTitles = null;
      XSSFRow row = null;

      if (rowIndex == 1) {              
        rowTitles = sheet.createRow(rowIndex - 1);
        row = sheet.createRow(rowIndex);                
      }else {
        row = sheet.createRow(rowIndex);                
      }

      for (int i = 0; i < namesAndValues.size() ; i += 2) {
        if (rowTitles != null) {
          // Header: each name becomes a caption. An "alt" name adds Class and Type captions after
          // it, and "img-path" is captioned as two columns, Path and Name, instead of its own
          // name.
          if (!namesAndValues.get(i).equalsIgnoreCase("img-path")) {
            createCell(rowTitles, headerStyle, namesAndValues.get(i),cellCount);        
            if (namesAndValues.get(i).equalsIgnoreCase("alt")) {
              createCell(rowTitles, headerStyle, "Class", cellCount + 1);
              createCell(rowTitles, headerStyle, "Type", cellCount + 2);
            }
          }else {
            createCell(rowTitles, headerStyle, "Path", cellCount);        
            createCell(rowTitles, headerStyle, "Name", cellCount + 1);
          }                  
        }
        // Content
        if (!namesAndValues.get(i).equalsIgnoreCase("img-path")) {
          createCell(row, valueStyle, namesAndValues.get(i + 1), cellCount++);              
          if (namesAndValues.get(i).equalsIgnoreCase("alt")) { 
            // Builds an A1 reference to the alt cell just written: with the alt value in column
            // index 2 and rowIndex 1, cellCount - 1 is 2, giving "C" plus 2, so "C2".
            String reference = (new StringBuilder()).append(CellReference.convertNumToColString(cellCount - 1)).append((rowIndex + 1)).toString();
            // Class column: the formula yields HR when the alt text contains "HR" (SEARCH is
            // case-insensitive), else LR when it contains "LR", else OTHER.
            createCellFormula(row, valueStyle, String.format("IF(ISNUMBER(SEARCH(\"HR\",%1$2s)),\"HR\",IF(ISNUMBER(SEARCH(\"LR\",%1$2s)),\"LR\",\"OTHER\"))",reference), cellCount++);
            // Type column: the formula yields the last three characters of the alt text.
            createCellFormula(row, valueStyle, String.format("RIGHT(%1$2s,3)", reference), cellCount++);
          }
        }else {              
          // Splits at the last slash: "a/b/c.png" gives path "a/b" and name "c.png". Without a
          // slash the path cell is empty and the whole value becomes the name.
          int slashPosition = namesAndValues.get(i + 1).lastIndexOf("/");
          if (slashPosition > -1) {
            createCell(row, valueStyle, namesAndValues.get(i + 1).substring(0, slashPosition),cellCount++);
            createCell(row, valueStyle, namesAndValues.get(i + 1).substring(slashPosition + 1, namesAndValues.get(i + 1).length()),cellCount++);
          }else {
            createCell(row, valueStyle, "", cellCount++);
            createCell(row, valueStyle, namesAndValues.get(i + 1),cellCount++);
          }
        }                   
      }
    }   
  }

  /**
   * Writes one row per document id with its counts per category and a row total. Columns B to F
   * hold the five category counts that the Total formula sums.
   */
  protected void processSheetDocument(XSSFWorkbook xlsx, ReportDataModel report, XSSFCellStyle headerStyle, XSSFCellStyle valueStyle) throws XMLStreamException, IOException {
    XSSFSheet sheet = xlsx.createSheet("Documents");
    sheet.setTabColor(IndexedColors.RED.getIndex());
    int rowCount = 0;
    int cellCount = 0;

    XSSFRow rowTitles = sheet.createRow(rowCount++);
    createCell(rowTitles, headerStyle, "URI Ids", cellCount++);
    createCell(rowTitles, headerStyle, TAG_ELEMENTS, cellCount++);
    createCell(rowTitles, headerStyle, TAG_ATTRIBUTES, cellCount++);
    createCell(rowTitles, headerStyle, "XPaths (With Content)", cellCount++);
    createCell(rowTitles, headerStyle, "Labels (Ocurrence)", cellCount++);
    createCell(rowTitles, headerStyle, "Attribute Values", cellCount++);
    createCell(rowTitles, headerStyle, "Total", cellCount++);

    // Categories are looked up by the fixed keys below; a category absent for a document yields a
    // null item and is written as 0.
    for (Map.Entry<String, CompositeOccurrenceItem> elementEntry : report.getOccurrenceByUriids().getItems().entrySet()) {
      cellCount = 0;
      XSSFRow rowValues = sheet.createRow(rowCount++);
      createCell(rowValues, valueStyle, elementEntry.getKey(), cellCount++);
      processURIIdsCellValue(elementEntry.getValue().getInterconnectedItems().get("elements"), rowValues, valueStyle, cellCount++);
      processURIIdsCellValue(elementEntry.getValue().getInterconnectedItems().get("attributes"), rowValues, valueStyle, cellCount++);
      processURIIdsCellValue(elementEntry.getValue().getInterconnectedItems().get("xpaths"), rowValues, valueStyle, cellCount++);
      processURIIdsCellValue(elementEntry.getValue().getInterconnectedItems().get("labels-ocurrence"), rowValues, valueStyle, cellCount++);
      processURIIdsCellValue(elementEntry.getValue().getInterconnectedItems().get("attribute-values"), rowValues, valueStyle, cellCount++);
      // rowCount was already incremented for this row, so it equals the 1-based Excel row number.
      // The first data row gives rowCount 2 and the formula "sum(B2:F2)".
      createCellFormula(rowValues, valueStyle, "sum(BRow:FRow)".replace("Row", String.valueOf(rowCount)), cellCount++);
    }

    // Merge the column width with content
    if (isCellExpanded()) {
      for (int i = 0 ; i < cellCount ; i ++) {
        sheet.autoSizeColumn(i);
      }
    }
  }


  /**
   * Writes the item's occurrence count, or 0 when the item is null.
   */
  protected void processURIIdsCellValue(CompositeOccurrenceItem item, XSSFRow row, XSSFCellStyle style, int cellCount) throws XMLStreamException, IOException {
    createCell(row, style, item != null ? item.getOccurrence() : 0, cellCount);
  }

  /**
   * Returns the documents as a comma-separated list of "id(occurrence)" entries.
   * 
   * @param documents
   *          the document ids with their occurrences.
   * 
   * @return a {@link String} value.
   * 
   * @throws XMLStreamException
   */
  protected String processDocuments(Collection<Map.Entry<Long, DocumentOccurrence>> documents) throws XMLStreamException {
    StringBuilder documentsString = new StringBuilder();
    if (documents != null) {
      int count = 0;
      for (Map.Entry<Long, DocumentOccurrence> document : documents) {
        if (count++ > 0) {
          documentsString.append(",");
        }
        documentsString.append(processDocumentItem(document.getKey().toString(), document.getValue().getOccurrence()));
      }
    }
    return documentsString.toString();
  }

  /**
   * Same joining as the Long-keyed variant, for string-keyed document maps such as those in the
   * attribute-value data.
   */
  protected String processDocuments(Map<String, CompositeOccurrenceItem> documents) {
    StringBuilder documentsString = new StringBuilder();
    if (documents != null) {
      int count = 0;
      for (Map.Entry<String, CompositeOccurrenceItem> document : documents.entrySet()) {
        if (count++ > 0) {
          documentsString.append(",");
        }
        documentsString.append(processDocumentItem(document.getKey(), document.getValue().getOccurrence()));
      }
    }
    return documentsString.toString();
  }

  /**
   * Formats one entry as id followed by the count in parentheses, for example "12(3)".
   */
  protected String processDocumentItem(final String id, int occurrence) {
    StringBuilder document = new StringBuilder();
    document.append(id);
    document.append("(");
    document.append(occurrence);
    document.append(")");
    return document.toString();
  }

  /**
   * Sorts a copy of the keys, so the table's own key collection is never reordered. The order is
   * natural String order, so uppercase letters sort before lowercase ones.
   */
  private List<String> sortKeys(final OccurrenceTable table) {
    List<String> keys = new ArrayList<String>(table.getKeys());
    Collections.sort(keys);
    return keys;
  }

  /**
   * Keys the comparator ranks as equal collapse into one entry, because a TreeMap keeps a single
   * entry per comparator-equal key.
   */
  private Map<String, OccurrenceItem> sortByClassification(final OccurrenceTable table) {
    TreeMap<String, OccurrenceItem> map = new TreeMap<String, OccurrenceItem>(new ClassificationComparator(table.getItems()));
    map.putAll(table.getItems());
    return map;
  }

  private Map<String, OccurrenceItem> sortByKey(final OccurrenceTable table) {
    return new TreeMap<String, OccurrenceItem>(table.getItems());
  }

  /**
   * The text before the first comma is the label; the rest becomes the nesting path.
   * "p,section,chapter" gives label "p" and nesting "section > chapter", while "p" alone gives an
   * empty nesting.
   */
  private String[] getLabelDetails(final String element) {
    String label = null;
    String nesting = null;
    int comma = element.indexOf(',');
    if (comma == -1) {
      label = element;
      nesting = "";
    } else {
      label = element.substring(0, comma);
      nesting = element.substring(comma + 1).replaceAll(",", " > ");
    }
    return new String[]{label, nesting};
  }
  
  /**
   * Does nothing unless pivot output is on, which is why transform can pass a null pivotSheet
   * otherwise. Requires source row 0 to be the header, because its width defines the source area
   * and the summed column.
   */
  private void processPivotSheet(XSSFWorkbook xlsx, XSSFSheet pivotSheet, XSSFCellStyle headerStyle, String title, int startCellIndex, XSSFSheet source,int ... sourceRowLabelsIndex) {
    
    if (isPivotTable()) {
      // sourceRows is the last row index and sourceIndex is one past the last header cell index.
      // For a five-column sheet with 10 data rows that gives 10 and 5, so the area is A1:E11.
      int sourceRows = source.getLastRowNum();
      int sourceIndex = source.getRow(0).getLastCellNum();
      createCell(pivotSheet.getRow(0), headerStyle, title, startCellIndex);
      pivotSheet.addMergedRegion(new CellRangeAddress(0,0,startCellIndex,startCellIndex + 1));
      
      AreaReference src = new AreaReference(new CellReference("A1"),new CellReference(sourceRows,sourceIndex - 1));
      CellReference pos = new CellReference(1, startCellIndex);    
      XSSFPivotTable pivotTable = pivotSheet.createPivotTable(src, pos,source);
      for (int labelIndex : sourceRowLabelsIndex) {
        pivotTable.addRowLabel(labelIndex);
      }
      // Sums the last source column, which holds numeric per-document counts only when
      // uriIdSeparate is on; setParameter forces that layout in pivot mode.
      pivotTable.addColumnLabel(DataConsolidateFunction.SUM, sourceIndex - 1);
    }
    
  }
  
  /**
   * Creates or replaces the cell at cellIndex and applies the shared style.
   */
  private void createCell(XSSFRow row, CellStyle style, String content, int cellIndex) {
    XSSFCell cell = row.createCell(cellIndex);
    cell.setCellValue(content);
    cell.setCellStyle(style);
    cell = null;
  }
  
  private void createCell(XSSFRow row, CellStyle style, Long content, int cellIndex) {
    XSSFCell cell = row.createCell(cellIndex);
    cell.setCellValue(content);
    cell.setCellStyle(style);
    cell = null;
  }
  
  /**
   * The Integer and Long overloads unbox their argument into a numeric cell value, so a null
   * argument throws NullPointerException.
   */
  private void createCell(XSSFRow row, CellStyle style, Integer content, int cellIndex) {
    XSSFCell cell = row.createCell(cellIndex);
    cell.setCellValue(content);
    cell.setCellStyle(style);
    cell = null;
  }
  
  /**
   * POI takes the formula text without a leading "="; the cached value is not computed here, so
   * Excel evaluates it when the file is opened.
   */
  private void createCellFormula(XSSFRow row, CellStyle style, String formula, int cellIndex) {
    XSSFCell cell = row.createCell(cellIndex);
    cell.setCellFormula(formula);
    cell.setCellStyle(style);
    cell = null;
  }
  
  /**
   * Header cells use bold white text, centred, on the solid header fill, on top of the shared
   * white border.
   */
  private XSSFCellStyle createHeaderStyle(XSSFWorkbook xlsx) {
    
    Font headerFont = xlsx.createFont();
    headerFont.setBoldweight(HSSFFont.BOLDWEIGHT_BOLD);
    headerFont.setColor(HSSFColor.WHITE.index);
    
    XSSFCellStyle headerStyle = createBorderedStyle(xlsx);
    headerStyle.setAlignment(XSSFCellStyle.ALIGN_CENTER);
    headerStyle.setFillForegroundColor(HEADER_BACKGROUND_COLOR);
    headerStyle.setFillPattern(XSSFCellStyle.SOLID_FOREGROUND);
    headerStyle.setFont(headerFont);
    return headerStyle;
    
  }
  
  /**
   * Value cells are left-aligned and unwrapped, on the solid light fill, so long text spills over
   * unless columns are autosized.
   */
  private XSSFCellStyle createValueStyle(XSSFWorkbook xlsx) {
    XSSFCellStyle valueStyle = createBorderedStyle(xlsx);
    valueStyle.setAlignment(XSSFCellStyle.ALIGN_LEFT);
    valueStyle.setWrapText(false);
    valueStyle.setFillForegroundColor(VALUES_BACKGROUND_COLOR);
    valueStyle.setFillPattern(XSSFCellStyle.SOLID_FOREGROUND);
    return valueStyle;
  }
  
  /**
   * Thin white borders on all four sides separate adjacent filled cells; both cell styles start
   * from this base.
   */
  private static XSSFCellStyle createBorderedStyle(XSSFWorkbook xlsx){
    XSSFCellStyle style = xlsx.createCellStyle();
    style.setBorderRight(XSSFCellStyle.BORDER_THIN);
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
   * The pivot mode forces the per-document layout because every pivot table sums the last source
   * column, which is only numeric in that layout.
   */
  @Override
  public void setParameter(Parameters parameters) {
    // Boolean.valueOf yields false for a missing parameter or for any text other than "true" in
    // any case.
    setCellExpanded(Boolean.valueOf(parameters.getExtraParameters().get("cell-expanded")));
    setUriIdSeparate(Boolean.valueOf(parameters.getExtraParameters().get("high-level-separated")));    
    setPivotTable(Boolean.valueOf(parameters.getExtraParameters().get("pivot-table")));
    if (isPivotTable() && !isUriIdSeparate()) {
      setUriIdSeparate(Boolean.TRUE);
    }
  }

  protected boolean isUriIdSeparate() {
    return this.uriIdSeparate;
  }

  protected void setUriIdSeparate(boolean uriIdSeparate) {
    this.uriIdSeparate = uriIdSeparate;
  }

  protected void setCellExpanded(boolean cellExpanded) {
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

  /**
   * Passing null is accepted; transform then writes its progress to System.err.
   */
  @Override
  public void setLog(PrintStream log) {
    this.log = log;
  }
  
}
