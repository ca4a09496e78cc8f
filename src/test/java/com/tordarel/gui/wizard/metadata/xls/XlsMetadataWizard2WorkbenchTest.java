package com.tordarel.gui.wizard.metadata.xls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tordarel.gui.WorkbenchFixture;
import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.wizard.metadata.MetadataEditorWizardPage;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.eclipse.jface.wizard.WizardDialog;
import org.junit.Test;

/** The second spreadsheet wizard (sheet properties, then the metadata editor) on an XLSX file. */
public class XlsMetadataWizard2WorkbenchTest {

	@Test
	public void xlsxMetadataComesOutDelimitedAndTheWizardCanFinish() throws Exception {
		File file = File.createTempFile("orders", ".xlsx");
		try (XSSFWorkbook workbook = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
			XSSFRow header = workbook.createSheet("Orders").createRow(0), row = workbook.getSheet("Orders").createRow(1);
			header.createCell(0).setCellValue("customer");
			header.createCell(1).setCellValue("amount");
			row.createCell(0).setCellValue("Ann");
			row.createCell(1).setCellValue(10.5);
			workbook.write(out);
		}
		XlsMetadataWizard2 wizard = new XlsMetadataWizard2(false, null);
		WizardDialog dialog = new WizardDialog(WorkbenchFixture.shell(), wizard);
		dialog.setBlockOnOpen(false);
		dialog.open();
		try {
			wizard.setDataSource(file.getAbsolutePath());
			dialog.showPage(wizard.sourcePage.getNextPage());
			FieldMetadata record = ((MetadataEditorWizardPage) dialog.getCurrentPage()).getMetadataModel().getFields().get(0);
			assertEquals("| \\n", record.getPropertyValue("fieldDelimiter") + " " + record.getPropertyValue("recordDelimiter"));
			assertEquals("customer string, amount number", record.getChildFields().get(0).getName() + " " + record.getChildFields().get(0).getType()
					+ ", " + record.getChildFields().get(1).getName() + " " + record.getChildFields().get(1).getType());
			assertTrue(wizard.canFinish());
		} finally {
			dialog.close();
			file.delete();
		}
	}
}
