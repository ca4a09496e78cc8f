package com.tordarel.gui.jface.dialogs;

import com.tordarel.gui.editors.mapping.modular.MappingItem;

/**
 * Mapping item compared by the text of its target.
 * 
 */
class TargetMappingItem extends MappingItem {

	/**
	 * Constructor
	 * 
	 * @param target
	 */
	public TargetMappingItem(Object target) {
		super(target, null);
	}

	/**
	 * Returns true if the mapping target matches by name. 
	 */
	@Override
	public boolean equals(Object obj) {
		// This assumes obj is a TargetMappingItem whose target, like this one's, is a NamedItem.
		// Equality compares only the target text.
		TargetMappingItem item2 = (TargetMappingItem) obj;
		return ((NamedItem) getTarget()).text.equals(((NamedItem) item2.getTarget()).text);
	}

}
