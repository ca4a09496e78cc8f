/*
 * Adapts a fixed array of ElementPropertyDescriptor objects to the Eclipse IPropertySource
 * contract and leaves reading and writing values to subclasses. getPropertyDescriptors returns the
 * array given to the constructor. resetPropertyValue finds the descriptor with the matching id and
 * writes its default value back through the subclass's setPropertyValue.
 */
package com.tordarel.gui.propertytoolkit;

import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertySource;

/**
 * Subclasses should implement 'getPropertyValue', 'getEditableValue' and
 * 'setPropertyValue'.
 */
public abstract class DescriptorPropertySource implements IPropertySource {
	
	private ElementPropertyDescriptor[] descriptors; 
	
	public DescriptorPropertySource(ElementPropertyDescriptor[] descs) {
		this.descriptors = descs;
	}
	
	public abstract Object getEditableValue();

	public IPropertyDescriptor[] getPropertyDescriptors() {
		return this.descriptors;
	}

	/**
	 * Every id is reported as set, so a caller asking whether a property differs from its default
	 * always gets true.
	 */
	public boolean isPropertySet(Object id) {
		return true;
	}

	public void resetPropertyValue(Object id) {
		ElementPropertyDescriptor desc = findDescriptor(id);
		setPropertyValue(id, desc.getDefaultValue());
	}

	public abstract Object getPropertyValue(Object id);
	
	public abstract void setPropertyValue(Object id, Object value);
	
	/**
	 * Compares each descriptor id with equals in array order and returns the first match, or null
	 * when no id matches.
	 */
	private ElementPropertyDescriptor findDescriptor(Object id) {
		ElementPropertyDescriptor[] descs = (ElementPropertyDescriptor[])getPropertyDescriptors();
		
		for (int i = 0; i < descs.length; i++) {
			if (descs[i].getId().equals(id)) {
				return descs[i];
			}
		}
		
		return null;
	}
}
