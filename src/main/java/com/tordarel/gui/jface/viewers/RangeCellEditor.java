/*
 * Edits ranges over the fields of one port's metadata. openDialogBox wraps the cell validator for
 * the dialog and builds a plain or adjustable range dialog. It sizes and centers the dialog from
 * the field count and returns its value string on OK.
 */
package com.tordarel.gui.jface.viewers;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.jface.ShellUtils;
import com.tordarel.gui.jface.ValidatorBridge;
import com.tordarel.gui.jface.dialogs.AdjustableRangeDialog;
import com.tordarel.gui.jface.dialogs.RangeDialog;
import com.tordarel.gui.model.primitive.ExString;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.aldetec.metadata.DataRecordMetadata;

/**
 * Cell editor for editing ranges of input metadata
 */
public class RangeCellEditor extends EditableDialogCellEditor {

	private static final TextResource editorTitle = GraphEditor.getResources().createText("RangeCellEditor.EditorTitle", "Ranges editor");

	private DataRecordMetadata metadata;

	private int portNo;

	/**
	 * Read by createDialog, so it must be set before the dialog opens to take effect.
	 */
	private boolean adjustable = false;

	public RangeCellEditor(Composite parent, DataRecordMetadata metadata, int portNo) {
		super(parent, ExString.class);

		this.metadata = metadata;
		this.portNo = portNo;
	}

	/**
	 * isAdjustable() chooses AdjustableRangeDialog over RangeDialog with the same arguments.
	 * Because the method is protected, subclasses can supply a different dialog.
	 */
	protected RangeDialog createDialog(Shell parent, String title, ExString item, DataRecordMetadata metadata, int portNo, IInputValidator inputValidator) {
		return isAdjustable() ? new AdjustableRangeDialog(parent, title, item, metadata, portNo, inputValidator) : new RangeDialog(parent, title, item, metadata, portNo, inputValidator);
	}

	@Override
	protected Object openDialogBox(Control cellEditorWindow) {
		// The cell validator is bridged to the JFace IInputValidator type, and null when none is
		// set.
		IInputValidator validator = getValidator() == null ? null : new ValidatorBridge(getValidator());
		String currentValue = getValue() == null ? "" : ((ExString) getValue()).toString();
		// The raw value goes in as an ExString, possibly null, while currentValue keeps "" for the
		// cancel path.
		RangeDialog dialog = createDialog(getControl().getShell(), editorTitle.toString(), (ExString) getValue(), metadata, portNo, validator);
		// If the newly built dialog already reports CANCEL, it is never shown and null is
		// returned.
		if (dialog.getReturnCode() == Dialog.CANCEL) {
			return null;
		}
		dialog.create();

		// wider dialog for metadata with more fields
		int divisor = (metadata.getNumFields() > 2) ? 4 : 3;
		ShellUtils.center(dialog.getShell(), 1.0 / divisor, 0.5);
		if (dialog.open() == Window.OK) {
			return dialog.getValueString();
		} else {
			// Cancel returns the current text, "" when the cell was empty.
			return currentValue;
		}
	}

	public boolean isAdjustable() {
		return adjustable;
	}

	public void setAdjustable(boolean adjustable) {
		this.adjustable = adjustable;
	}
}
