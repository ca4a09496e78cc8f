/*
 * Defines the basic "type" attribute, chosen with the DATA_TYPE cell editor and validated against
 * the names in DataTypeNameType.typeNames.
 */
package com.tordarel.gui.editors.metadata.type.attribute;

import com.tordarel.gui.editors.metadata.MessageHolder;
import com.tordarel.gui.editors.metadata.type.attribute.type.AttributeType;
import com.tordarel.gui.editors.metadata.type.attribute.type.DataTypeNameType;
import com.tordarel.gui.editors.metadata.type.attribute.type.TypeCellEditors;
import com.tordarel.gui.model.FieldMetadata;

import java.util.Arrays;

public class TypeAttribute extends BaseAttribute {

    private static final String NAME = "type";
    
    @Override
    public String getName() {
        return NAME;
    }
    
    @Override
    public String getDescription() {
        return "Clover data type";
    }
    
    @Override
    public String getDisplayName() {
        return "Type";
    }
    
    @Override
    public AttributeType getType() {
        return TypeCellEditors.DATA_TYPE;
    }
    
    @Override
    public MessageHolder getError(String value, FieldMetadata field) {
        // Unlike DecimalAttribute and BinaryNumericFormatAttribute, a null value is an error here,
        // so a field cannot leave its type unset.
        if (value == null) {
            return new MessageHolder("type not specified");
        }
        
        // Matching is exact, through List.contains and String.equals, so a value that differs only
        // in letter case is reported as unknown.
        if (!Arrays.asList(DataTypeNameType.typeNames).contains(value)) {
            return new MessageHolder("unknown field type - " + value);
        }
        return null;
    }
}
