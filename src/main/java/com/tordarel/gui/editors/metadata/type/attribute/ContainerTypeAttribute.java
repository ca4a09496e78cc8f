/*
 * Defines the container-type attribute of a metadata field, edited through the container type
 * choice editor. Validation and the default value both read ContainerType.displayNames, the same
 * array that feeds the combo items. A missing value passes, and any string not found in that array
 * is rejected. As a result the editor, the validator and the default stay in step as long as all
 * three use displayNames.
 */
package com.tordarel.gui.editors.metadata.type.attribute;

import com.tordarel.gui.ConstantValueSource;
import com.tordarel.gui.ValueTransformer;
import com.tordarel.gui.editors.metadata.MessageHolder;
import com.tordarel.gui.editors.metadata.type.attribute.type.AttributeEditorType;
import com.tordarel.gui.editors.metadata.type.attribute.type.ContainerType;
import com.tordarel.gui.editors.metadata.type.attribute.type.TypeCellEditors;
import com.tordarel.gui.model.FieldMetadata;

import java.util.Arrays;

public class ContainerTypeAttribute extends BaseAttribute {
	
	private static final String name = "containerType";
	
	@Override
	public String getName() {
		return name;
	}
	
	@Override
	public String getDescription() {
		return "single value, list or map";
	}
	
	@Override
	public String getDisplayName() {
		return "Container type";
	}
	
	@Override
	public AttributeEditorType getType() {
		return TypeCellEditors.CONTAINER_TYPE;
	}
	
	@Override
	public MessageHolder getError(String value, FieldMetadata field) {
		if (value == null) {
			return null;
		}
		// The comparison is an exact, case-sensitive match against every display name, and the
		// FieldMetadata argument plays no part in it.
		if (!Arrays.asList(ContainerType.displayNames).contains(value)) {
			return new MessageHolder("unknown field container type - " + value);
		}
		return null;
	}
	
	/**
	 * One constant source is shared by all instances, and the default is whichever display name
	 * comes first in the array.
	 */
	private static final ValueTransformer defaultProvider = new ConstantValueSource(ContainerType.displayNames[0]);
	
	@Override
	public ValueTransformer getDefaultValueProvider() {
		return defaultProvider;
	}

}
