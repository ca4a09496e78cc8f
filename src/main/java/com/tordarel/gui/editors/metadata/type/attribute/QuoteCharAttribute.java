/*
 * Defines the advanced quote-character attribute, edited with the CHARACTER cell editor. It takes
 * its name and display name from FileDataDescriptor's quote character property, so both stay
 * aligned with that property.
 */
package com.tordarel.gui.editors.metadata.type.attribute;

import com.tordarel.gui.ConstantValueSource;
import com.tordarel.gui.ValueTransformer;
import com.tordarel.gui.editors.metadata.type.attribute.type.AttributeType;
import com.tordarel.gui.editors.metadata.type.attribute.type.TypeCellEditors;
import com.tordarel.gui.model.descriptors.FileDataDescriptor;
import com.tordarel.gui.model.descriptors.TypeDescriptors;

public class QuoteCharAttribute extends BaseAttribute {
    
    /**
     * Computed once when the class initializes, from the display value at index 0 of the reader
     * quote-character type, and then shared by all fields.
     */
    private static final ValueTransformer DEFAULT_PROVIDER = new ConstantValueSource(TypeDescriptors.READER_QUOTE_CHAR_TYPE.getDisplayValue(0));
    
    @Override
    public String getCategory() {
        return ADVANCED_CATEGORY;
    }
    
    /**
     * Read from the descriptor on every call rather than cached.
     */
    @Override
    public String getName() {
        return FileDataDescriptor.quoteCharProperty.getName();
    }
    
    @Override
    public String getDescription() {
        return "Character enclosing strings containing characters that should not be interpretted as delimiters";
    }
    
    @Override
    public String getDisplayName() {
        return FileDataDescriptor.quoteCharProperty.getDisplayName();
    }
    
    @Override
    public AttributeType getType() {
        return TypeCellEditors.CHARACTER;
    }
    
    @Override
    public ValueTransformer getDefaultValueProvider() {
        return DEFAULT_PROVIDER;
    }
}
