/*
 * Validates date format strings and default date values. The outer class checks a format by asking
 * DateFormatterFactory for a formatter built with the field's locale, and adds a help icon and a
 * tooltip about the java: and joda: prefixes. The nested DefaultValue class reads the field's
 * format and locale properties, builds a java.text DateFormat from them and tries to parse the
 * default value. A default is therefore judged against whatever format is currently set on the
 * field.
 */
package com.tordarel.gui.editors.metadata.type.attribute;

import com.tordarel.gui.editors.metadata.MessageHolder;
import com.tordarel.gui.editors.metadata.type.attribute.type.AttributeType;
import com.tordarel.gui.editors.metadata.type.attribute.type.TypeCellEditors;
import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.utils.IconRegistry;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.eclipse.swt.graphics.Image;
import org.aldetec.util.formatter.DateFormatterFactory;

public class DateFormatAttribute extends FormatAttribute {

	@Override
	public AttributeType getType() {
		return TypeCellEditors.DATE_FORMAT;
	}

	@Override
	public MessageHolder getError(String value, FieldMetadata field) {
		if (value == null) {
			return null;
		}
		Locale locale = null;
		// The locale property is read from the same field being validated. new Locale(String)
		// treats the whole text as the language part. An unset or null-valued property leaves
		// locale null, and that null is passed to the factory.
		ExString localeProperty = (ExString) field.getPropertyValue(AttributeConstants.LOCALE.getName());
		if (localeProperty != null && !localeProperty.isNull()) {
			locale = new Locale(localeProperty.getValue());
		}
		try {
			// while obtaining the formatter it validates the format
			DateFormatterFactory.getFormatter(value, locale);
			// The formatter is only built as a test and is thrown away. Success alone means the
			// pattern is accepted.
			return null;
		} catch (IllegalArgumentException e) {
			return new MessageHolder("invalid date format specification");
		}
	}

	@Override
	public Image getImage() {
		return IconRegistry.getImage("icons/help_contents.gif");
	}
	
	@Override
	public String getTooltip() {
		return "Date format specifies how dates are parsed and written.\n\nTwo built-in date engines can be specified with a prefix:\njava:<format> - use standard Java date functions (default)\njoda:<format> - use JODA date library\n\nJODA is generally faster than Java but has some limitations.\nFor more information please refer to User's Guide: Graph Elements - Metadata - Date";
	}

	/**
	 * Default value of a date field, parsed with the field's format and locale.
	 */
	public static class DefaultValue extends DefaultValueAttribute {

		/**
		 * The result depends on the field's current FORMAT and LOCALE properties, so changing
		 * either can change whether the same default passes.
		 */
		@Override
		public MessageHolder getError(String value, FieldMetadata field) {
			if (value == null) {
				return null;
			}
	            // The format is read from the field's FORMAT property and the locale from its
	            // LOCALE property.
	            ExString formatProperty = (ExString)field.getPropertyValue(AttributeConstants.FORMAT.getName());
	            ExString localeProperty = (ExString)field.getPropertyValue(AttributeConstants.LOCALE.getName());
	            String locale = null;
	            if (localeProperty != null && !localeProperty.isNull()) {
	                locale = localeProperty.getValue();
	            }
	            String format = null;
	            if (formatProperty != null && !formatProperty.isNull()) {
	                format = formatProperty.getValue();
	            }
	            // There are four cases. With a format and a locale, SimpleDateFormat uses that
	            // locale. With a format only, it uses the default locale. With a locale only, the
	            // MEDIUM date style for that locale is used. With neither, the default date
	            // instance is used.
	            DateFormat dateFormat = null;
	            try {
	                if (format != null) {
	                    if (locale != null) {
	                        dateFormat = new SimpleDateFormat(format, new Locale(locale));
	                    } else {
	                        dateFormat = new SimpleDateFormat(format);
	                    }
	                } else {
	                    if (locale != null) {
	                        dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, new Locale(locale));
	                    } else {
	                        dateFormat = DateFormat.getDateInstance();
	                    }
	                }
	            }catch (IllegalArgumentException e) {
	                // A pattern that SimpleDateFormat rejects leaves the default unchecked. This
	                // includes one starting with the java: or joda: prefix, since j is not a
	                // pattern letter. The pattern itself is checked by the outer format attribute.
	                return null;
	            }
	            try {
	                // DateFormat.parse(String) reads from the start and may stop before the end.
	                // Trailing text after a valid date therefore does not cause an error.
	                dateFormat.parse(value);
	            } catch (ParseException e) {
	                return new MessageHolder("cannot parse date - " + value + ", check the format attribute");
	            }
        
            
	        return null;
	    }
	}

}
