package com.tordarel.gui.jface.dialogs;

import static org.junit.Assert.assertEquals;

import org.aldetec.metadata.DataFieldMetadata;
import org.aldetec.metadata.DataFieldType;
import org.aldetec.metadata.DataRecordMetadata;
import org.junit.Test;

import com.tordarel.gui.WorkbenchFixture;

/** The key generator's editor: a key it wrote for a field with no chars and no flags opens again. */
public class KeyGenDialogWorkbenchTest {

	@Test
	public void partWithoutCharsOrFlagsOpensAgain() {
		DataRecordMetadata metadata = new DataRecordMetadata("person");
		metadata.addField(new DataFieldMetadata("city", DataFieldType.STRING, ";"));
		// "city " is a key part of one field with no chars or flags after it; the list shows the
		// bare field name.
		KeyGenDialog dialog = new KeyGenDialog(WorkbenchFixture.shell(), "Key", "city ", metadata, null);
		try {
			dialog.create();
			assertEquals("city", dialog.keyList.getItem(0));
		} finally {
			dialog.close();
		}
	}
}
