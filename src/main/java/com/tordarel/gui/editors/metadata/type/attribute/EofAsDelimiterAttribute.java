/*
 * Defines the advanced boolean "eofAsDelimiter" attribute, edited with the BOOLEAN cell editor and
 * defaulting to false instead of BaseAttribute's null provider.
 */
package com.tordarel.gui.editors.metadata.type.attribute;

import com.tordarel.gui.ConstantValueSource;
import com.tordarel.gui.ValueTransformer;
import com.tordarel.gui.editors.metadata.type.attribute.type.AttributeType;
import com.tordarel.gui.editors.metadata.type.attribute.type.TypeCellEditors;

public class EofAsDelimiterAttribute extends BaseAttribute {

    /**
     * Static, so one constant false source serves every instance and field.
     */
    private static final ValueTransformer DEFAULT_PROVIDER = new ConstantValueSource(false); 
    
    @Override
    public String getName() {
        return "eofAsDelimiter";
    }
    
    @Override
    public String getCategory() {
        return ADVANCED_CATEGORY;
    }
    
    @Override
    public String getDescription() {
        return "EOF is used as a delimiter";
    }
    
    @Override
    public String getDisplayName() {
        return "EOF as delimiter";
    }
    
    @Override
    public AttributeType getType() {
        return TypeCellEditors.BOOLEAN;
    }
    
    /**
     * Callers get the same shared object on each call.
     */
    @Override
    public ValueTransformer getDefaultValueProvider() {
        return DEFAULT_PROVIDER;
    }
}
