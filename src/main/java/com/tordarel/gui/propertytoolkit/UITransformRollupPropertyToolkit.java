/*
 * Builds a rollup transform cell editor for the edited component. It passes in output port names
 * from the type descriptor and a charset read from a sibling property when one exists. The text
 * label provider is created lazily, cached, and shared with the editor.
 */
package com.tordarel.gui.propertytoolkit;

import com.tordarel.gui.jface.viewers.AbstractTransformCellEditor;
import com.tordarel.gui.jface.viewers.TransformRollupCellEditor;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.ElementBase;
import com.tordarel.gui.model.descriptors.BasicTypeDescriptor;
import com.tordarel.gui.model.primitive.ExString;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.widgets.Composite;

public class UITransformRollupPropertyToolkit extends AbstractUIPropertyToolkit {

	public CellEditor getEditor(Composite parent) {
		BasicTypeDescriptor desc = getPropertyDescriptor().getType();
		String[] outputPortNames = null;
		if (getPropertyDescriptor().getType().existAttribute("outputPortName")) {
			// A comma-separated attribute such as a,b yields two port names; without the attribute
			// the editor receives null.
			outputPortNames = getPropertyDescriptor().getType().getStringAttribute("outputPortName").split(",");
		}
		AbstractTransformCellEditor editor = new TransformRollupCellEditor(parent, getLabelProvider(), 
				(ETLComponent) getEditableValue(), getPropertyDescriptor().getName(), outputPortNames, getPropertySource());
		// pass the charset to the editor if the property source has the charset property
		String charsetAttributeName = desc.getStringAttribute("charsetAttributeName", "charset");
		// Scans the source's descriptors for that name and stops at the first match. If nothing
		// matches, setCharset is never called.
		for (ElementPropertyDescriptor prop : (ElementPropertyDescriptor[]) getPropertySource().getPropertyDescriptors()) {
			if (prop.getPropertyDescriptor().getName().equals(charsetAttributeName)) {
				ExString charset = (ExString) getPropertySource().getPropertyValue(charsetAttributeName);
				editor.setCharset(charset.getValue());
				break;
			}
		}
		return editor;
	}
	

	@Override
	public ILabelProvider getLabelProvider() {
		// The provider is built on the first call and reused, so getEditor and the property view
		// share it.
		if (labelProvider == null) {
			labelProvider = new TextLabelProvider((ElementBase) getEditableValue(), 
					getPropertyDescriptor());
		}
		return labelProvider;
	}
}
