/*
 * Supplies the cell editor, label provider and validator for a transformation property of a
 * component. getEditor collects the current values of the dbConnection, sqlQuery and lookupTable
 * properties. It also reads the output port names, port index shifting and the charset property
 * name from the type descriptor, and passes all of these to a TransformCellEditor. Labels come
 * from TextLabelProvider, and getValidator returns null.
 */
package com.tordarel.gui.propertytoolkit;

import com.tordarel.gui.jface.viewers.TransformCellEditor;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.ElementBase;
import com.tordarel.gui.model.descriptors.BasicTypeDescriptor;
import com.tordarel.gui.model.primitive.ExString;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ICellEditorValidator;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.widgets.Composite;

public class TransformToolkit extends AbstractUIPropertyToolkit {

	/**
	 * The values of these properties are copied into the map handed to the editor; a property with
	 * no value is stored as null.
	 */
	private String[] connectionPropertyNames = new String[] { "dbConnection", "sqlQuery", "lookupTable"};
	
	@Override
	public CellEditor getEditor(Composite parent) {
		BasicTypeDescriptor desc = getPropertyDescriptor().getType();
		String[] outputPortsName=null;
		boolean shiftPortIndexing = false;
		Map <String, ExString> actualProperties = new HashMap <String, ExString>();
		for (String componentProperty : connectionPropertyNames) {
			ExString propValue = (ExString) getPropertySource().getPropertyValue(componentProperty);
			actualProperties.put(componentProperty, propValue);
		}
		
		if (desc.existAttribute("outputPortName")){
			// The attribute is a comma-separated list, so "0,1" becomes {"0", "1"}. Without the
			// attribute the editor receives null.
			outputPortsName =desc.getStringAttribute("outputPortName").split(",");
		}
		
		if (desc.existAttribute("shiftPortIndexing")){
			shiftPortIndexing =desc.getBooleanAttribute("shiftPortIndexing");
		}
		
		TransformCellEditor editor = new TransformCellEditor(parent, getLabelProvider(),(ETLComponent) getEditableValue(), getPropertyDescriptor().getName(), outputPortsName, shiftPortIndexing, actualProperties, getPropertySource());
		
		// This is the name of the property that holds the charset: "charset" unless the descriptor
		// names another.
		String charsetAttributeName = desc.getStringAttribute("charsetAttributeName","charset");
		
		ElementPropertyDescriptor[] props = (ElementPropertyDescriptor[]) getPropertySource().getPropertyDescriptors();
		// setCharset is called only when some descriptor carries that name; otherwise the editor's
		// charset is left untouched.
		for (ElementPropertyDescriptor prop : props){
			if (prop.getPropertyDescriptor().getName().equals(charsetAttributeName)){
				ExString charset = (ExString) getPropertySource().getPropertyValue(charsetAttributeName);
				editor.setCharset(charset.getValue());
				break;
			}
		}
		
		return editor;
	}

	@Override
	public ILabelProvider getLabelProvider() {
		if (labelProvider == null) {
			labelProvider = new TextLabelProvider((ElementBase)getEditableValue(), getPropertyDescriptor());
		}
		return labelProvider;
	}

	@Override
	public ICellEditorValidator getValidator() {
		return null;
	}
}
