/*
 * Describes a lookup table kept in an external config file, by ID and config file URL only.
 */
package com.tordarel.gui.model.descriptors;

/**
 * Descriptor of external Lookup table.
 */
public class LookupTableConfigDescriptor extends LookupTableDescriptor {
   
	public final static PropertyDescriptor IDENTIFIER_PROPERTY = new PropertyDescriptor("id", "ID", TypeDescriptors.ID_TYPE, true, true);
	public final static PropertyDescriptor LOOKUP_CONFIG_PROPERTY = new PropertyDescriptor("lookupConfig", "Lookup table config file URL", TypeDescriptors.FILE_TYPE, true, true);
	
	public LookupTableConfigDescriptor() {
		// Replaces rather than extends the inherited PROPERTIES, so name, type and metadata do not
		// appear.
		setProperties(new PropertyDescriptor[] { IDENTIFIER_PROPERTY, LOOKUP_CONFIG_PROPERTY });
	}
	
}
