package com.tordarel.gui.wizard.metadata.dbf;

import static org.junit.Assert.assertTrue;

import com.tordarel.gui.WorkbenchFixture;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

/** The DBF metadata wizard on a small .dbf file. */
public class DbfMetadataWizardWorkbenchTest {

	/** The DBF wizard: the first load of a .dbf (one field NAME, one record "Ann") turns Next and the charset box on. */
	@Test
	public void firstLoadTurnsNextAndTheCharsetBoxOn() throws Exception {
		// The buffer is written whole, so the file is exactly 70 bytes; ByteBuffer.allocate
		// zero-fills, so every byte not put below stays 0.
		File file = File.createTempFile("names", ".dbf");
		// Little-endian applies only to the putInt and putShort calls; the single-byte puts and
		// the byte arrays are written as given.
		ByteBuffer dbf = ByteBuffer.allocate(70).order(ByteOrder.LITTLE_ENDIAN);
		// Absolute puts leave the buffer position at 0, and array() returns the whole backing
		// array, so no flip is needed before the write.
		dbf.put(0, (byte) 3).putInt(4, 1).putShort(8, (short) 65).putShort(10, (short) 4).put(32, "NAME".getBytes())
				.put(43, (byte) 'C').put(48, (byte) 3).put(64, (byte) 0x0D).put(65, " Ann".getBytes()).put(69, (byte) 0x1A);
		Files.write(file.toPath(), dbf.array());
		DbfMetadataWizard wizard = new DbfMetadataWizard(false, null);
		WizardDialog dialog = new WizardDialog(WorkbenchFixture.shell(), wizard);
		// Without this, open() would block in the dialog's own event loop, and the test would not
		// go on until the dialog closed.
		dialog.setBlockOnOpen(false);
		dialog.open();
		try {
			// the path comes while a key is pressed, as when Browse's dialog is closed with Enter
			Text path = WorkbenchFixture.find((Composite) dialog.getCurrentPage().getControl(), Text.class).get(0);
			// The listener goes on before the keys are posted, so the path is set inside the
			// KeyDown handling and not before it.
			path.addListener(SWT.KeyDown, e -> wizard.setDataSource(file.getAbsolutePath()));
			// Posted key events go to the control that has focus, so the path field has to hold it
			// for the listener to fire.
			path.setFocus();
			for (int type : new int[] { SWT.KeyDown, SWT.KeyUp }) {
				Event key = new Event();
				key.type = type;
				key.keyCode = SWT.SHIFT;
				// post() queues a system-level event that reaches the widget only once the event
				// loop reads it; the wait below gives it that time.
				dialog.getShell().getDisplay().post(key);
			}
			WorkbenchFixture.spin(500);
			assertTrue(WorkbenchFixture.button(dialog.getShell(), "Next >").isEnabled());
			assertTrue(WorkbenchFixture.find(dialog.getShell(), Combo.class).get(0).isEnabled());
		} finally {
			// Closing in finally keeps a failed assert from leaving the dialog open over the
			// shared workbench shell for later tests.
			dialog.close();
			file.delete();
		}
	}
}
