/*
 * Builds the record-generation editor for a component property. The output port names come from
 * the descriptor's comma-separated "outputPortName" attribute. A charset is read from a sibling
 * property of the same property source and passed to the editor. The label provider is created
 * lazily and cached, and no validator is supplied.
 */
package com.tordarel.gui.propertytoolkit;

import com.tordarel.gui.jface.viewers.AbstractTransformCellEditor;
import com.tordarel.gui.jface.viewers.RecordGenerateCellEditor;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.ElementBase;
import com.tordarel.gui.model.descriptors.BasicTypeDescriptor;
import com.tordarel.gui.model.primitive.ExString;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ICellEditorValidator;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.widgets.Composite;

public class CharsetPropertyToolkit extends AbstractUIPropertyToolkit {

	@Override
	public CellEditor getEditor(Composite parent) {
		BasicTypeDescriptor desc = getPropertyDescriptor().getType();
		// A value such as "out0,out1" gives two port names. When the attribute is absent the array
		// is null.
		java.lang.String[] outputPortsName = desc.existAttribute("outputPortName") ? desc.getStringAttribute("outputPortName").split(",") : null;
		AbstractTransformCellEditor editor = new RecordGenerateCellEditor(parent, getLabelProvider(), (ETLComponent) getEditableValue(), getPropertyDescriptor().getName(), outputPortsName, getPropertySource());

		// The sibling property's name is configurable on the descriptor and falls back to
		// "charset".
		java.lang.String charsetAttributeName = desc.getStringAttribute("charsetAttributeName", "charset");
		PropertyDescriptorItem[] props = (PropertyDescriptorItem[]) getPropertySource().getPropertyDescriptors();
		// The charset is applied only if that property is declared among the source's descriptors
		// and holds a non-null value. Otherwise the editor keeps whatever charset it starts with.
		for(PropertyDescriptorItem prop : props){
			if(prop.getPropertyDescriptor().getName().equals(charsetAttributeName)){
				ExString charset = (ExString) getPropertySource().getPropertyValue(charsetAttributeName);
				if(charset!=null && charset.getValue()!=null){
					editor.setCharset(charset.getValue());
					break;
				}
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
		// A null validator means the edited value is not checked.
		return null;
	}

}
