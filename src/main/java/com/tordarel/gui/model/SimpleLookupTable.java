/*
 * Flat-file lookup table that adds key, initial size and key-duplicate settings, whose property
 * names come from HashLookupTableDescriptor. The public constructor fills values from a Properties
 * object. The private one leaves them unset and is used only by createCopy.
 */
package com.tordarel.gui.model;

import com.tordarel.commons.collections.CompoundIterator;
import com.tordarel.gui.model.descriptors.DescriptorBase;
import com.tordarel.gui.model.descriptors.HashLookupTableDescriptor;

import java.util.Iterator;
import java.util.Properties;

public class SimpleLookupTable extends FlatfileLookupTable{

	public static final String KEY_PROPERTY = HashLookupTableDescriptor.KEY_PROPERTY.getName();

	public static final String INITIAL_SIZE_PROPERTY = HashLookupTableDescriptor.INITIAL_SIZE_PROPERTY.getName();

	public static final String KEY_DUPLICATES_PROPERTY = HashLookupTableDescriptor.KEY_DUPLICATES_PROPERTY.getName();
	
	private SimpleLookupTable(String id, String type, DescriptorBase descriptor){
		super(id, type, descriptor);
	}

	public SimpleLookupTable(String id, String type, DescriptorBase descriptor, Properties data){
		super(id, type, descriptor);
		setPropertiesFromProperties(data);
	}
	
	@Override
	public SimpleLookupTable createCopy() {
		// The copy gets a null id, the same type and descriptor, and then takes the property
		// values through copyTo.
		SimpleLookupTable ret = new SimpleLookupTable(null, getType(), getDescriptor());

		copyTo(ret);
		
		return ret;
	}
	
	@Override
	public Iterator properties() {
		// Lists these names first, in this order, followed by the superclass's names. CHARSET,
		// FILE_URL and DATA are inherited constants.
		return new CompoundIterator(new String[] {
				KEY_PROPERTY,
				CHARSET_PROPERTY,
				FILE_URL_PROPERTY,
				INITIAL_SIZE_PROPERTY,
				DATA_PROPERTY, 
				KEY_DUPLICATES_PROPERTY},super.properties());
	}

}
