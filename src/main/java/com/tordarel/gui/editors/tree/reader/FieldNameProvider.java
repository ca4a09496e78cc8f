package com.tordarel.gui.editors.tree.reader;

public interface FieldNameProvider {
	/**
	 * Returns a CTL field name associated with the given textual element.
	 * @param textElement
	 * @return name of the associated CTL field
	 */
	public String toCloverFieldName(Object textElement);

	public String getFieldName();
}
