/*
 * Edits a properties table stored as an ExString through a PropertiesDialog. The third constructor
 * argument, named asString, is stored as the editable flag and passed to the dialog. After OK in
 * editable mode the dialog's value is returned; otherwise the current cell value comes back
 * unchanged.
 */
package com.tordarel.gui.jface.viewers;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.jface.ShellUtils;
import com.tordarel.gui.jface.dialogs.PropertiesDialog;
import com.tordarel.gui.model.primitive.ExString;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * 
 * This cell editor opens a dialog used to edit table of properties and their values
 */
public class PropertiesCellEditor2 extends CommonDialogCellEditor {

	private static final TextResource defaultTitle = GraphEditor.getResources().createText("PropertiesCellEditor.EditorTitle", "Edit properties");
    
    private boolean editable;
    
    public PropertiesCellEditor2(Composite parent, ILabelProvider lp) {
        // Editing is enabled by default.
        this(parent, lp, true);
    }
    
    public PropertiesCellEditor2(Composite parent, ILabelProvider lp, boolean asString) {
        super(parent, ExString.class, lp);
        // The asString parameter only sets whether edits are accepted; the cell value is still an
        // ExString either way.
        this.editable = asString;
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.viewers.DialogCellEditor#openDialogBox(org.eclipse.swt.widgets.Control)
     */
    @Override
    protected Object openDialogBox(Control cellEditorWindow) {
    	// A missing value is given to the dialog as "".
    	String value = getValue() == null ? "" : ((ExString) getValue()).toString();

    	PropertiesDialog dialog = new PropertiesDialog(getControl().getShell(), defaultTitle.toString(), value, editable);
        dialog.create();
        ShellUtils.centerMedium(dialog.getShell());
        // In non-editable mode the dialog's value is never read, even after OK.
        if (dialog.open() == Window.OK && editable){
            return dialog.getValue();
        }

        return getValue();
    }
}
