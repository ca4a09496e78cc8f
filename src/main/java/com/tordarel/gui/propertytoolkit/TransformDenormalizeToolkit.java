package com.tordarel.gui.propertytoolkit;

import com.tordarel.gui.jface.viewers.DenormalizeTransformCellEditor;
import com.tordarel.gui.model.ETLComponent;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;

/**
 * Edits the denormalizer transformation of a component; the type attribute "outputPortName" names the
 * output ports (comma separated) whose metadata the editor shows.
 */
public class TransformDenormalizeToolkit extends TransformEditorPropertyToolkit {

	@Override
	public CellEditor getEditor(Composite composite) {
		// E.g. "0,1" gives ports "0" and "1"; spaces around commas are kept, and no attribute
		// passes null.
		String ports = getPropertyDescriptor().getType().getStringAttribute("outputPortName", null);
		return new DenormalizeTransformCellEditor(composite, getLabelProvider(), (ETLComponent) getEditableValue(),
				getPropertyDescriptor().getName(), ports == null ? null : ports.split(","), getPropertySource());
	}

}
