package com.tordarel.gui.propertytoolkit;

/**
 * A {@link DescriptorPropertySource} adapted for cases when a property is itself a property source.
 */
public abstract class ChildPropertySource extends DescriptorPropertySource {
	
	private final DescriptorPropertySource parentSource;
	private final Object sourceId;

	/**
	 * sourceId is the id under which parentSource stores this object. Any edit pushes the whole
	 * getEditableValue result to the parent; the propertyId and value given to setPropertyValue
	 * are ignored. Subclasses must therefore keep that object current.
	 */
	public ChildPropertySource(ElementPropertyDescriptor[] descriptors, DescriptorPropertySource parentSource, Object sourceId) {
		super(descriptors);
		this.parentSource = parentSource;
		this.sourceId = sourceId;
	}
	
	/**
	 * Should return the current property source object.
	 */
	@Override
	public abstract Object getEditableValue();
	
	/**
	 * Should return a property value of the source object.
	 */
	@Override
	public abstract Object getPropertyValue(Object propertyId);
	
	/**
	 * Saves the current state of this source object so it can be read later:
	 * by sending it to the parent source.
	 */
	@Override
	public void setPropertyValue(Object propertyId, Object value) {
		//setPropertyValue invoked on the parent source with the edited source as the edited object,
		//sourceId is the id with which the parent source will store the edited object.
		parentSource.setPropertyValue(sourceId, getEditableValue());
	}
}
