/*
 * Gives metadata attributes default behaviour, so subclasses override only what differs. The
 * defaults are the basic category, no description, a display name equal to the internal name,
 * plain text editing, no validation error, no image, tooltip or default provider, and visible.
 */
package com.tordarel.gui.editors.metadata.type.attribute;

import com.tordarel.gui.ValueTransformer;
import com.tordarel.gui.editors.metadata.MessageHolder;
import com.tordarel.gui.editors.metadata.type.attribute.type.AttributeType;
import com.tordarel.gui.editors.metadata.type.attribute.type.TypeCellEditors;
import com.tordarel.gui.model.FieldMetadata;

import org.eclipse.swt.graphics.Image;

public abstract class BaseAttribute implements MetadataAttribute {
    
    public static final String BASIC_CATEGORY = "Basic";
    public static final String ADVANCED_CATEGORY = "Advanced";
    public static final String CUSTOM_CATEGORY = "Custom";
    
    /**
     * Puts the three categories in order, with basic first.
     */
    public static final String[] CATEGORY_ORDER = { BASIC_CATEGORY, ADVANCED_CATEGORY, CUSTOM_CATEGORY };
    
    @Override
    public String getCategory() {
        return BASIC_CATEGORY;
    }
    
    @Override
    public String getDescription() {
        return null;
    }

    /**
     * A subclass that overrides only getName shows its internal name as the label.
     */
    @Override
    public String getDisplayName() {
        return getName();
    }

    @Override
    public AttributeType getType() {
        return TypeCellEditors.TEXT;
    }
    
    /**
     * Null means the value is acceptable; the subclasses that validate return a MessageHolder only
     * on failure.
     */
    @Override
    public MessageHolder getError(String value, FieldMetadata field) {
        return null;
    }
    
    @Override
    public Image getImage() {
        return null;
    }
    
    @Override
    public String getTooltip() {
        return null;
    }
    
    @Override
    public String toString() {
        return getName();
    }
    
    @Override
    public ValueTransformer getDefaultValueProvider() {
        return null;
    }
    
    @Override
    public boolean isVisible() {
        return true;
    }
}
