/*
 * Describes a boolean "locked" attribute edited with the boolean choice editor and filed under
 * Advanced. Because isVisible returns false, it is kept out of the visible attribute list while
 * still having a name, an editor and a description.
 */
package com.tordarel.gui.editors.metadata.type.attribute;

import com.tordarel.gui.editors.metadata.type.attribute.type.AttributeEditorType;
import com.tordarel.gui.editors.metadata.type.attribute.type.TypeCellEditors;

public class LockedAttribute extends BaseAttribute {
	
	@Override
	public String getName() {
		return "locked";
	}
	
	@Override
	public String getDescription() {
		return "Specifies the lock state of an element";
	}
	
	@Override
	public String getDisplayName() {
		return "Locked";
	}
	
	@Override
	public AttributeEditorType getType() {
		return TypeCellEditors.BOOLEAN;
	}
	
	@Override
	public String getCategory() {
		return "Advanced";
	}
	
	@Override
	public boolean isVisible() {
		return false;
	}
	
}
