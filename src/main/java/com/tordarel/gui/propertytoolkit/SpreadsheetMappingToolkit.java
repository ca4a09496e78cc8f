package com.tordarel.gui.propertytoolkit;

import com.tordarel.gui.jface.dialogs.SpreadsheetMappingDialog;
import com.tordarel.gui.jface.viewers.CommonDialogCellEditor;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.primitive.ExString;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.aldetec.util.file.FileUtils;

/**
 * Mapping of the spreadsheet reader: opens the spreadsheet mapping dialog on the file of the
 * component's "fileURL" property (opened with its "password") and stores the mapping it builds.
 */
public class SpreadsheetMappingToolkit extends AbstractUIPropertyToolkit {

	@Override
	public CellEditor getEditor(Composite parent) {
		return new CommonDialogCellEditor(parent, ExString.class, getLabelProvider()) {
			@Override
			protected Object openDialogBox(Control cellEditorWindow) {
				ETLComponent component = (ETLComponent) getEditableValue();
				// Expects the source to hold ExString values under "fileURL" and "password".
				String fileURL = ((ExString) getPropertySource().getPropertyValue("fileURL")).getValue();
				URL inputURL = null;
				try {
					// fileURL is resolved against the graph's project URL; an unset fileURL opens
					// the dialog with no file.
					inputURL = fileURL == null ? null : FileUtils.getFileURL(component.getGraph().getProjectURL(), fileURL);
				} catch (MalformedURLException e) {
					// the dialog opens without the file
				}
				SpreadsheetMappingDialog dialog = new SpreadsheetMappingDialog(cellEditorWindow.getShell(), component, inputURL,
						((ExString) getPropertySource().getPropertyValue("password")).getValue(),
						getValue() == null ? null : ((ExString) getValue()).getValue(), getPropertySource(), false, false, false);
				// Cancel returns the current value, so the property stays unchanged.
				return dialog.open() == Window.OK ? new ExString(dialog.serializeMapping()) : getValue();
			}
		};
	}
}
