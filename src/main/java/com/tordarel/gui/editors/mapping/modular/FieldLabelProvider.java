package com.tordarel.gui.editors.mapping.modular;

import org.eclipse.swt.graphics.Font;
import org.aldetec.metadata.DataFieldMetadata;

/**
 * Labels elements that must be DataFieldMetadata; other types fail with ClassCastException.
 */
public class FieldLabelProvider implements MappingLabelProvider {
	
	private boolean showType = true;

	/**
	 * Creates a new instance which shows also field type.
	 */
	public FieldLabelProvider() {
		this(true);
	}
	
	/**
	 * @param showType if true, field type will be show in parentheses after field name, e.g. field1 (String)
	 */
	public FieldLabelProvider(boolean showType) {
		this.showType = showType;
	}
	
	@Override
	public Font getFont(Object element) {
		return null;
	}

	public String getName(Object element) {
		return ((DataFieldMetadata) element).getName();
	}

	@Override
	public String getText(Object element) {
		// For example "field1 (String)" when showType is true, otherwise only "field1".
		return showType ? getName(element) + " (" + ((DataFieldMetadata) element).getTypeAsString() + ")" : getName(element);
	}

}
