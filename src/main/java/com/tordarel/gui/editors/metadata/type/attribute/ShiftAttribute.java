/*
 * Defines the advanced "shift" attribute, checked as a Java short and defaulting to the constant
 * 0.
 */
package com.tordarel.gui.editors.metadata.type.attribute;

import com.tordarel.gui.ConstantValueSource;
import com.tordarel.gui.ValueTransformer;
import com.tordarel.gui.editors.metadata.MessageHolder;
import com.tordarel.gui.model.FieldMetadata;

import org.aldetec.util.string.StringUtils;

public class ShiftAttribute extends BaseAttribute {

    /**
     * One static source holding integer 0, shared by every field.
     */
    private static final ValueTransformer DEFAULT_VALUE = new ConstantValueSource(0); 
    
    private static final String NAME = "shift";
    
    @Override
    public String getName() {
        return NAME;
    }
    
    @Override
    public String getCategory() {
        return ADVANCED_CATEGORY;
    }
    
    @Override
    public String getDisplayName() {
        return "Shift";
    }
    
    @Override
    public MessageHolder getError(String value, FieldMetadata field) {
        // Blank text passes; otherwise the text must fit a short, -32768 to 32767, so "-5" passes
        // and "40000" fails with "not a number".
        if (!StringUtils.isBlank(value)) {
            try {
                java.lang.Short.valueOf(value);
            } catch (NumberFormatException e) {
                return new MessageHolder("not a number - " + value);
            }
        }
        return null;
    }
    
    @Override
    public ValueTransformer getDefaultValueProvider() {
        return DEFAULT_VALUE;
    }
}
