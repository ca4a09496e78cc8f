package com.tordarel.gui.jface.dialogs;

import static org.junit.Assert.assertEquals;

import org.aldetec.metadata.DataFieldMetadata;
import org.aldetec.metadata.DataFieldType;
import org.aldetec.metadata.DataRecordMetadata;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

import com.tordarel.gui.PluginFixture;
import com.tordarel.gui.model.primitive.ExString;

/** The ranges editor: a value of plain split points opens as the intervals between them. */
public class RangeDialogTest {

	@Test
	public void splitPointsBecomeChainedIntervals() {
		PluginFixture.start();
		Shell shell = new Shell();
		try {
			DataRecordMetadata metadata = new DataRecordMetadata("key");
			metadata.addField(new DataFieldMetadata("id", DataFieldType.INTEGER, ";"));
			RangeDialog dialog = new RangeDialog(shell, "Ranges", new ExString("10;20"), metadata, 3, text -> null);
			dialog.create();
			assertEquals("(,10>;(10,20>;(20,>;", dialog.buildValue().toString());
		} finally {
			shell.dispose();
		}
	}
}
