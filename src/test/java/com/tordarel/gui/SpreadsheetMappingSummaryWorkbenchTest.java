/*
 * Builds a spreadsheet mapping over a sheet named Orders with the string fields id, customer and
 * amount. The resolver turns the sheet's cell and row mappings into mappings. The summary is then
 * rendered into a plain Text, which reflection puts into the summary's private fallbackText field.
 * The tests search that text. With a cell mapped explicitly to id plus a row mapped by order, each
 * field must be listed once. With only a header row mapped by order, all three fields must be
 * listed.
 */
package com.tordarel.gui;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.aldetec.metadata.DataFieldMetadata;
import org.aldetec.metadata.DataFieldType;
import org.aldetec.metadata.DataRecordMetadata;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.tordarel.gui.editors.spreadsheet.mapping.model.SpreadsheetMapping;
import com.tordarel.gui.editors.spreadsheet.properties.MappingMode;
import com.tordarel.gui.editors.spreadsheet.validation.ValidationMessages;
import com.tordarel.gui.editors.spreadsheet.viewer.TabSpreadsheetViewer;
import com.tordarel.gui.editors.spreadsheet.viewer.TabSpreadsheetViewerTest;

/** The Summary page of the spreadsheet mapping dialog, shown as text (no browser engine here). */
public class SpreadsheetMappingSummaryWorkbenchTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * A new shell for each test hosts the viewer and the text, and is disposed after it.
	 */
	private final Shell shell = new Shell();

	@After
	public void dispose() {
		shell.dispose();
	}

	@Test
	public void cellBlockAndRowMappingListEachFieldOnce() throws Exception {
		MappingSheet sheet = new MappingSheet();
		MappingProperties id = new MappingProperties();
		id.setMappingMode(MappingMode.EXPLICIT);
		id.setCloverField("id");
		// Cell (0, 0) is mapped explicitly to id.
		sheet.setCellProperties(new Point(0, 0), id);
		MappingProperties rest = new MappingProperties();
		rest.setMappingMode(MappingMode.ORDER);
		// Row 1 maps by order. Since the cell block already takes id, the row section is expected
		// to start at column B with customer.
		sheet.setRowProperties(1, rest);
		String html = summary(sheet);
		// the row mapping starts past the cell block, at column B
		String row = html.substring(html.indexOf("Anchor cells"));
		assertTrue(row, row.contains("Mapping starts from column:</b> B"));
		// Also checks that id is not listed again in the row's section.
		assertTrue(row, row.contains("Mapped fields:</b> customer") && !row.contains("id,"));
	}

	@Test
	public void rowMappingListsItsLastField() throws Exception {
		MappingSheet sheet = new MappingSheet();
		MappingProperties header = new MappingProperties();
		header.setMappingMode(MappingMode.ORDER);
		sheet.setRowProperties(0, header);
		String html = summary(sheet);
		// The trailing '<' makes sure amount is the last name listed.
		assertTrue(html, html.contains("Mapped fields:</b> id, customer, amount<"));
	}

	/** The summary's text for the sheet's mappings on the Orders sheet with the fields id, customer and amount. */
	private String summary(MappingSheet sheet) throws Exception {
		TabSpreadsheetViewer viewer = TabSpreadsheetViewerTest.open(shell, folder.getRoot(), "Orders");
		SpreadsheetMapping mapping = new SpreadsheetMapping();
		DataRecordMetadata metadata = new DataRecordMetadata("orders");
		for (String name : new String[] { "id", "customer", "amount" }) {
			// Each field is created as a string with ';' as its delimiter.
			metadata.addField(new DataFieldMetadata(name, DataFieldType.STRING, ";"));
		}
		MappingResolver resolver = new MappingResolver(sheet, mapping, viewer.getSpreadsheetViewer(), false);
		resolver.setMetadata(metadata);
		ValidationMessages messages = new ValidationMessages();
		// The resolver gets its metadata and message list before buildMappings runs.
		resolver.setValidationMessages(messages);
		resolver.buildMappings();

		SpreadsheetMappingSummary summary = new SpreadsheetMappingSummary(viewer, mapping, sheet, resolver, messages);
		Text text = new Text(shell, SWT.MULTI);
		// Reflection puts the Text into the private fallbackText field, so the summary writes its
		// text there.
		Field fallback = SpreadsheetMappingSummary.class.getDeclaredField("fallbackText");
		fallback.setAccessible(true);
		fallback.set(summary, text);
		summary.buildSummary(null, false);
		// The returned text is the summary's markup, holding fragments such as 'Mapped fields:</b>
		// id, customer, amount<'.
		return text.getText();
	}
}
