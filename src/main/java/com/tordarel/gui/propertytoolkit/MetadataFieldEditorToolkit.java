/*
 * Picks a cell editor for a record pattern property. It reads the metadata on one of the
 * component's ports and may narrow it with a filter chosen by component type. The result goes to a
 * RecordPatternCellEditor, or a plain String CommonCellEditor is used when no metadata could be
 * read.
 */
package com.tordarel.gui.propertytoolkit;

import com.tordarel.gui.jface.viewers.CommonCellEditor;
import com.tordarel.gui.jface.viewers.RecordPatternCellEditor;
import com.tordarel.gui.model.Connector;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.MetadataException;
import com.tordarel.gui.model.Port;
import com.tordarel.gui.model.descriptors.BasicTypeDescriptor;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;
import org.aldetec.metadata.DataRecordMetadata;

public class MetadataFieldEditorToolkit extends AbstractUIPropertyToolkit {

	@Override
	public CellEditor getEditor(Composite parent) {
		DataRecordMetadata metadata = null;
		ETLComponent component = (ETLComponent) getEditableValue();
		
		Port port = null;
		BasicTypeDescriptor type = getPropertyDescriptor().getType();
		// An "outputPortName" attribute selects an output port; otherwise the input port named by
		// "inputPortName" is used, with "0" passed as its default.
		if (type.existAttribute("outputPortName")) {
			port = component.getOutputPort(type.getStringAttribute("outputPortName")); 
		} else {
			port = component.getInputPort(type.getStringAttribute("inputPortName", "0"));
		}
		
		if (port != null) {
			Connector conn = port.getConnector();
			
			if (conn != null) {
				GraphMetadata meta = conn.getMetadata();
			
				if (meta != null) {
					try {
						metadata = meta.getMetadata();
					} catch (MetadataException e) {
						// After the stack trace is printed, metadata stays null, which leads to
						// the String editor below.
						e.printStackTrace();
					}
				}
			}
		}
		
		MetadataFilter metadataFilter = null;
		DataRecordMetadata filteredMetadata = null;
		
		// "DATA_GENERATOR" gets the random/sequence filter and "CHECK_FOREIGN_KEY" the foreign key
		// filter; every other type stays unfiltered.
		if (component.getType().getValue().equals("DATA_GENERATOR"))
			metadataFilter = new RandomSequenceMetadataFilter();
		
		if (component.getType().getValue().equals("CHECK_FOREIGN_KEY"))
			metadataFilter = new ForeignKeyMetadataFilter();
		
		// The filter runs only on metadata that was actually read. A null result, such as
		// ForeignKeyMetadataFilter gives for an unparsable key, is handed to the editor as is.
		if (metadata != null && metadataFilter != null) {
			filteredMetadata = metadataFilter.filterMetadata(getPropertySource(), metadata); 
		}
		
		if (metadata != null) {
			// Other component types reach this with filteredMetadata null and use the read metadata.
			return new RecordPatternCellEditor(parent, metadataFilter != null ? filteredMetadata : metadata);
		} else {
			return new CommonCellEditor(parent, String.class);
		}
	}
}
