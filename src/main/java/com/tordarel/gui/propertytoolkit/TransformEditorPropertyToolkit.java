/*
 * Opens a transform cell editor for an ETL component. The target output ports come from the
 * comma-separated "outputPortName" attribute. A charset is passed on when the property source
 * declares the charset property.
 */
package com.tordarel.gui.propertytoolkit;

import com.tordarel.gui.jface.viewers.AbstractTransformCellEditor;
import com.tordarel.gui.jface.viewers.TransformCellEditor;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.ElementBase;
import com.tordarel.gui.model.descriptors.BasicTypeDescriptor;
import com.tordarel.gui.model.primitive.ExString;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ICellEditorValidator;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.widgets.Composite;

public class TransformEditorPropertyToolkit extends AbstractUIPropertyToolkit {

	@Override
	public CellEditor getEditor(Composite composite) {
		BasicTypeDescriptor desc=getPropertyDescriptor().getType();
		String[] outputPortsName=null;
		if(desc.existAttribute("outputPortName")){
			// For example, "0,2" gives ["0","2"]. The split does not trim spaces, so "0, 2" gives
			// "0" and " 2". When the attribute is absent, the list stays null.
			outputPortsName=desc.getStringAttribute("outputPortName").split(",");
		}
		AbstractTransformCellEditor editor = new TransformCellEditor(composite, getLabelProvider(), 
				(ETLComponent) getEditableValue(), getPropertyDescriptor().getName(), outputPortsName, false, null, getPropertySource());
		
		// The name of the charset property comes from "charsetAttributeName", or is "charset" when
		// that attribute is absent.
		String charsetAttributeName = desc.getStringAttribute("charsetAttributeName", "charset"); 
		
		// The charset is set only when a descriptor with that name exists, and the first match
		// ends the search. The cast needs the property source to return an
		// ElementPropertyDescriptor array.
		for (ElementPropertyDescriptor prop : (ElementPropertyDescriptor[])getPropertySource().getPropertyDescriptors()) {
			if (prop.getPropertyDescriptor().getName().equals(charsetAttributeName)) {
				ExString charset = (ExString)getPropertySource().getPropertyValue(charsetAttributeName);
				editor.setCharset(charset.getValue());
				break;
			}
		}
		return editor;
	}
	
	@Override
	public ILabelProvider getLabelProvider() {
		if (labelProvider == null) {
			labelProvider = new DelimitedTextLabelProvider((ElementBase) getEditableValue(), getPropertyDescriptor());
		}
		
		return labelProvider;
	}

	@Override
	public ICellEditorValidator getValidator() {
		// Returning null gives the cell editor no validator at all.
		return null;
	}

}
