/*
 * Edits a cell holding a properties table as an ExString, through a PropertiesDialog that offers
 * the parameter names given at construction. The cell text is loaded into the dialog. Only when
 * the dialog is confirmed and asString is true is the result read as Properties and turned back
 * into one string by BulkLoader. In every other case, including cancel and asString false, the
 * cell's current value is returned unchanged.
 */
package com.tordarel.gui.jface.viewers;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.jface.ShellUtils;
import com.tordarel.gui.jface.dialogs.PropertiesDialog;
import com.tordarel.gui.model.primitive.ExString;

import java.util.Properties;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.aldetec.component.BulkLoader;

/**
 * 
 * This cell editor opens a dialog used to edit table of properties and their values
 */
public class ParametersCellEditor extends CommonDialogCellEditor {

	private static final TextResource editorTitle = GraphEditor.getResources().createText("ParametersCellEditor.EditorTitle", "Edit parameters");
	
    private String[] parameters;
    private boolean asString;
    
    public ParametersCellEditor(Composite parent, ILabelProvider lp, String[] addingParameters) {
        // String output is the default, so edits are written back.
        this(parent, lp, addingParameters, true);
    }
    
    public ParametersCellEditor(Composite parent, ILabelProvider lp, String[] parameters, boolean asString) {
        super(parent, ExString.class, lp);
        this.parameters = parameters;
        this.asString = asString;
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.viewers.DialogCellEditor#openDialogBox(org.eclipse.swt.widgets.Control)
     */
    @Override
    protected Object openDialogBox(Control cellEditorWindow) {
    	// An empty cell is given to the dialog as "".
    	String value = getValue() == null ? "" : ((ExString) getValue()).toString();

    	PropertiesDialog dialog = new PropertiesDialog(getControl().getShell(), editorTitle.toString(), value, asString, parameters);
        dialog.create();
        ShellUtils.centerMedium(dialog.getShell());
        // asString false makes the dialog effectively view-only here: even after OK nothing is
        // taken from it.
        if (dialog.open() == Window.OK && asString){
            Properties props = dialog.getProperties();
            // The confirmed properties are turned back into a single string with BulkLoader's
            // serialisation, so the cell keeps a string value.
            return BulkLoader.getPropertiesAsString(props);
        }

        return getValue();
    }
}
