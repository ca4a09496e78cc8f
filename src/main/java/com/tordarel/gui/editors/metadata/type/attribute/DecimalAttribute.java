/*
 * Checks a candidate decimal value by parsing it with a NumericFormat built from the same field's
 * format and locale properties. A message is reported when parsing throws.
 */
package com.tordarel.gui.editors.metadata.type.attribute;

import com.tordarel.gui.editors.metadata.MessageHolder;
import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.primitive.ExString;

import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.aldetec.data.primitive.NumericFormat;

public class DecimalAttribute extends DefaultValueAttribute {

    @Override
    public MessageHolder getError(String value, FieldMetadata field) {
        if (value == null) {
            return null;
        }

        // Both casts assume the properties hold ExString values; any other type throws
        // ClassCastException.
        ExString formatProperty = (ExString) field.getPropertyValue(AttributeConstants.FORMAT.getName());
        ExString localeProperty = (ExString) field.getPropertyValue(AttributeConstants.LOCALE.getName());

        // A missing property and one whose value is null are both treated as unset.
        String locale = null;
        if (localeProperty != null && !localeProperty.isNull()) {
            locale = localeProperty.getValue();
        }
        String format = null;
        if (formatProperty != null && !formatProperty.isNull()) {
            format = formatProperty.getValue();
        }

        // There are four cases: the pattern with the locale's symbols, the pattern alone, the
        // locale alone, or the NumericFormat default when neither is set.
        NumericFormat numericFormat = null;
        if (format != null) {
            if (locale != null) {
                // The one-argument Locale constructor treats the whole string as a language code.
                numericFormat = new NumericFormat(format, new DecimalFormatSymbols(new Locale(locale)));
            } else {
                numericFormat = new NumericFormat(format);
            }
        } else {
            if (locale != null) {
                numericFormat = new NumericFormat(new Locale(locale));
            } else {
                numericFormat = new NumericFormat();
            }
        }

        // Any exception from parse counts as invalid, and the parsed number is discarded.
        try {
            numericFormat.parse(value);
        } catch (Exception e) {
            return new MessageHolder("cannot parse decimal - " + value + ", check the format and locale");
        }

        return null;
    }
}
