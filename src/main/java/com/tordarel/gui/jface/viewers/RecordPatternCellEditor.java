/*
 * Editable text cell editor whose button opens a RecordPatternEditorDialog to edit an ExString
 * record pattern against the metadata given at construction. The cell's validator, if any, is
 * wrapped in a ValidatorBridge and passed to the dialog as a JFace IInputValidator.
 */
package com.tordarel.gui.jface.viewers;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.jface.ShellUtils;
import com.tordarel.gui.jface.ValidatorBridge;
import com.tordarel.gui.jface.dialogs.RecordPatternEditorDialog;
import com.tordarel.gui.model.primitive.ExString;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.aldetec.metadata.DataRecordMetadata;

public class RecordPatternCellEditor extends EditableDialogCellEditor {

    private static final TextResource TITLE = GraphEditor.getResources().createText("RecordPatternCellEditor.EditorTitle", "Record pattern editor");
    private DataRecordMetadata metadata;
    
    public RecordPatternCellEditor(Composite parent, DataRecordMetadata metadata) {
        super(parent, ExString.class);
        this.metadata = metadata;
    }
    
    @Override
    protected Object openDialogBox(Control cellEditorWindow) {
        IInputValidator validator = (getValidator() == null) ? null : new ValidatorBridge(getValidator());
        
        // Captured before the dialog opens and returned on cancel, so an unset cell yields an
        // empty string. Because that string is non-null, the button handler in
        // EditableDialogCellEditor still validates and applies it.
        final String value = (getValue() == null) ? "" : ((ExString) getValue()).toString();
        
        RecordPatternEditorDialog dialog = new RecordPatternEditorDialog(getControl().getShell(), TITLE.toString(), (ExString)getValue(), metadata, validator);
        dialog.create();
        ShellUtils.centerMedium(dialog.getShell());
        if (dialog.open() == Dialog.OK) {
            return dialog.getValue();
        } else {
            return value;
        }
    }

}
