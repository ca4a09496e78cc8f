/*
 * Defines the basic "recordSize" attribute, plain text checked as a Java short.
 */
package com.tordarel.gui.editors.metadata.type.attribute;

import com.tordarel.gui.editors.metadata.MessageHolder;
import com.tordarel.gui.model.FieldMetadata;

import org.aldetec.util.string.StringUtils;

public class RecordSizeAttribute extends BaseAttribute {

    private static final String NAME = "recordSize";
    
    @Override
    public String getName() {
        return NAME;
    }
    
    @Override
    public String getDisplayName() {
        return "Record size";
    }
    
    @Override
    public MessageHolder getError(String value, FieldMetadata field) {
        // Blank input passes; otherwise Short.valueOf must parse it, so "32767" is accepted while
        // "32768" or "1.5" fails with "not a number".
        if (!StringUtils.isBlank(value)) {
            try {
                Short.valueOf(value);
            } catch (NumberFormatException e) {
                return new MessageHolder("not a number - " + value);
            }
        }
        return null;
    }
}
