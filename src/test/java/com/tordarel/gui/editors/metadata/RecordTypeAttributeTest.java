/*
 * Tests the record's rows in the property sheet that FieldPropertySource builds from metadata read
 * out of XML held in memory. One test opens the combo editor of the "type" row in a throwaway
 * shell, picks a record type through the source, and checks both the model value and the TYPE2
 * check. The other counts the field-delimiter rows of a mixed record. The plugin is started once,
 * before the tests.
 */
package com.tordarel.gui.editors.metadata;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.junit.BeforeClass;
import org.junit.Test;

import com.tordarel.gui.PluginFixture;
import com.tordarel.gui.editors.metadata.type.attribute.AttributeConstants;
import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.builder.MetadataBuilder;
import com.tordarel.gui.model.primitive.ExString;

/** The record's rows of the metadata editor's property sheet: its "Type" and its type's own attributes. */
public class RecordTypeAttributeTest {

	@BeforeClass
	public static void startPlugin() {
		PluginFixture.start();
	}

	@Test
	public void recordTypeIsChosenFromTheRecordTypesAndAccepted() throws Exception {
		GraphMetadata metadata = new GraphMetadata(null, new ExString(""));
		MetadataBuilder.readMetadataFromStream(metadata, new ByteArrayInputStream(("<Record name=\"r\" type=\"delimited\" "
				+ "fieldDelimiter=\";\" recordDelimiter=\"\\n\"><Field name=\"id\" type=\"integer\"/></Record>").getBytes("UTF-8")));
		FieldMetadata record = metadata.getFields().get(0);
		FieldPropertySource source = new FieldPropertySource(record, new CommandStack(), null, false);
		// The shell serves only as parent for the combo that the descriptor creates. The finally
		// block disposes it even when an assertion fails.
		Shell shell = new Shell(Display.getDefault());
		try {
			for (IPropertyDescriptor d : source.getPropertyDescriptors()) {
				if (!"type".equals(d.getId())) continue;
				CCombo combo = (CCombo) d.createPropertyEditor(shell).getControl();
				// The items come in this order, so combo.getItem(1) below is "fixed".
				assertArrayEquals(new String[] { "delimited", "fixed", "mixed" }, combo.getItems());
				// The value is set through the property source, not the combo, and the next line
				// reads it back from the record itself.
				source.setPropertyValue("type", combo.getItem(1));
				assertEquals("fixed", record.getPropertyValue("type").toString());
				assertNull(AttributeConstants.TYPE2.getError("fixed", record));
				// Returning here ends the test after the first "type" row. If the loop finds no
				// such row, control falls through to the AssertionError.
				return;
			}
			throw new AssertionError("no type row");
		} finally {
			shell.dispose();
		}
	}

	@Test
	public void mixedRecordShowsItsFieldDelimiterOnce() throws Exception {
		GraphMetadata metadata = new GraphMetadata(null, new ExString(""));
		MetadataBuilder.readMetadataFromStream(metadata, new ByteArrayInputStream(("<Record name=\"r\" type=\"mixed\" "
				+ "fieldDelimiter=\";\" recordDelimiter=\"\\n\"><Field name=\"id\" type=\"integer\"/></Record>").getBytes("UTF-8")));
		int rows = 0;
		for (IPropertyDescriptor d : new FieldPropertySource(metadata.getFields().get(0), new CommandStack(), null, false).getPropertyDescriptors())
			if (AttributeConstants.FIELD_DELIMITER.getName().equals(d.getId())) rows++;
		assertEquals(1, rows);
	}
}
