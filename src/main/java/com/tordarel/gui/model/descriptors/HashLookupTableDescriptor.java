/*
 * Describes a hash lookup table's properties as the inherited
 * ExternalDataTableDescriptor.PROPERTIES followed by its own six entries, joined in the
 * constructor of each instance.
 */
package com.tordarel.gui.model.descriptors;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Descriptor of a hash lookup table
 */
public class HashLookupTableDescriptor extends ExternalDataTableDescriptor {

	/**
	 * The key is user-removable but not modifiable, unlike initial size and key duplicates.
	 */
	public final static PropertyDescriptor KEY_PROPERTY = new PropertyDescriptor("key", "Key", TypeDescriptors.KEY_TYPE, true, false);
	public final static PropertyDescriptor INITIAL_SIZE_PROPERTY = new PropertyDescriptor("initialSize", "Initial size", TypeDescriptors.INT_TYPE, true, true);
	public final static PropertyDescriptor KEY_DUPLICATES_PROPERTY = new PropertyDescriptor("keyDuplicates", "Allow key duplicates", TypeDescriptors.BOOL_TYPE, true, true);

	public static final PropertyDescriptor[] OWN_PROPERTIES = new PropertyDescriptor[] {
			KEY_PROPERTY,
			ExternalDataTableDescriptor.charsetProperty,
			ExternalDataTableDescriptor.fileURLProperty,
			INITIAL_SIZE_PROPERTY,
			ExternalDataTableDescriptor.dataProperty,
			KEY_DUPLICATES_PROPERTY
	};

	public HashLookupTableDescriptor() {
		List props = new ArrayList();
		props.addAll(Arrays.asList(ExternalDataTableDescriptor.PROPERTIES));
		props.addAll(Arrays.asList(OWN_PROPERTIES));
		// toArray with an empty PropertyDescriptor array types the raw list back and sizes the
		// result to the combined count.
		setProperties((PropertyDescriptor[]) props.toArray(new PropertyDescriptor[0]));
	}

}
