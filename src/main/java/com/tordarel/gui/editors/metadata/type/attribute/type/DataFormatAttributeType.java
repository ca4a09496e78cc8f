/*
 * Supplies the fixed list of format names that the inherited choice type reads through getItems.
 */
package com.tordarel.gui.editors.metadata.type.attribute.type;

public class DataFormatAttributeType extends ChoiceAttributeType {

    public static final String[] FORMAT_NAMES = new String[] {
            "delimited", "fixed", "mixed"
        };
    
    @Override
    protected String[] getItems() {
		return FORMAT_NAMES;
	}
        
}
