/*
 * Edits a time-interval property as an ExString in a plain cell editor and checks input with a
 * TimeIntervalValidator.
 */
package com.tordarel.gui.propertytoolkit;

import com.tordarel.gui.TimeIntervalValidator;
import com.tordarel.gui.jface.viewers.CommonCellEditor;
import com.tordarel.gui.model.ElementBase;
import com.tordarel.gui.model.primitive.ExString;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ICellEditorValidator;
import org.eclipse.swt.widgets.Composite;

public class UITimeIntervalPropertyToolkit extends AbstractUIPropertyToolkit {

	@Override
	public CellEditor getEditor(Composite composite) {
		return new CommonCellEditor(composite, ExString.class);
	}

	@Override
	public ICellEditorValidator getValidator() {
		// The validator is created on the first call and cached in the inherited validator field.
		if (validator == null) {
			TimeIntervalValidator intervalValidator = new TimeIntervalValidator();
			// A resolver is attached only when the edited value is an ElementBase that already
			// belongs to a graph; otherwise the validator runs without one.
			if (getEditableValue() instanceof ElementBase && ((ElementBase) getEditableValue()).getGraph() != null) {
				intervalValidator.setResolver(((ElementBase) getEditableValue()).getGraph().getRefResolver());
			}
			validator = intervalValidator;
		}
		return validator;
	}
	
}
