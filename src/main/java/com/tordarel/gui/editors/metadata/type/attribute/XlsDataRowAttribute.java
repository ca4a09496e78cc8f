/*
 * Declares the attribute whose name and display name come from FileDataDescriptor's
 * sample-data-row property, so it matches that descriptor. It is edited as an integer under
 * Advanced, and its description calls the value a zero-based row index.
 */
package com.tordarel.gui.editors.metadata.type.attribute;

import com.tordarel.gui.editors.metadata.type.attribute.type.AttributeType;
import com.tordarel.gui.editors.metadata.type.attribute.type.TypeCellEditors;
import com.tordarel.gui.model.descriptors.FileDataDescriptor;

public class XlsDataRowAttribute extends BaseAttribute {

	/**
	 * Read once when the class is initialised; getName returns this stored value from then on.
	 */
	private static final String NAME = FileDataDescriptor.previewAttachmentSampleDataRowProperty.getName();

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public String getCategory() {
		return "Advanced";
	}

	@Override
	public String getDescription() {
		return "Number of row (zero-based) with data (metadata types) for metadata exctracted from xls file";
	}

	@Override
	public String getDisplayName() {
		return FileDataDescriptor.previewAttachmentSampleDataRowProperty.getDisplayName();
	}

	@Override
	public AttributeType getType() {
		return TypeCellEditors.INTEGER;
	}
	
}
