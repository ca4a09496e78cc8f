/*
 * Offers the container display names from DataFieldContainerType. The same public array drives
 * validation and defaults elsewhere.
 */
package com.tordarel.gui.editors.metadata.type.attribute.type;

import java.util.Arrays;

import org.aldetec.metadata.DataFieldContainerType;

public class ContainerType extends ChoiceAttributeType{
	
	public static final String[] displayNames = DataFieldContainerType.getDisplayNames();
	
	@Override
	protected String[] getItems() {
		// The editor receives a copy, so changes to its items cannot alter the shared public
		// array.
		return Arrays.copyOf(displayNames, displayNames.length);
	}

}
