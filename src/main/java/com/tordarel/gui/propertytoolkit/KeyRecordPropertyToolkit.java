/*
 * Builds an editor for partition key ranges. It reads the component's first input metadata and the
 * field names split from the "partitionKey" property. RecordKey then turns these into key-record
 * metadata, and a RangeCellEditor is sized by the number of output connectors. When either the
 * input metadata or the key is missing, a plain string editor is returned instead.
 */
package com.tordarel.gui.propertytoolkit;

import com.tordarel.gui.jface.viewers.CommonCellEditor;
import com.tordarel.gui.jface.viewers.RangeCellEditor;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.primitive.ExString;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;
import org.aldetec.data.RecordKey;
import org.aldetec.metadata.DataRecordMetadata;
import org.aldetec.util.string.StringUtils;

/**
 * This metadata editor depends on "partitionKey" attribute. 
 * Allows to specify key range to each output port of a parallel component. 
 * 
 *
 */
public class KeyRecordPropertyToolkit extends AbstractUIPropertyToolkit {
	private static final String ADJUSTABLE_ATTRIBUTE = "adjustable";
	
	@Override
	public CellEditor getEditor(Composite composite) {
		
		DataRecordMetadata inMetadata = null;
		ETLComponent component = (ETLComponent) getEditableValue();

		//get input metadata
		if (component.getInMetadata().size() > 0) {
			inMetadata = component.getInMetadata().get(0);
		}
		
		//get partition key
		String[] keys = null;
		if (getPropertySource().isPropertySet("partitionKey")) {
			keys = StringUtils.split(((ExString)getPropertySource().getPropertyValue("partitionKey")).getValue());
		}
		
		// For example, a component with no input metadata, or with "partitionKey" unset, gets the
		// plain string editor.
		if (inMetadata == null || keys == null) {
			return new CommonCellEditor(composite, String.class);
		}

		RecordKey recordKey = new RecordKey(keys, inMetadata);
		recordKey.init();
		DataRecordMetadata keyMetadata = recordKey.generateKeyRecordMetadata();

 		RangeCellEditor metadataEditor = 
 			new RangeCellEditor(composite, keyMetadata, component.getOutputConnectors().size());
		// The "adjustable" attribute of the type descriptor defaults to false when it is absent.
		boolean defaultValue = getPropertyDescriptor().getType().getBooleanAttribute(ADJUSTABLE_ATTRIBUTE, false);
        metadataEditor.setAdjustable(defaultValue);

		return metadataEditor;
	}
}
