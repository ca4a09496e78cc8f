/*
 * Validates a value as a Java long.
 */
package com.tordarel.gui.editors.metadata.type.attribute;

import com.tordarel.gui.editors.metadata.MessageHolder;
import com.tordarel.gui.model.FieldMetadata;

import org.aldetec.util.string.StringUtils;

public class LongAttribute extends DefaultValueAttribute {

    @Override
    public MessageHolder getError(String value, FieldMetadata field) {
        // Blank text passes; otherwise Long.valueOf must accept it, so "12" passes while "12.5" or
        // "9223372036854775808" fails.
        if (!StringUtils.isBlank(value)) {
            try {
                Long.valueOf(value);
            } catch (NumberFormatException e) {
                return new MessageHolder("not a long - " + value);
            }
        }
        return null;
    }
}
