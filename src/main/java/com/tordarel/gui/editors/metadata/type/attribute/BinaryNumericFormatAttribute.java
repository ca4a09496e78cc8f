/*
 * Validates the format text of a numeric field. Ordinary format strings pass, but binary formats
 * are accepted only when they are floating point.
 */
package com.tordarel.gui.editors.metadata.type.attribute;

import com.tordarel.gui.editors.metadata.MessageHolder;
import com.tordarel.gui.editors.metadata.type.attribute.type.AttributeType;
import com.tordarel.gui.editors.metadata.type.attribute.type.TypeCellEditors;
import com.tordarel.gui.model.FieldMetadata;

import org.aldetec.metadata.BinaryFormat;

public class BinaryNumericFormatAttribute extends FormatAttribute {

    @Override
    public AttributeType getType() {
        return TypeCellEditors.BINARY_FORMAT;
    }
    
    @Override
    public MessageHolder getError(String value, FieldMetadata field) {
        // An unset value is always accepted.
        if (value == null) {
            return null;
        }
        
        // Text that BinaryFormat does not recognise as binary is allowed to pass.
        if (BinaryFormat.isBinaryFormat(value)) {
            BinaryFormat format = null;
            // fromFormatStr may still reject text that isBinaryFormat accepted, and that gives the
            // same message as a binary format of the wrong kind.
            try {
                format = BinaryFormat.fromFormatStr(value);
            } catch (IllegalArgumentException iae) {
                return new MessageHolder("invalid binary numeric format specification"); 
            }
            
            // only floating point binary formats are accepted
            switch (format) {
            case FLOAT_BIG_ENDIAN:
            case FLOAT_LITTLE_ENDIAN:
            case DOUBLE_BIG_ENDIAN:
            case DOUBLE_LITTLE_ENDIAN:
                break;

            // Every other BinaryFormat constant is refused.
            default:
                return new MessageHolder("invalid binary numeric format specification"); 
            }
        }

        return null;
    }
}
