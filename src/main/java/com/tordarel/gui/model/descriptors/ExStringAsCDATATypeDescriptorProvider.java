package com.tordarel.gui.model.descriptors;

import com.tordarel.gui.model.primitive.ExString;

import java.util.Properties;

/**
 * Same as ExStringTypeDescriptorProvider except that it passes true, not false, as the third
 * BasicTypeDescriptor constructor flag.
 */
public class ExStringAsCDATATypeDescriptorProvider implements BasicTypeFactory {

	@Override
	public BasicTypeDescriptor createType(String name) {
		return new BasicTypeDescriptor(name, ExString.class, true);
	}

	@Override
	public BasicTypeDescriptor createType(String name, Properties properties) {
		return new BasicTypeDescriptor(name, ExString.class, true, properties);
	}

}
