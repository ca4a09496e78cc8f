/*
 * Declares the field type named "long", adding a LONG attribute whose values must parse with
 * Long.valueOf and a binary long format attribute.
 */
package com.tordarel.gui.editors.metadata.type;

import com.tordarel.gui.editors.metadata.type.attribute.AttributeConstants;
import com.tordarel.gui.editors.metadata.type.attribute.MetadataAttribute;

public class LongType extends SimpleFieldType {

    public static final String NAME = "long";

    @Override
    protected MetadataAttribute[] getTypeAttributes() {
        // No length or scale is offered here, unlike DecimalType.
        return new MetadataAttribute[] { 
                AttributeConstants.LONG, 
                AttributeConstants.BINARY_LONG_FORMAT };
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
