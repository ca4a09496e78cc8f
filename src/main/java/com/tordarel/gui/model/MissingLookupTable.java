package com.tordarel.gui.model;

import com.tordarel.gui.model.descriptors.DescriptorBase;

import java.util.Properties;

/**
 * Lookup table of a type no plug-in provides (or a shared table whose config cannot be read): its
 * properties are kept as they are so the graph is written back unchanged; its data cannot be viewed.
 */
public class MissingLookupTable extends LookupTable {

	public MissingLookupTable(String id, String type, DescriptorBase descriptor, Properties properties) {
		super(id, type, descriptor);
		// The properties are stored as given, so the graph is written back unchanged.
		setPropertiesFromProperties(properties);
	}

	@Override
	public MissingLookupTable createCopy() {
		// The copy keeps the type, the descriptor and the properties, but gets a null id.
		MissingLookupTable ret = new MissingLookupTable(null, getType(), getDescriptor(), getPropertiesAsProperties());
		copyTo(ret);
		return ret;
	}

	@Override
	public boolean isViewDataSupported() {
		// Without a plug-in for this type, there is nothing to read the data.
		return false;
	}
}
