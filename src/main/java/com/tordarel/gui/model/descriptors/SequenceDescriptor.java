/*
 * Describes a sequence's properties; the constructor flag picks the full set of ID, name, type,
 * start, step, cached, file, current value and lock entries, or only the external config URL and
 * ID. ComponentRegistry builds one shared instance of each form.
 */
package com.tordarel.gui.model.descriptors;

public class SequenceDescriptor extends DescriptorBase {
    
    public final static PropertyDescriptor ID_PROPERTY = new PropertyDescriptor("id", "ID", TypeDescriptors.ID_TYPE, true, true);

	public final static PropertyDescriptor NAME_PROPERTY = new PropertyDescriptor("name", "Name", TypeDescriptors.STRING_TYPE, true, true);

	public final static PropertyDescriptor TYPE_PROPERTY = new PropertyDescriptor("type", "Type", TypeDescriptors.STRING_TYPE, true, false);
	
	/**
	 * Start is looked up by the name "long" rather than through a TypeDescriptors constant, while
	 * step and cached use INT_TYPE.
	 */
	public final static PropertyDescriptor START_PROPERTY = new PropertyDescriptor("start", "Start", TypeDescriptors.getTypeDescriptor("long"), true, true);
	
	public final static PropertyDescriptor STEP_PROPERTY = new PropertyDescriptor("step", "Step", TypeDescriptors.INT_TYPE, true, true);

	public final static PropertyDescriptor CACHED_PROPERTY = new PropertyDescriptor("cached", "Cached", TypeDescriptors.INT_TYPE, true, true);

	public final static PropertyDescriptor FILE_PROPERTY = new PropertyDescriptor("fileURL", "File", TypeDescriptors.FILE_TYPE, true, true);

	/**
	 * The current value is shown but not modifiable, as are type and both lock entries.
	 */
	public final static PropertyDescriptor VALUE_PROPERTY = new PropertyDescriptor("value", "Current value", TypeDescriptors.STRING_TYPE, true, false);

	public final static PropertyDescriptor SEQ_CONFIG_PROPERTY = new PropertyDescriptor("seqConfig", "URL to external sequence", TypeDescriptors.STRING_TYPE, true, true);

	public final static PropertyDescriptor LOCK_PROPERTY = new PropertyDescriptor("locked", "Locked", TypeDescriptors.BOOL_TYPE, true, false);

	public final static PropertyDescriptor LOCK_MESSAGE_PROPERTY = new PropertyDescriptor("lockMessage", "Lock message", TypeDescriptors.STRING_TYPE, true, false);

	private final static PropertyDescriptor[] DEFAULT_PROPERTIES = new PropertyDescriptor[] { 
		ID_PROPERTY, NAME_PROPERTY, TYPE_PROPERTY, START_PROPERTY, STEP_PROPERTY, CACHED_PROPERTY, FILE_PROPERTY, VALUE_PROPERTY, LOCK_PROPERTY, LOCK_MESSAGE_PROPERTY
	};

	/**
	 * ID comes second here but first in the full set.
	 */
	private final static PropertyDescriptor[] EXTERNAL_PROPERTIES = new PropertyDescriptor[] { 
		SEQ_CONFIG_PROPERTY, ID_PROPERTY
	};

    public SequenceDescriptor(boolean isExternal) {
    	setProperties(isExternal ? EXTERNAL_PROPERTIES : DEFAULT_PROPERTIES);
    }
}
