package com.tordarel.gui.handlers;

import org.eclipse.core.commands.AbstractParameterValueConverter;
import org.eclipse.core.commands.ParameterValueConversionException;

/**
 * Converter of the integer command parameters (the x and y of the addComponent command, read by
 * AddComponentWrapper): decimal text to Integer and back.
 */
public class IntegerParameterConverter extends AbstractParameterValueConverter {

	@Override
	public Object convertToObject(String parameterValue) throws ParameterValueConversionException {
		try {
			// Null passes through and "12" gives 12. "1.5", "" or a number outside the int range
			// gives a conversion exception.
			return parameterValue == null ? null : Integer.valueOf(parameterValue);
		} catch (NumberFormatException e) {
			throw new ParameterValueConversionException("Not an integer: " + parameterValue, e);
		}
	}

	@Override
	public String convertToString(Object parameterValue) throws ParameterValueConversionException {
		return parameterValue == null ? null : parameterValue.toString();
	}
}
