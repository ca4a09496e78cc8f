/*
 * Defines the advanced record-key attribute as free text. Its name and display name come from
 * FileDataDescriptor's key field names property, so RecordType's RECORD_KEY entry follows that
 * property.
 */
package com.tordarel.gui.editors.metadata.type.attribute;

import com.tordarel.gui.editors.metadata.type.attribute.type.AttributeType;
import com.tordarel.gui.editors.metadata.type.attribute.type.TypeCellEditors;
import com.tordarel.gui.model.descriptors.FileDataDescriptor;

public class RecordKeyAttribute extends BaseAttribute {

    @Override
    public String getCategory() {
        return ADVANCED_CATEGORY;
    }
    
    @Override
    public String getName() {
        return FileDataDescriptor.keyFieldNamesProperty.getName();
    }
    
    @Override
    public String getDescription() {
        return "Fields giving a record key";
    }
    
    @Override
    public String getDisplayName() {
        return FileDataDescriptor.keyFieldNamesProperty.getDisplayName();
    }
    
    /**
     * Returns TEXT explicitly, matching BaseAttribute; key field names are not validated here.
     */
    @Override
    public AttributeType getType() {
        return TypeCellEditors.TEXT;
    }
}
