package com.tordarel.gui.wizard.metadata.xls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tordarel.gui.WorkbenchFixture;
import com.tordarel.gui.editors.spreadsheet.viewer.SpreadsheetRowHeaderTest;
import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.wizard.metadata.MetadataEditorWizardPage;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.junit.Test;

/** The second spreadsheet wizard (sheet properties, then the metadata editor) on an XLSX file. */
public class XlsMetadataWizard2WorkbenchTest {

	/** An XLSX file with a sheet "Orders": header row customer, amount and one data row. */
	private static File orders() throws Exception {
		File file = File.createTempFile("orders", ".xlsx");
		try (XSSFWorkbook workbook = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
			// getSheet returns the sheet created just before in the same statement, so both rows
			// are on Orders.
			XSSFRow header = workbook.createSheet("Orders").createRow(0), row = workbook.getSheet("Orders").createRow(1);
			header.createCell(0).setCellValue("customer");
			header.createCell(1).setCellValue("amount");
			row.createCell(0).setCellValue("Ann");
			row.createCell(1).setCellValue(10.5);
			// The write happens inside the try, and the stream closes before the file is returned,
			// so the wizard reads a complete file.
			workbook.write(out);
		}
		return file;
	}

	@Test
	public void xlsxMetadataComesOutDelimitedAndTheWizardCanFinish() throws Exception {
		File file = orders();
		XlsMetadataWizard2 wizard = new XlsMetadataWizard2(false, null);
		WizardDialog dialog = open(wizard);
		try {
			wizard.setDataSource(file.getAbsolutePath());
			// Showing the next page directly builds the metadata from the source page without
			// pressing Next.
			dialog.showPage(wizard.sourcePage.getNextPage());
			FieldMetadata record = ((MetadataEditorWizardPage) dialog.getCurrentPage()).getMetadataModel().getFields().get(0);
			// The Java literal "\\n" is a backslash followed by n, so the record delimiter is
			// expected as that two-character text, not as a line break.
			assertEquals("| \\n", record.getPropertyValue("fieldDelimiter") + " " + record.getPropertyValue("recordDelimiter"));
			// The types follow the data row: "Ann" gives string and 10.5 gives number.
			assertEquals("customer string, amount number", record.getChildFields().get(0).getName() + " " + record.getChildFields().get(0).getType()
					+ ", " + record.getChildFields().get(1).getName() + " " + record.getChildFields().get(1).getType());
			assertTrue(wizard.canFinish());
		} finally {
			dialog.close();
			file.delete();
		}
	}

	/** An XLS file: a sheet chosen after the first, then the charset changed; the fields come from the chosen sheet. */
	@Test
	public void charsetChangeKeepsTheChosenSheet() throws Exception {
		File file = File.createTempFile("sheets", ".xls");
		try (HSSFWorkbook workbook = new HSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
			workbook.createSheet("First").createRow(0).createCell(0).setCellValue("first");
			workbook.createSheet("Orders").createRow(0).createCell(0).setCellValue("customer");
			workbook.write(out);
		}
		XlsMetadataWizard2 wizard = new XlsMetadataWizard2(false, null);
		WizardDialog dialog = open(wizard);
		try {
			wizard.setDataSource(file.getAbsolutePath());
			List<Combo> combos = WorkbenchFixture.find((Composite) wizard.sourcePage.getControl(), Combo.class);
			// Combo 0 is the sheet and combo 1 is the charset, in the order the page creates them;
			// a layout change that swaps them breaks this test.
			combos.get(0).setText("Orders"); // the sheet
			combos.get(1).setText("UTF-8"); // the charset
			dialog.showPage(wizard.sourcePage.getNextPage());
			// "customer" is only on Orders; if the charset change reloaded the first sheet, the
			// name would be "first".
			assertEquals("customer", ((MetadataEditorWizardPage) dialog.getCurrentPage()).getMetadataModel().getFields().get(0).getChildFields().get(0).getName().toString());
		} finally {
			dialog.close();
			file.delete();
		}
	}

	/** The XLS wizard: a click on the row header of the sheet's first row marks that row's cells as the fields. */
	@Test
	public void firstRowHeaderMarksItsCells() throws Exception {
		assertEquals("customer, amount", markedFields(grid -> {
			SpreadsheetRowHeaderTest.clickRowHeader(grid, 0);
			// clickRowHeader is followed by a Selection event with an empty Event, as the table
			// sends for a click on a row.
			grid.notifyListeners(SWT.Selection, new Event()); // as the table gives a click on a row
		}));
	}

	/** The grid's corner selects the whole sheet with the viewer's empty rows; Mark gives a field for each of the sheet's cells and none for the empty rows. */
	@Test
	public void wholeSheetMarkGivesTheFields() throws Exception {
		// The number cell 10.5 comes out as the field name _10_5.
		assertEquals("customer, amount, Ann, _10_5", markedFields(grid ->
				grid.getColumns()[grid.getColumnOrder()[0]].notifyListeners(SWT.Selection, new Event()))); // the corner
	}

	private static WizardDialog open(IWizard wizard) {
		WizardDialog dialog = new WizardDialog(WorkbenchFixture.shell(), wizard);
		dialog.setBlockOnOpen(false);
		dialog.open();
		return dialog;
	}

	/** The first wizard on the Orders sheet: selects in its grid, presses Mark and gives the next page's field names. */
	private static String markedFields(Consumer<Grid> select) throws Exception {
		File file = orders();
		XlsMetadataWizard wizard = new XlsMetadataWizard(false, null);
		WizardDialog dialog = open(wizard);
		try {
			wizard.setDataSource(file.getAbsolutePath());
			// The wait lets the grid fill with the file's data before anything is selected in it.
			WorkbenchFixture.spin(500);
			// The shell can hold more than one Grid; only the visible one shows the loaded sheet.
			select.accept(WorkbenchFixture.all(dialog.getShell(), Grid.class).stream().filter(Grid::isVisible).findFirst().get());
			WorkbenchFixture.press(WorkbenchFixture.button(dialog.getShell(), "Mark selection as field(s)"));
			dialog.showPage(wizard.sheetPropertiesPage.getNextPage());
			List<FieldMetadata> fields = ((MetadataEditorWizardPage) dialog.getCurrentPage()).getMetadataModel().getFields().get(0).getChildFields();
			return fields.stream().map(f -> f.getName().toString()).collect(Collectors.joining(", "));
		} finally {
			dialog.close();
			file.delete();
		}
	}
}
