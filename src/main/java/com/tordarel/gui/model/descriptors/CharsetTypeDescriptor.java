package com.tordarel.gui.model.descriptors;

import com.tordarel.gui.model.primitive.ExString;

import java.nio.charset.Charset;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * This class describes the enumeration of possible charsets. Each available charset is
 * {@link #add(java.lang.Object, String) added} as an item; ExString is used for the representation of the values.
 */
public class CharsetTypeDescriptor extends EnumTypeDescriptor  {
	
	// available charsets, looked up once when the class is loaded
	private static final Map charsets = Charset.availableCharsets();
	
	public static final String DEFAULT_ENCODING = "ISO-8859-1";
	
	public CharsetTypeDescriptor() {
		this(null);
	}

	/**
	 * Constructs the descriptor of enumeration over all the possible charsets.
	 */
	public CharsetTypeDescriptor(Properties properties) {
		super(ExString.class, properties);
		
		// One item per available charset; the canonical name is both the ExString value and the
		// display text.
		for (String s: (Set<String>) charsets.keySet()) {
            add(new ExString(s), s);
		}
	}
	
}
