/*
 * Removes from a duplicate of the port metadata the fields named in the "randomFields" and
 * "sequenceFields" properties, and returns what is left.
 */
package com.tordarel.gui.propertytoolkit;

import com.tordarel.gui.model.primitive.ExString;

import org.eclipse.ui.views.properties.IPropertySource;
import org.aldetec.metadata.DataRecordMetadata;
import org.aldetec.util.joinKey.JoinKeyUtils;
import org.aldetec.util.string.StringUtils;

class RandomSequenceMetadataFilter implements MetadataFilter {
	
	public DataRecordMetadata filterMetadata(IPropertySource propertySource, DataRecordMetadata portMetadata) {
		DataRecordMetadata metadata = portMetadata.duplicate();
		
		// The property value must be an ExString; a null value throws NullPointerException here,
		// while an ExString holding null yields no fields.
		String rFields = ((ExString)propertySource.getPropertyValue("randomFields")).getValue();
		String randomFields[] = (rFields != null) ? StringUtils.split(rFields) : new String[0];
	
		for (int i=0; i<randomFields.length;i++) {
			// The last remaining field is never deleted by name. With one field or fewer left, the
			// record is replaced by an empty one of the same name. Example: fields a, b with a, b,
			// c listed deletes a, then empties the record for b and again for c.
			if (metadata.getNumFields() > 1) {
				// Each entry is a mapping string, and only its first item is taken as the field
				// name.
				String field = JoinKeyUtils.getMappingItemsFromMappingString(randomFields[i])[0];
				metadata.delField(field);
			} else
				metadata = new DataRecordMetadata(metadata.getName());
		}
		
		String sFields = ((ExString)propertySource.getPropertyValue("sequenceFields")).getValue();
		String sequenceFields[] = (sFields != null) ? StringUtils.split(sFields) : new String[0];
		
		for (int i=0; i<sequenceFields.length;i++) {
			if (metadata.getNumFields() > 1) {
				String field = JoinKeyUtils.getMappingItemsFromMappingString(sequenceFields[i])[0];
				metadata.delField(field);
			} else
				metadata = new DataRecordMetadata(metadata.getName());
		}
		
		return metadata;
	}
	
	
}
