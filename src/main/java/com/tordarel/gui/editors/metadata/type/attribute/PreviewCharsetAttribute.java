/*
 * Defines the advanced "previewAttachmentCharset" attribute, displayed as "Preview Charset" and
 * chosen through the CHARSET cell editor.
 */
package com.tordarel.gui.editors.metadata.type.attribute;

import com.tordarel.gui.editors.metadata.MessageHolder;
import com.tordarel.gui.editors.metadata.type.attribute.type.AttributeType;
import com.tordarel.gui.editors.metadata.type.attribute.type.TypeCellEditors;
import com.tordarel.gui.model.FieldMetadata;

public class PreviewCharsetAttribute extends BaseAttribute {

    private static final String NAME = "previewAttachmentCharset";
    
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
        return "Preview Charset";
    }
    
    /**
     * Accepts every value, the same result BaseAttribute already gives, so charset names are not
     * checked here.
     */
    @Override
    public MessageHolder getError(String value, FieldMetadata field) {
        return null;
    }
    
    @Override
    public AttributeType getType() {
        return TypeCellEditors.CHARSET;
    }
}
