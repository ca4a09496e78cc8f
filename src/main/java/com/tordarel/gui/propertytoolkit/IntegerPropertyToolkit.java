/*
 * Edits an integer property through a range validator built from the descriptor's type. The
 * validator is created on first request and then cached in the validator field.
 */
package com.tordarel.gui.propertytoolkit;

import com.tordarel.gui.IntegerRangeValidator;
import com.tordarel.gui.jface.viewers.CommonCellEditor;
import com.tordarel.gui.model.ElementBase;
import com.tordarel.gui.model.primitive.ExInteger;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ICellEditorValidator;
import org.eclipse.swt.widgets.Composite;

public class IntegerPropertyToolkit extends AbstractUIPropertyToolkit {

	@Override
	public CellEditor getEditor(Composite composite) {
			return new CommonCellEditor(composite, ExInteger.class);
	}
	
	@Override
	public ICellEditorValidator getValidator() {
		if (validator == null) {
			IntegerRangeValidator integerValidator = new IntegerRangeValidator(getPropertyDescriptor().getType());
			// A reference resolver is attached only when the editable value is an ElementBase that
			// belongs to a graph. Otherwise the validator runs without one.
			if (getEditableValue() instanceof ElementBase && ((ElementBase)getEditableValue()).getGraph() != null) {
				integerValidator.setResolver(((ElementBase)getEditableValue()).getGraph().getRefResolver());
			} 
			validator = integerValidator;
		}
		return validator;
	}
}
