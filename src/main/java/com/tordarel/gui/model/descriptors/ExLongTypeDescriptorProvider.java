/*
 * Builds ExLong-typed basic descriptors, passing false for the third constructor flag, with or
 * without extra properties.
 */
package com.tordarel.gui.model.descriptors;

import com.tordarel.gui.model.primitive.ExLong;

import java.util.Properties;

public class ExLongTypeDescriptorProvider implements BasicTypeFactory {
	public BasicTypeDescriptor createType(String name) {
		return new BasicTypeDescriptor(name, ExLong.class, false);
	}

	public BasicTypeDescriptor createType(String name, Properties properties) {
		return new BasicTypeDescriptor(name, ExLong.class, false, properties);
	}
}
