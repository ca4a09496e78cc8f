package com.tordarel.gui.propertytoolkit;

import com.tordarel.gui.jface.viewers.SimpleMappingCellEditor;
import com.tordarel.gui.model.ETLComponent;

import java.util.List;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;
import org.aldetec.metadata.DataRecordMetadata;

/**
 * Field mapping from the metadata of the first input port to that of the first output port.
 */
public class SimpleMappingToolkit extends AbstractUIPropertyToolkit {

	@Override
	public CellEditor getEditor(Composite composite) {
		ETLComponent component = (ETLComponent) getEditableValue();
		// Only the first input and the first output metadata are passed; other ports are not
		// shown.
		return new SimpleMappingCellEditor(composite, getLabelProvider(), first(component.getInMetadata()), first(component.getOutMetadata()));
	}

	/**
	 * A null or empty list gives null instead of throwing.
	 */
	private static DataRecordMetadata first(List<DataRecordMetadata> metadata) {
		return metadata == null || metadata.isEmpty() ? null : metadata.get(0);
	}

}
