package com.tordarel.gui.editors.metadata.type.attribute;

import com.tordarel.gui.editors.metadata.MessageHolder;
import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.primitive.ExString;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class DateFormatAttribute extends DefaultValueAttribute {

	@Override
	public MessageHolder getError(String value, FieldMetadata field) {
		// A missing value is not an error.
		if (value == null) {
			return null;
		}
            // The format is read from the field's FORMAT property and the locale from its
            // DESCRIPTION property.
            ExString formatProperty = (ExString)field.getPropertyValue(AttributeConstants.FORMAT.getName());
            ExString localeProperty = (ExString)field.getPropertyValue(AttributeConstants.DESCRIPTION.getName());
            String locale = null;
            if (localeProperty != null && !localeProperty.isNull()) {
                locale = localeProperty.getValue();
            }
            String format = null;
            if (formatProperty != null && !formatProperty.isNull()) {
                format = formatProperty.getValue();
            }
            DateFormat dateFormat = null;
            // A format or locale string the JDK rejects yields no error here, so a bad pattern is
            // not reported as a parse failure.
            try {
                if (format != null) {
                    if (locale != null) {
                        dateFormat = new SimpleDateFormat(format, new Locale(locale));
                    } else {
                        dateFormat = new SimpleDateFormat(format);
                    }
                } else {
                    // With no format, the locale's MEDIUM date style is used; with neither, the
                    // JDK default date instance is used.
                    if (locale != null) {
                        dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, new Locale(locale));
                    } else {
                        dateFormat = DateFormat.getDateInstance();
                    }
                }
            }catch (IllegalArgumentException e) {
                return null;
            }
            try {
                // Only a ParseException marks the value invalid; parse may accept a prefix and
                // ignore trailing text.
                dateFormat.parse(value);
            } catch (ParseException e) {
                return new MessageHolder("cannot parse date - " + value + ", check the format attribute");
            }
        
            
        return null;
    }
}
