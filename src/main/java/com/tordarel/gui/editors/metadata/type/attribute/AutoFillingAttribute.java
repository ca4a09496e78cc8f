/*
 * Describes the advanced "auto_filling" attribute, edited with the AUTO_FILLING cell editor. It
 * keeps BaseAttribute's defaults, so every value passes validation, no default value provider is
 * given and the attribute stays visible.
 */
package com.tordarel.gui.editors.metadata.type.attribute;

import com.tordarel.gui.editors.metadata.type.attribute.type.AttributeType;
import com.tordarel.gui.editors.metadata.type.attribute.type.TypeCellEditors;

public class AutoFillingAttribute extends BaseAttribute {

    private static final String NAME = "auto_filling";
    
    @Override
    public String getCategory() {
        return ADVANCED_CATEGORY;
    }
    
    @Override
    public String getDescription() {
        return "Specifies how will be the attribute filled automatically";
    }
    
    @Override
    public String getDisplayName() {
        return "Autofilling";
    }
    
    @Override
    public String getName() {
        return NAME;
    }
    
    @Override
    public AttributeType getType() {
        return TypeCellEditors.AUTO_FILLING;
    }
}
