package com.tordarel.gui.model.descriptors;

import com.tordarel.gui.model.primitive.ExString;

import java.util.Properties;

/**
 * Builds ExString-typed basic descriptors with the third constructor flag set to false, optionally
 * carrying the given properties.
 */
public class ExStringTypeDescriptorProvider implements BasicTypeFactory {

	public BasicTypeDescriptor createType(String name) {
		return new BasicTypeDescriptor(name, ExString.class, false);
	}

	public BasicTypeDescriptor createType(String name, Properties properties) {
		return new BasicTypeDescriptor(name, ExString.class, false, properties);
	}
}
