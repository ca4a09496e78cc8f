/*
 * Tests TabSpreadsheetViewer on small workbooks that Apache POI writes into a JUnit temporary
 * folder. The public static open writes an .xlsx with the sheets "Notes" and "Orders", loads it
 * with setInputURL and a sheet name or pattern, and returns the viewer. The tests then read cells
 * through getCellValue, the Grid items and CellSelectionAdapter. Each test builds its own viewer
 * in a shell that @After disposes.
 */
package com.tordarel.gui.editors.spreadsheet.viewer;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.tordarel.gui.CellSelectionAdapter;

public class TabSpreadsheetViewerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Shell shell = new Shell();

	@After
	public void dispose() {
		shell.dispose();
	}

	/** A workbook with sheets "Notes" and "Orders", opened in the viewer on the sheet given. */
	public static TabSpreadsheetViewer open(Shell shell, File dir, String sheet) throws Exception {
		// The file is always named orders.xlsx, so a second call on the same folder overwrites it.
		File file = new File(dir, "orders.xlsx");
		// try-with-resources closes the workbook and the stream, so the file is complete on disk
		// before setInputURL reads it.
		try (XSSFWorkbook workbook = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
			workbook.createSheet("Notes").createRow(0).createCell(0).setCellValue("n/a");
			XSSFSheet orders = workbook.createSheet("Orders");
			// Row 0 holds the headers and rows 1 and 2 hold data. Every cell is written as a
			// string, so "10.5" and "7" are text cells.
			String[][] rows = { { "id", "customer", "amount" }, { "1", "Ann", "10.5" }, { "2", "Bob", "7" } };
			for (int r = 0; r < rows.length; r++) {
				XSSFRow row = orders.createRow(r);
				for (int c = 0; c < rows[r].length; c++) row.createCell(c).setCellValue(rows[r][c]);
			}
			workbook.write(out);
		}
		TabSpreadsheetViewer viewer = new TabSpreadsheetViewer(shell, SWT.NONE, false);
		// toURI().toURL() percent-encodes characters such as the space in "my data", the case that
		// workbookInAFolderWithASpaceOpens covers.
		viewer.setInputURL(file.toURI().toURL(), null, sheet, false, false);
		return viewer;
	}

	@Test
	public void gridIsFilledWithTheRowsOfTheChosenSheet() throws Exception {
		// "Ord*" is a pattern, not the exact sheet name. The assertions show that it opens
		// "Orders" rather than "Notes".
		SpreadsheetViewer viewer = open(shell, folder.getRoot(), "Ord*").getSpreadsheetViewer();
		// A Point is (column, row): column 1 of row 2 is rows[2][1], "Bob".
		assertEquals("Bob", viewer.getCellValue(new Point(1, 2)));
		Grid grid = viewer.getGrid();
		// The sheet's header row is grid item 0 and is shown as data, while the grid's columns get
		// letter titles such as "C" for index 2.
		assertEquals("customer", grid.getItem(0).getText(1));
		assertEquals("7", grid.getItem(2).getText(2));
		assertEquals("C", grid.getColumn(2).getText());
	}

	@Test
	public void cellSelectionAdapterCountsTheSelectedCells() throws Exception {
		TabSpreadsheetViewer viewer = open(shell, folder.getRoot(), "Orders");
		viewer.getSpreadsheetViewer().getGrid().selectCell(new Point(1, 2));
		// Exactly one selected cell gives a count of 1.
		assertEquals(1, new CellSelectionAdapter(viewer).getSelectionCount());
	}

	@Test
	public void selectionStringOfNoSelectedCellsIsEmpty() throws Exception {
		TabSpreadsheetViewer viewer = open(shell, folder.getRoot(), "Orders");
		assertEquals("", new CellSelectionAdapter(viewer).toSelectionString());
	}

	@Test
	public void workbookInAFolderWithASpaceOpens() throws Exception {
		SpreadsheetViewer viewer = open(shell, folder.newFolder("my data"), "Orders").getSpreadsheetViewer();
		assertEquals("Ann", viewer.getCellValue(new Point(1, 1)));
	}

	@Test
	public void xlsLastRowAfterAnEmptyRowIsShown() throws Exception {
		File file = new File(folder.getRoot(), "orders.xls");
		try (HSSFWorkbook workbook = new HSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
			HSSFSheet orders = workbook.createSheet("Orders");
			// Row 1 is never created, so "total" in row 2 comes after an empty row in the .xls.
			orders.createRow(0).createCell(0).setCellValue("id");
			orders.createRow(2).createCell(0).setCellValue("total");
			workbook.write(out);
		}
		TabSpreadsheetViewer viewer = new TabSpreadsheetViewer(shell, SWT.NONE, false);
		viewer.setInputURL(file.toURI().toURL(), null, "Orders", false, false);
		// Column 0 of row 2 must show "total", so the gap must not cut off the rows after it.
		assertEquals("total", viewer.getSpreadsheetViewer().getCellValue(new Point(0, 2)));
	}
}
