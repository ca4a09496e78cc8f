/*
 * Describes a graph parameter; the constructor flag picks the internal set of name, value, ID and
 * lock entries, or the external set that leads with the parameter file.
 */
package com.tordarel.gui.model.descriptors;

public class ParameterDescriptor extends DescriptorBase {

    /**
     * Every property here is created non-modifiable, the ID included, unlike the IDs of the
     * connection and sequence descriptors.
     */
    public final static PropertyDescriptor ID_PROPERTY = new PropertyDescriptor("id", "ID", TypeDescriptors.ID_TYPE, true, false);
	public final static PropertyDescriptor LOCKED_PROPERTY = new PropertyDescriptor("locked", "Locked", TypeDescriptors.BOOL_TYPE, true, false);
	public final static PropertyDescriptor LOCK_MESSAGE_PROPERTY = new PropertyDescriptor("lockMessage", "Lock message", TypeDescriptors.STRING_TYPE, true, false);
	public final static PropertyDescriptor NAME_PROPERTY = new PropertyDescriptor("name", "Name", TypeDescriptors.STRING_TYPE, true, false);
	public final static PropertyDescriptor VALUE_PROPERTY = new PropertyDescriptor("value", "Value", TypeDescriptors.STRING_TYPE, true, false);
	public final static PropertyDescriptor PARAMETER_FILE_PROPERTY = new PropertyDescriptor("parameterFile", "Parameter file", TypeDescriptors.STRING_TYPE, true, false);
	
	private final static PropertyDescriptor[] INTERNAL_PROPERTIES = new PropertyDescriptor[] { NAME_PROPERTY, VALUE_PROPERTY, ID_PROPERTY, LOCKED_PROPERTY, LOCK_MESSAGE_PROPERTY };
	/**
	 * The external set drops both lock entries and puts the parameter file first.
	 */
	private final static PropertyDescriptor[] EXTERNAL_PROPERTIES = new PropertyDescriptor[] { PARAMETER_FILE_PROPERTY, NAME_PROPERTY, VALUE_PROPERTY, ID_PROPERTY };

	public ParameterDescriptor(boolean isExternal) {
		setProperties(isExternal ? EXTERNAL_PROPERTIES : INTERNAL_PROPERTIES);
	}
	
}
