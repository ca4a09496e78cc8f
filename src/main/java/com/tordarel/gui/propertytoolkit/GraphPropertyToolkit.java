package com.tordarel.gui.propertytoolkit;

import com.tordarel.gui.jface.viewers.DirectoryCellEditor;
import com.tordarel.gui.model.ElementBase;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;

/**
 * This toolkit provides initialization for the directory component property.
 */
public class GraphPropertyToolkit extends AbstractUIPropertyToolkit {

	/**
	 * Returns a new editor.
	 */
	public CellEditor getEditor(Composite parent) {
		// The editable value must be an ElementBase, and the editor is bound to its graph.
		return new DirectoryCellEditor(parent, ((ElementBase) getEditableValue()).getGraph());
	}

}
