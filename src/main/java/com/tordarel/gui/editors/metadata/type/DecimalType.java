/*
 * Declares the field type named "decimal" and supplies the attributes specific to it: a decimal
 * value, length, scale and a binary numeric format.
 */
package com.tordarel.gui.editors.metadata.type;

import com.tordarel.gui.editors.metadata.type.attribute.AttributeConstants;
import com.tordarel.gui.editors.metadata.type.attribute.MetadataAttribute;

public class DecimalType extends SimpleFieldType {

    public static final String NAME = "decimal";

    @Override
    protected MetadataAttribute[] getTypeAttributes() {
        // DECIMAL parses values with the field's own format and locale properties, so changing
        // those properties changes which values pass.
        return new MetadataAttribute[] { 
                AttributeConstants.DECIMAL,
                AttributeConstants.LENGTH,
                AttributeConstants.SCALE,
                AttributeConstants.BINARY_NUMERIC_FORMAT_2 };
    }
    
    @Override
    protected String[] getTypeErrors() {
        return null;
    }
    
    @Override
    public String getName() {
        return NAME;
    }
}
