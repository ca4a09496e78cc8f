/*
 * Describes the boolean Advanced attribute that records whether fields are quoted and special
 * characters escaped.
 */
package com.tordarel.gui.editors.metadata.type.attribute;

import com.tordarel.gui.ConstantValueSource;
import com.tordarel.gui.ValueTransformer;
import com.tordarel.gui.editors.metadata.type.attribute.type.AttributeEditorType;
import com.tordarel.gui.editors.metadata.type.attribute.type.TypeCellEditors;
import com.tordarel.gui.model.descriptors.FileDataDescriptor;

public class QuotingAttribute extends BaseAttribute {
	
	@Override
	public String getCategory() {
		return "Advanced";
	}
	
	/**
	 * The display name and name are read from FileDataDescriptor.quotedStringsProperty rather than
	 * written here, so this attribute's key always matches that descriptor property and follows it
	 * if it is renamed.
	 */
	@Override
	public String getDisplayName() {
		return FileDataDescriptor.quotedStringsProperty.getDisplayName();
	}
	
	@Override
	public AttributeEditorType getType() {
		return TypeCellEditors.BOOLEAN;
	}
	
	@Override
	public String getDescription() {
		return "Specifies if the fields are quoted and special characters escaped";
	}
	
	@Override
	public String getName() {
		return FileDataDescriptor.quotedStringsProperty.getName();
	}
	
	/**
	 * A single shared constant source yields false, so a field starts unquoted until quoting is
	 * switched on.
	 */
	private static final ValueTransformer defaultProvider = new ConstantValueSource(false);
	
	@Override
	public ValueTransformer getDefaultValueProvider() {
		return defaultProvider;
	}
	
}
