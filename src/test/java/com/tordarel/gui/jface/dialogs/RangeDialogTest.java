package com.tordarel.gui.jface.dialogs;

import static org.junit.Assert.assertEquals;

import org.aldetec.metadata.DataFieldMetadata;
import org.aldetec.metadata.DataFieldType;
import org.aldetec.metadata.DataRecordMetadata;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

import com.tordarel.gui.PluginFixture;
import com.tordarel.gui.model.primitive.ExString;

/** The ranges editor opens plain split points as the intervals between them, and an interval without a comma as an empty one. */
public class RangeDialogTest {

	@Test
	public void splitPointsBecomeChainedIntervals() {
		// Split points 10 and 20 with three ports give three intervals: up to 10, 10 to 20, above
		// 20.
		assertEquals("(,10>;(10,20>;(20,>;", opened("10;20", 3));
	}

	@Test
	public void intervalWithoutCommaOpensEmpty() {
		// "(5" has no comma, so the second interval opens as "(,>".
		assertEquals("(,10>;(,>;", opened("(,10>;(5", 2));
	}

	/** A decimal key's open ends (null bounds) open too. */
	@Test
	public void decimalKeyOpensWithOpenEnds() {
		assertEquals("(,10.5>;(10.5,>;", opened("10.5", 2, DataFieldType.DECIMAL));
	}

	private static String opened(String ranges, int portCount) {
		return opened(ranges, portCount, DataFieldType.INTEGER);
	}

	/** The value that the dialog holds when opened on the given ranges of a key of the given type. */
	private static String opened(String ranges, int portCount, DataFieldType type) {
		PluginFixture.start();
		Shell shell = new Shell();
		try {
			DataRecordMetadata metadata = new DataRecordMetadata("key");
			metadata.addField(new DataFieldMetadata("id", type, ";"));
			RangeDialog dialog = new RangeDialog(shell, "Ranges", new ExString(ranges), metadata, portCount, text -> null);
			dialog.create();
			// buildValue gives the ranges as the dialog's rows hold them.
			return dialog.buildValue().toString();
		} finally {
			shell.dispose();
		}
	}
}
