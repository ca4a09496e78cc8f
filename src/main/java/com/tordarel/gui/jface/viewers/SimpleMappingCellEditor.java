/*
 * Editable text cell editor whose button opens a MetadataMappingDialog that maps input metadata to
 * output metadata; both are asserted non-null at construction. The dialog is seeded with the
 * current text, or an empty string. If building the dialog throws AggregationException, the
 * message appears in an error box and null is returned, which the button handler in
 * EditableDialogCellEditor treats as no change. OK returns the dialog's mapping value; cancel
 * returns the current value.
 */
package com.tordarel.gui.jface.viewers;

import com.tordarel.commons.Assert;
import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.jface.ShellUtils;
import com.tordarel.gui.jface.dialogs.MetadataMappingDialog;
import com.tordarel.gui.model.primitive.ExString;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.MessageBox;
import org.aldetec.component.aggregate.AggregationException;
import org.aldetec.metadata.DataRecordMetadata;

public class SimpleMappingCellEditor extends EditableDialogCellEditor {

	private static final TextResource invalidMappingText = GraphEditor.getResources().createText("SimpleMappingCellEditor.InvalidMapping", "Invalid mapping");
	
    private DataRecordMetadata inputMetadata;
    private DataRecordMetadata outputMetadata;
	
    public SimpleMappingCellEditor(Composite parent, ILabelProvider labelProvider, 
    		DataRecordMetadata inputMetadata, DataRecordMetadata outputMetadata) {
        super(parent, ExString.class);
        this.inputMetadata = inputMetadata;
        this.outputMetadata = outputMetadata;
        
        Assert.notNull(this.inputMetadata, "input metadata for simple mapping cell editor cannot be null");
        Assert.notNull(this.outputMetadata, "output metadata for simple mapping cell editor cannot be null");
    }
    
    @Override
	protected Object openDialogBox(Control cellEditorWindow) {
        final String value = getValue() == null ? "" : ((ExString) getValue()).toString();

        // Declared outside the try so the dialog built inside it can be used after the catch,
        // which returns early on failure.
        MetadataMappingDialog dialog = null;
        
        try {
        	dialog = new MetadataMappingDialog(getControl().getShell(), value, inputMetadata, outputMetadata);
		} catch (AggregationException e) {
			MessageBox mbox = new MessageBox(getControl().getShell(), SWT.ICON_ERROR | SWT.OK);
			mbox.setText(invalidMappingText.toString());
			mbox.setMessage(e.getMessage());
			mbox.open();
			return null;
		}
        
        dialog.create();
        // Centring must follow create(), because the JFace dialog's shell is built there.
        ShellUtils.centerSmall(dialog.getShell());
        if (dialog.open() == Dialog.OK) {
            return dialog.getMappingValue();
        } else {
            return getValue();
        }
	}

}
