/*
 * Edits an XML mask stored as an ExString by opening a MaskEditorDialog. The dialog is built over
 * the record metadata and the file name given at construction. The title is the one set through
 * setTitle, or a default text when none was set. openDialogBox does not check how the dialog was
 * closed and always returns the dialog's mask.
 */
package com.tordarel.gui.jface.viewers;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.jface.ShellUtils;
import com.tordarel.gui.jface.ValidatorBridge;
import com.tordarel.gui.jface.dialogs.MaskEditorDialog;
import com.tordarel.gui.model.primitive.ExString;

import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.aldetec.metadata.DataRecordMetadata;

/**
 * 
 * This cell editor opens a dialog used to create xml
 */
public class XmlCreateCellEditor extends CommonDialogCellEditor {

	private static final TextResource defaultTitle = GraphEditor.getResources().createText("XmlCreateCellEditor.EditorTitle", "Create xml");

	private DataRecordMetadata metadata;
	/**
	 * Passed to the dialog unchanged on every open.
	 */
	private String xmlFileName;

	private String title;

	public XmlCreateCellEditor(Composite parent, ILabelProvider lp, DataRecordMetadata metadata
			, String xmlFileName) {
		super(parent, ExString.class, lp);
		this.metadata = metadata;
		this.xmlFileName = xmlFileName;
	}

	@Override
	protected Object openDialogBox(Control cellEditorWindow) {

		IInputValidator validator = getValidator() == null ? null : new ValidatorBridge(getValidator());
		// An empty cell is given to the dialog as "".
		String value = getValue() == null ? "" : ((ExString) getValue()).toString();
		
		MaskEditorDialog dialog = new MaskEditorDialog(getControl().getShell(), 
				title != null ? title : defaultTitle.toString()
				, value, xmlFileName, metadata, validator);
		dialog.create();
		ShellUtils.centerMedium(dialog.getShell());
		// The result of open is ignored, so the next line runs after both OK and cancel.
		dialog.open();
		// The cell gets whatever getMask returns at this point, not the previous value.
		return dialog.getMask();
	}

    /**
     * @param title the title to set
     */
    public void setTitle(String title) {
    	// A null title makes the dialog fall back to the default title.
    	this.title = title;
    }
}
