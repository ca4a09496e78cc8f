package com.tordarel.gui;

import java.util.Iterator;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.aldetec.component.tree.writer.model.design.MappingProperty;
import org.aldetec.metadata.DataFieldMetadata;

public class FieldNameListConverter extends MappingDropHandler {

	public FieldNameListConverter(MappingProperty property, MappingPropertySource<?> propertyProvider) {
		super(property, propertyProvider);
	}

	/**
	 * Joins the names of the dropped fields with ";".
	 */
	@Override
	public String getDropValue(IStructuredSelection selection) {
		// Items that are not data fields are skipped.
		StringBuilder listBuilder = new StringBuilder();
		for (Iterator<?> it = selection.iterator(); it.hasNext();) {
			Object drop = it.next();
			if (drop instanceof DataFieldMetadata) {
				listBuilder.append(((DataFieldMetadata) drop).getName());
				listBuilder.append(";");
			}

		}
		if (listBuilder.length() > 0) // not to return a delimiter alone in case no suitable dragged objects are found
		{
			// Drops the trailing delimiter: fields a and b give "a;b".
			return listBuilder.substring(0, listBuilder.length() - 1);
		} else {
			// null rather than "" when the selection contains no fields.
			return null;
		}
	}

}
