/*
 * Defines the basic "label" attribute, whose default value provider is an AttributeValueSource
 * over AttributeConstants.NAME.
 */
package com.tordarel.gui.editors.metadata.type.attribute;

import com.tordarel.gui.AttributeValueSource;
import com.tordarel.gui.ValueTransformer;

public class LabelAttribute extends BaseAttribute {

    /**
     * Holds the default provider, not a name, and relies on AttributeConstants.NAME already being
     * set when this class initializes.
     */
    private static final ValueTransformer NAME = new AttributeValueSource(AttributeConstants.NAME);
    
    private static final String LABEL = "label";
    
    @Override
    public String getDescription() {
        return "Original name of the field";
    }
    
    @Override
    public String getDisplayName() {
        return "Label";
    }
    
    @Override
    public String getCategory() {
        return BASIC_CATEGORY;
    }
    
    @Override
    public String getName() {
        return LABEL;
    }
    
    @Override
    public ValueTransformer getDefaultValueProvider() {
        return NAME;
    }
}
