/*
 * Declares the "previewAttachment" attribute, shown as "Preview attachment" under Advanced with
 * its own cell editor. getError returns null for every value, so nothing typed here is ever
 * flagged.
 */
package com.tordarel.gui.editors.metadata.type.attribute;

import com.tordarel.gui.editors.metadata.MessageHolder;
import com.tordarel.gui.editors.metadata.type.attribute.type.AttributeType;
import com.tordarel.gui.editors.metadata.type.attribute.type.TypeCellEditors;
import com.tordarel.gui.model.FieldMetadata;

/**
 * Preview attachment attribute.
 * 
 */
public class PreviewAttachmentAttribute extends BaseAttribute {

	/** Name of the property. */
	private static final String NAME = "previewAttachment";

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public String getCategory() {
		return "Advanced";
	}

	@Override
	public String getDisplayName() {
		return "Preview attachment";
	}

	/**
	 * Always null, whatever the value or field, so this attribute never reports an error.
	 */
	@Override
	public MessageHolder getError(String value, FieldMetadata field) {
		return null;
	}

	@Override
	public AttributeType getType() {
		return TypeCellEditors.PREVIEW_ATTACHMENT;
	}

}
