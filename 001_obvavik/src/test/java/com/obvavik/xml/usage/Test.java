/*
 * Manual check that reads the first sheet of an .xlsx workbook with Apache POI and prints the text
 * and fill colours of cells A1 and A2. It runs as a plain main method, not as a JUnit test, and
 * needs the workbook at the fixed Windows path.
 */
package com.obvavik.xml.usage;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class Test {

  public Test() {
    super();
  }

  public static void main(String[] args) {
    // Try-with-resources closes the workbook and then the stream, even when a cell read throws.
    try (FileInputStream fileInputStream= new FileInputStream("C:\\xml\\pg-usage-reportModified.xlsx");
        XSSFWorkbook workbook = new XSSFWorkbook(fileInputStream)) {
      XSSFSheet sheet = workbook.getSheetAt(0);
      // getRow and getCell return null for absent rows or cells, so A1, B1, A2 and B2 must all
      // hold text; a numeric cell makes getStringCellValue throw IllegalStateException.
      XSSFRow rowA=sheet.getRow(0);
      XSSFRow rowB=sheet.getRow(1);
      XSSFCell cellA1 = rowA.getCell(0);
      String a1Val= cellA1.getStringCellValue();
      XSSFCell cellB1 = rowA.getCell(1);
      String b1Val= cellB1.getStringCellValue();

      XSSFCell cellA2 = rowB.getCell(0);
      String a2Val = cellA2.getStringCellValue();

      XSSFCell cellB2 = rowB.getCell(1);
      String b2Val = cellB2.getStringCellValue();

      System.out.println("A1: " + a1Val);
      System.out.println(cellA1.getCellStyle());
      // Prints the indexed colour numbers first, then the ARGB hex strings of the XSSF colour
      // objects.
      System.out.println(cellA1.getCellStyle().getFillForegroundColor());
      System.out.println(cellA1.getCellStyle().getFillBackgroundColor());
      System.out.println(cellA1.getCellStyle().getFillForegroundXSSFColor().getARGBHex());

      System.out.println("A2: " + a2Val);
      System.out.println(cellA2.getCellStyle());
      System.out.println(cellA2.getCellStyle().getFillForegroundColor());
      System.out.println(cellA2.getCellStyle().getFillBackgroundColor());
      System.out.println(cellA2.getCellStyle().getFillBackgroundColorColor().getARGBHex());
      System.out.println(cellA2.getCellStyle().getFillBackgroundXSSFColor().getARGBHex());
      System.out.println(cellA2.getCellStyle().getFillForegroundXSSFColor().getARGBHex());

    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
}
