/*
 * Edits a long-valued property with a plain cell editor and checks input with a LongValueValidator
 * built from the property's type descriptor.
 */
package com.tordarel.gui.propertytoolkit;

import com.tordarel.gui.LongValueValidator;
import com.tordarel.gui.jface.viewers.CommonCellEditor;
import com.tordarel.gui.model.ElementBase;
import com.tordarel.gui.model.primitive.ExLong;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ICellEditorValidator;
import org.eclipse.swt.widgets.Composite;

public class UILongPropertyToolkit extends AbstractUIPropertyToolkit {

	@Override
	public CellEditor getEditor(Composite composite) {
		return new CommonCellEditor(composite, ExLong.class);
	}

	@Override
	public ICellEditorValidator getValidator() {
		// The validator is created on the first call and cached in the inherited validator field.
		if (validator == null) {
			LongValueValidator longValidator = new LongValueValidator(getPropertyDescriptor().getType());
			// A reference resolver is attached only when the edited value is an ElementBase that
			// already belongs to a graph; otherwise the validator runs without one.
			if (getEditableValue() instanceof ElementBase && ((ElementBase) getEditableValue()).getGraph() != null) {
				longValidator.setRefResolver(((ElementBase) getEditableValue()).getGraph().getRefResolver());
			}
			validator = longValidator;
		}
		return validator;
	}
}
