/*
 * Builds a control-script cell editor for a component. The editor receives the record metadata of
 * whatever is connected to input port "0", and the value is shown with a
 * DelimitedTextLabelProvider.
 */
package com.tordarel.gui.propertytoolkit;

import com.tordarel.gui.jface.viewers.ControlScriptCellEditor;
import com.tordarel.gui.model.Connector;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.ElementBase;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.MetadataException;
import com.tordarel.gui.model.Port;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.widgets.Composite;
import org.aldetec.metadata.DataRecordMetadata;

public class InputMetadataEditorToolkit extends AbstractUIPropertyToolkit {

	@Override
	public CellEditor getEditor(Composite parent) {
		// Stays null when the port, its connector or its metadata is missing, and also when
		// reading fails, because the MetadataException is swallowed; the editor is still created,
		// with null metadata.
		DataRecordMetadata metadata = null;
		// The editable value must be an ETLComponent, otherwise this cast throws
		// ClassCastException.
		ETLComponent component = (ETLComponent)getEditableValue();
		
		Port port = component.getInputPort("0");
		
		if (port != null) {
			Connector conn = port.getConnector();
			
			if (conn != null) {
				GraphMetadata meta = conn.getMetadata();
			
				if (meta != null) {
					try {
						metadata = meta.getMetadata();
					} catch (MetadataException e) {
					}
				}
			}
		}
		
		return new ControlScriptCellEditor(parent, getLabelProvider(), getPropertySource(), metadata);
	}

	@Override
	public ILabelProvider getLabelProvider() {
		if (labelProvider == null) {
			labelProvider = new DelimitedTextLabelProvider((ElementBase)getEditableValue(), getPropertyDescriptor());
		}
		
		return labelProvider;
	}

}
