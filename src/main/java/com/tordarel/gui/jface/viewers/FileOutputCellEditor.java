package com.tordarel.gui.jface.viewers;

import com.tordarel.gui.XmlMappingContextActions;
import com.tordarel.gui.jface.ShellUtils;
import com.tordarel.gui.jface.dialogs.TreeWriterMappingDialog;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.utils.ErrorDialogs;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.aldetec.util.file.FileUtils;

/**
 * A cell editor that opens the XML writer mapping dialog.
 */
public class FileOutputCellEditor extends EditableDialogCellEditor {
	private static final String xmlWriterTitle = "XML Writer"; //$NON-NLS-1$

	// the component for which tree mapping editor is opened
	private ETLComponent component;
	// path to schema file
	private String schemaPath;
	private String sortHints;
	private boolean partition;
	private boolean oneRecordPerFile;
	private boolean oneMaxRecord;
	
	public FileOutputCellEditor(Composite parent, ETLComponent component, String schemaPath, String sortHints, boolean partition, boolean oneRecordPerFile, boolean oneMaxRecord) {
		super(parent, ExString.class);
		this.component = component;
		this.schemaPath = schemaPath;
		this.sortHints = sortHints;
		this.partition = partition;
		this.oneRecordPerFile = oneRecordPerFile;
		this.oneMaxRecord = oneMaxRecord;
	}
	
	/**
	 * Opens the tree writer mapping dialog.
	 * @return new ExString with mapping, the previous value if the dialog is cancelled,
	 * or null if the dialog cannot be initialized
	 * @see TreeWriterMappingDialog, ExString
	 */
	@Override
	protected Object openDialogBox(Control cellEditorWindow) {
		String value = (getValue() == null) ? "" : ((ExString)getValue()).toString(); //$NON-NLS-1$
		URL[] schemaURL = null;
		if (schemaPath != null) {
			try {
			// Comma-separated schema paths are each resolved against the project URL, e.g.
			// "a.xsd,b.xsd" gives two URLs.
			String[] schemaElements = schemaPath.split(","); //$NON-NLS-1$
			schemaURL = new URL[schemaElements.length];
			for (int i=0; i < schemaElements.length; i++) {
				schemaURL[i] = FileUtils.getFileURL(component.getGraph().getProjectURL(), schemaElements[i], true);
			}
			} catch(MalformedURLException e) {
				// After this error the dialog still opens, with entries after the failing path
				// left null.
				MessageDialog.openError(Display.getCurrent().getActiveShell(), "Malformed URL", "Schema path could not be initialized with full path - project URL is malformed.\n\n" + e); //$NON-NLS-1$
			}
		}
		final TreeWriterMappingDialog dialog = new TreeWriterMappingDialog(getControl().getShell(), xmlWriterTitle, value, component, schemaURL, sortHints, partition, oneRecordPerFile, oneMaxRecord, new XmlMappingContextActions());
		try {
			// Any Throwable from dialog creation is reported, and null is returned instead of a
			// value.
			dialog.create();
		} catch(Throwable t) {
			ErrorDialogs.showErrorDialog(getControl().getShell(), "Error", "Cannot initialize mapping editor", t);
			return null;
		}
		ShellUtils.center(dialog.getShell(), 0.6, 0.7);
		
		int dialogResult = dialog.open();
		// Cancel returns the stored value, which may be null.
		if (dialogResult != Dialog.OK) {
			return getValue();
		}
		
		return new ExString(dialog.getResult());
	}

}
