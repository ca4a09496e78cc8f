/*
 * Edits an element ID in a plain text editor. Its validator rejects null or empty IDs, and IDs
 * already owned by a different element of the same graph.
 */
package com.tordarel.gui.propertytoolkit;

import com.tordarel.commons.utils.StringUtils;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.ElementBase;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ICellEditorValidator;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.widgets.Composite;

public class IdPropertyToolkit extends AbstractUIPropertyToolkit {

	@Override
	public CellEditor getEditor(Composite parent) {
		return new TextCellEditor(parent);
	}
	
	@Override
	public ICellEditorValidator getValidator() {
		return new ICellEditorValidator() {
			public java.lang.String isValid(java.lang.Object value){
				if ((value == null)||(StringUtils.isEmpty((java.lang.String) value)))
					return "ID cannot be empty!";

				ElementBase eb = (ElementBase) getEditableValue();
				ETLGraph graph = eb.getGraph();
				ElementBase ebElse = graph.getElement((java.lang.String) value);
				// Looking up the element's own current ID finds the element itself, so leaving the
				// ID unchanged passes.
				if ((ebElse != null) && (!ebElse.equals(eb)))
				{
					return "ID already used!";						
				}
				
				// In JFace, a null result from isValid means the value is accepted.
				return null;
			}
		};
	}

}
