/*
 * Edits ExDouble values in a common cell editor and checks them with a DoubleCellValidator built
 * from the property's type descriptor.
 */
package com.tordarel.gui.propertytoolkit;

import com.tordarel.gui.DoubleCellValidator;
import com.tordarel.gui.jface.viewers.CommonCellEditor;
import com.tordarel.gui.model.ElementBase;
import com.tordarel.gui.model.primitive.ExDouble;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ICellEditorValidator;
import org.eclipse.swt.widgets.Composite;

/**
 * Provides cell editor and validator for {@link ExDouble} type.
 * 
 *
 */
public class DoublePropertyToolkit extends AbstractUIPropertyToolkit {

	@Override
	public CellEditor getEditor(Composite composite) {
            return new CommonCellEditor(composite, ExDouble.class);
	}

	/**
	 * Returns custom validator
	 * @return the double validator
	 */
	@Override
	public ICellEditorValidator getValidator() {
        // The validator is built once and cached in the inherited field. A reference resolver is
        // attached only when the edited value is an ElementBase that already belongs to a graph;
        // otherwise the validator works without one.
        if(validator == null) {
        	DoubleCellValidator doubleValidator = new DoubleCellValidator(getPropertyDescriptor().getType());
        	if (getEditableValue() instanceof ElementBase && ((ElementBase) getEditableValue()).getGraph() != null) {
        		doubleValidator.setRefResolver(((ElementBase) getEditableValue()).getGraph().getRefResolver());
        	}
        	validator = doubleValidator;
        }
        
        return validator;
	}

}
