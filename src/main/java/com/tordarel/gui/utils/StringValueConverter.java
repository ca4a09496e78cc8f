package com.tordarel.gui.utils;

import com.tordarel.commons.Assert;
import com.tordarel.gui.model.primitive.ExType;

import java.text.Format;

public final class StringValueConverter {

	/**
	 * Signature used to find both a public String constructor and a static fromString(String).
	 */
	private static Class[] stringArgTypes = {String.class}; 
	
	/**
	 * Like String.valueOf(Object), but returns empty string for <b>null</b> value
	 * @param value
	 * @return string value of <b>value</b> or empty string for null
	 */
	public static String toStringOrEmpty(Object value) {
		if (value == null) {
			return "";
		}
		return value.toString();
	}

	/**
	 * Equivalent to convertd = newValueType.Constructor(value.toString()). <p>
	 * Convert string value to instance of 'newValueType' class using its string constructor,
	 * or its static fromString method when there is no such constructor.
	 * Value is used as argument value for the constructor call.
	 * @param value
	 * @param newValueType
	 * @return <b>null</b> when <b>newValueType</b> is null. Empty instance of an {@link ExType} <b>newValueType</b> when value is <b>null</b> or empty,
	 *  otherwise <b>null</b> when value is <b>null</b>, value when its class equals <b>newValueType</b> or
	 *  created object.
	 */
	public static Object convert(Object value, Class newValueType) {
		return convertWithFormat(value, newValueType, null);
	}
	
	/**
	 * Equivalent to convertd = newValueType.Constructor(value.toString()). <p>
	 * Convert string value to instance of 'newValueType' class using its string constructor,
	 * or its static fromString method when there is no such constructor.
	 * Value is used as argument value for the constructor call.
	 * The format is set on created {@link ExType} instances.
	 * @param value
	 * @param newValueType
	 * @return <b>null</b> when <b>newValueType</b> is null. Empty instance of an {@link ExType} <b>newValueType</b> when value is <b>null</b> or empty,
	 *  otherwise <b>null</b> when value is <b>null</b>, value when its class equals <b>newValueType</b> or
	 *  created object.
	*/
	public static Object convertWithFormat(Object value, Class newValueType, Format format) {
		if (newValueType == null) {
			return null;
		}
		
		// create empty instance
		if (ExType.class.isAssignableFrom(newValueType) && (value == null || value instanceof String && ((String) value).equals(""))) {
			Object created;
			try {
				created = newValueType.newInstance();
				
				if (format != null && created instanceof ExType) {
					((ExType) created).setFormat(format);
				}
				
				return created;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if (value == null) {
			return null;
		} else if (value.getClass().equals(newValueType)) {
			return value;
		}

		try {
			String s = value.toString();
			if (String.class.equals(newValueType)) {
				return s;
			} else if (s.equals("")) {
				return null;
			} else {
				Object created;
				try {
					// The String constructor is preferred, e.g. Integer("42"). An exception it
					// throws ends up in the outer catch.
					created = newValueType.getConstructor(stringArgTypes).newInstance(s);
					
					if (format != null && created instanceof ExType) {
						((ExType) created).setFormat(format);
					}
					
				} catch (NoSuchMethodException e) {
					try {
						// fromString is used only when there is no such constructor, and the
						// format is not set on its result.
						created = newValueType.getMethod("fromString", stringArgTypes).invoke(null, value.toString());
					} catch (Exception e1) {
						Assert.fail(e1);	
						return null;
					}
				}
				return created;
			}
		} catch(Exception e) {
			// Any other failure is passed to Assert.fail and the conversion yields null.
			Assert.fail(e);
			return null;
		}
	}

	/**
	 * Static helpers only; not instantiable.
	 */
	private StringValueConverter() {
	};

}
