/*
 * Declares the record type named "mixed", which keeps RecordType's shared record attributes and
 * checks and adds only the field delimiter attribute, placed just after the record key.
 */
package com.tordarel.gui.editors.metadata.type;

import com.tordarel.gui.editors.metadata.type.attribute.AttributeConstants;
import com.tordarel.gui.editors.metadata.type.attribute.MetadataAttribute;

public class MixedType extends RecordType {
    public static final String NAME = "mixed";

    @Override
    protected MetadataAttribute[] getTypeAttributes() {
        return new MetadataAttribute[] { AttributeConstants.FIELD_DELIMITER };
    }    
    
    @Override
    protected String[] getTypeErrors() {
        return null;
    }
    
    @Override
    public String getName() {
        return NAME;
    }
}
