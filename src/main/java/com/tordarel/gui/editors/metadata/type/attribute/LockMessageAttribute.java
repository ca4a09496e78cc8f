/*
 * Defines the advanced text attribute "lockMessage", which RecordType lists right after LOCKED.
 */
package com.tordarel.gui.editors.metadata.type.attribute;

import com.tordarel.gui.editors.metadata.type.attribute.type.AttributeType;
import com.tordarel.gui.editors.metadata.type.attribute.type.TypeCellEditors;

public class LockMessageAttribute extends BaseAttribute {
    
    @Override
    public String getName() {
        return "lockMessage";
    }
    
    @Override
    public String getDescription() {
        return "Specifies the lock message of an element";
    }
    
    @Override
    public String getDisplayName() {
        return "Lock message";
    }
    
    /**
     * Returns TEXT, the same editor BaseAttribute gives.
     */
    @Override
    public AttributeType getType() {
        return TypeCellEditors.TEXT;
    }
    
    @Override
    public String getCategory() {
        return ADVANCED_CATEGORY;
    }
    
    /**
     * It stays in RecordType's attribute list but reports itself as hidden, overriding
     * BaseAttribute's true.
     */
    @Override
    public boolean isVisible() {
        return false;
    }

}
