/*
 * Edits a control-script property through a "..." button. openDialogBox reads the current value as
 * text, opens a script input dialog fed with the property source and record metadata, and returns
 * the edited text, or the unchanged text when the dialog is not confirmed with OK.
 */
package com.tordarel.gui.jface.viewers;

import com.tordarel.gui.jface.ShellUtils;
import com.tordarel.gui.jface.ValidatorBridge;
import com.tordarel.gui.jface.dialogs.ScriptInputDialog;
import com.tordarel.gui.model.primitive.ExString;

import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.views.properties.IPropertySource;
import org.aldetec.metadata.DataRecordMetadata;

/**
 * CellEditor for Control property, which editor opens ctl script editor on button "..."
 */
public class ControlScriptCellEditor extends CommonDialogCellEditor {
	
	private IPropertySource propertySource;
	private DataRecordMetadata metadata;

	public ControlScriptCellEditor(Composite parent,
			ILabelProvider labelProvider, IPropertySource propertySource, DataRecordMetadata metadata) {
		super(parent, ExString.class, labelProvider);
		this.propertySource = propertySource;
		this.metadata = metadata;
	}

	@Override
	protected Object openDialogBox(Control cellEditorWindow) {
		// The cell editor's own validator, when set, is wrapped so the dialog can check the script
		// as it is typed; with none, the dialog gets null.
		IInputValidator validator = getValidator() == null ? null : new ValidatorBridge(getValidator());
		String value = (getValue() == null) ? "" : ((ExString)getValue()).toString();
		ScriptInputDialog dialog = new ScriptInputDialog(getControl().getShell(), "Control script dialog",
				value, validator, propertySource, metadata);
		// create() must run before centring, so that the dialog shell exists to be positioned.
		dialog.create();
		ShellUtils.centerSmall(dialog.getShell());
		if (dialog.open() != InputDialog.OK)
			return value;		
		return dialog.getValue();
	}

}
