/*
 * Narrows a port's record metadata to the fields named in the component's "foreignKey" property.
 * It returns key metadata whose fields use ";" as delimiter, or null when the key definition
 * cannot be parsed against the port.
 */
package com.tordarel.gui.propertytoolkit;

import com.tordarel.gui.model.primitive.ExString;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.ui.views.properties.IPropertySource;
import org.aldetec.data.RecordKey;
import org.aldetec.exception.ComponentNotReadyException;
import org.aldetec.metadata.DataFieldMetadata;
import org.aldetec.metadata.DataRecordMetadata;
import org.aldetec.util.joinKey.JoinKeyUtils;

class ForeignKeyMetadataFilter implements MetadataFilter {
	
	private static final int ZERO_INDEX = 0;

	public DataRecordMetadata filterMetadata(IPropertySource propertySource, DataRecordMetadata portMetadata) {
		// parseHashJoinKey expects a list of metadata, so the single port metadata is wrapped in a
		// one-element list.
		List<DataRecordMetadata> inMetadata = new ArrayList<DataRecordMetadata>(1);
		inMetadata.add(portMetadata);
		String[] foreignKeys;
		try {
			/*
			 * parse the foreign key definition against the port metadata
			 */
			String[][][] tmp = JoinKeyUtils.parseHashJoinKey(((ExString)propertySource.getPropertyValue("foreignKey")).getValue(), inMetadata); 
			// Only the first group of the first entry is taken as the key field names.
			foreignKeys = tmp[ZERO_INDEX][ZERO_INDEX];
		} catch (ComponentNotReadyException e1) {
			// MetadataFieldEditorToolkit passes this null result on to its record pattern editor
			// as is.
			return null;
		}
		RecordKey foreignKey = new RecordKey(foreignKeys, portMetadata);
		foreignKey.init();
		DataRecordMetadata metadata = foreignKey.generateKeyRecordMetadata();
		for (DataFieldMetadata field : metadata) {
			field.setDelimiter(";");
		}
		return metadata;
	}
	
	
}
