/*
 * Declares the property descriptors shared by lookup table kinds and a PROPERTIES array grouping
 * them; being abstract, it calls no setProperties itself and leaves that to subclasses.
 */
package com.tordarel.gui.model.descriptors;

/**
 * Abstract Descriptor of generic LookupTable.
 */
public abstract class LookupTableDescriptor extends DescriptorBase {

	public final static PropertyDescriptor ID_PROPERTY = new PropertyDescriptor("id", "ID", TypeDescriptors.ID_TYPE, true, true);
	public final static PropertyDescriptor NAME_PROPERTY = new PropertyDescriptor("name", "Name", TypeDescriptors.STRING_TYPE, true, true);
	/**
	 * Type and the two lock entries are not modifiable; type uses LOOKUP_TABLE_TYPE rather than a
	 * plain string.
	 */
	public final static PropertyDescriptor TYPE_PROPERTY = new PropertyDescriptor("type", "Type", TypeDescriptors.LOOKUP_TABLE_TYPE, true, false);
	public final static PropertyDescriptor METADATA_PROPERTY = new PropertyDescriptor("metadata", "Metadata", TypeDescriptors.METADATA_TYPE, true, true);
	public final static PropertyDescriptor LOCK_PROPERTY = new PropertyDescriptor("locked", "Locked", TypeDescriptors.BOOL_TYPE, true, false);
	public final static PropertyDescriptor LOCK_MESSAGE_PROPERTY = new PropertyDescriptor("lockMessage", "Lock message", TypeDescriptors.STRING_TYPE, true, false);

	public final static PropertyDescriptor[] PROPERTIES = new PropertyDescriptor[] { ID_PROPERTY, NAME_PROPERTY, TYPE_PROPERTY, METADATA_PROPERTY, LOCK_PROPERTY, LOCK_MESSAGE_PROPERTY };

}
