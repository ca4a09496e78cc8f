package com.tordarel.gui.propertytoolkit;

import com.tordarel.gui.model.ElementBase;
import com.tordarel.gui.model.descriptors.PropertyDescriptor;

import org.eclipse.jface.viewers.ICellEditorValidator;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.ui.views.properties.IPropertySource;

/**
 * Base implementation of the {@link UIPropertyToolkit} interface.
 * 
 *
 */
public abstract class AbstractUIPropertyToolkit implements UIPropertyToolkit {
	/**
	 * These are set through the setters before any getter or editor call; every subclass casts
	 * editableValue to ElementBase or a subtype.
	 */
	private PropertyDescriptor propertyDescriptor;
	private Object editableValue;
	private IPropertySource propertySource;
	protected ILabelProvider labelProvider;
	protected ICellEditorValidator validator;

	/**
	 * @return the propertyDescriptor
	 */
	protected PropertyDescriptor getPropertyDescriptor() {
		return propertyDescriptor;
	}

	/**
	 * @return the editableValue
	 */
	protected Object getEditableValue() {
		return editableValue;
	}

	/**
	 * @param desc the propertyDescriptor to set
	 */
	public void setPropertyDescriptor(PropertyDescriptor desc) {
		this.propertyDescriptor = desc;
	}
	
	/**
	 * @param editableValue the editableValue to set
	 */
	public void setEditableValue(Object editableValue) {
		this.editableValue = editableValue;
	}
	
	/**
	 * @param propertySource the propertySource to set
	 */
	public void setPropertySource(IPropertySource propertySource) {
		this.propertySource = propertySource;
	}
	
	/**
	 * @return the propertySource
	 */
	public IPropertySource getPropertySource() {
		return propertySource;
	}

	/**
	 * Created lazily once and cached, so a later change to the descriptor or editable value does
	 * not reach an existing provider.
	 */
	public ILabelProvider getLabelProvider() {
		if (labelProvider == null) {
			labelProvider = new PropertyLabelProvider((ElementBase)getEditableValue(), getPropertyDescriptor());
		}
		
		return labelProvider;
	}

	/**
	 * A null validator means cell edits are not validated.
	 */
	public ICellEditorValidator getValidator() {
		return null;
	}
}
