package com.tordarel.gui.editors.metadata.type.attribute;

import com.tordarel.gui.editors.metadata.MessageHolder;
import com.tordarel.gui.editors.metadata.type.attribute.type.AttributeType;
import com.tordarel.gui.editors.metadata.type.attribute.type.TypeCellEditors;
import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.utils.IconRegistry;

import java.util.Locale;

import org.eclipse.swt.graphics.Image;
import org.aldetec.util.formatter.DateFormatterFactory;

public class DateFormatAttribute extends FormatAttribute {

	@Override
	public AttributeType getType() {
		return TypeCellEditors.DATE_FORMAT;
	}

	/**
	 * Null is accepted. Any other value is checked by building a formatter from it.
	 */
	@Override
	public MessageHolder getError(String value, FieldMetadata field) {
		if (value == null) {
			return null;
		}
		Locale locale = null;
		ExString localeProperty = (ExString) field.getPropertyValue(AttributeConstants.DESCRIPTION.getName());
		if (localeProperty != null && !localeProperty.isNull()) {
			locale = new Locale(localeProperty.getValue());
		}
		try {
			// while obtaining the formatter it validates the format
			DateFormatterFactory.getFormatter(value, locale);
			return null;
		} catch (IllegalArgumentException e) {
			return new MessageHolder("invalid date format specification");
		}
	}

	/**
	 * The help icon goes with the tooltip that explains the java: and joda: prefixes.
	 */
	@Override
	public Image getImage() {
		return IconRegistry.getImage("icons/help_contents.gif");
	}
	
	@Override
	public String getTooltip() {
		return "Date format specifies how dates are parsed and written.\n\nTwo built-in date engines can be specified with a prefix:\njava:<format> - use standard Java date functions (default)\njoda:<format> - use JODA date library\n\nJODA is generally faster than Java but has some limitations.\nFor more information please refer to User's Guide: Graph Elements - Metadata - Date";
	}

}
