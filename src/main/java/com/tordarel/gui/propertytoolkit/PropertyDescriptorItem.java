/*
 * Adapts a model PropertyDescriptor to Eclipse's IPropertyDescriptor. Editor creation, validation,
 * labels and the editing context are forwarded to a UIPropertyToolkit, which is either given
 * directly or created by ToolkitRegistry. The toolkits read the editable value and property source
 * when they build editors. For that reason setEditableValue and setPropertySource are expected to
 * be called before createPropertyEditor.
 */
package com.tordarel.gui.propertytoolkit;

import com.tordarel.commons.utils.StringUtils;
import com.tordarel.gui.jface.viewers.MultiLineTextCellEditor;
import com.tordarel.gui.model.descriptors.PropertyDescriptor;
import com.tordarel.gui.model.primitive.ExString;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertySource;

/**
 * Wraps {@link PropertyDescriptor} together with its {@link UIPropertyToolkit}
 * so that it can be shown in the property sheet.
 */
public class PropertyDescriptorItem implements IPropertyDescriptor
{
	/** Property descriptor of this item */
	private final PropertyDescriptor descriptor;
		
	/**
	 * Corresponding property toolkit of this item
	 */
	private final UIPropertyToolkit toolkit;
	
	
	public PropertyDescriptorItem(PropertyDescriptor descriptor, UIPropertyToolkit toolkit) {
		this.toolkit = toolkit;
		this.descriptor = descriptor;
	}
	
	
	/**
	 * @return underlying property descriptor
	 */
	public PropertyDescriptor getPropertyDescriptor() {
		return descriptor;
	}

	
	public PropertyDescriptorItem(PropertyDescriptor property) {
		// The registry chooses a toolkit that matches this descriptor.
		this(property, ToolkitRegistry.getInstance().createToolkit(property));
	}

	public CellEditor createPropertyEditor(Composite composite)
	{
		// For non-modifiable properties, ExString values get a read-only multi-line editor. All
		// other types get no editor at all.
		if (!descriptor.isModifiable()) {
			// read-only string properties are still shown in a non-editable text editor
			if (descriptor.getType().getType() == ExString.class)
				return new MultiLineTextCellEditor(composite, getLabelProvider(), false);
			return null;
		}

		CellEditor editor = toolkit.getEditor(composite);
		// A validator is attached only to a non-null editor, and it may itself be null.
		if (editor != null)
			editor.setValidator(toolkit.getValidator());

		return editor;
	}

	public java.lang.String getCategory() {
		return descriptor.getCategory().getName();
	}

	public java.lang.String getDescription() {
		// The description reuses the display name.
		return descriptor.getDisplayName();
	}

	public java.lang.String getDisplayName() {
		java.lang.String ret = descriptor.getDisplayName();
		// When the display name is empty, the raw property name is shown instead.
		if (StringUtils.isEmpty(ret)) {
			ret = descriptor.getName();
		}
		return ret; 
	}

	public java.lang.String[] getFilterFlags()
	{
		return new java.lang.String[0];
	}

	public java.lang.Object getHelpContextIds()
	{
		return null;
	}

	public java.lang.Object getId() {
		// The id is the property name, which is also the key that toolkits pass to
		// getPropertyValue.
		return descriptor.getName();
	}

	public ILabelProvider getLabelProvider() {
		return toolkit.getLabelProvider();
	}

	public boolean isCompatibleWith(IPropertyDescriptor anotherProperty)
	{
		// Returning false stops the property sheet from merging this entry with another when
		// several elements are selected.
		return false;
	}

	public java.lang.Object getDefaultValue() {
		return descriptor.getDefaultValue();
	}
	
	public void setEditableValue(java.lang.Object value) {
		toolkit.setEditableValue(value);
	}

	public void setPropertySource(IPropertySource propertySource) {
		toolkit.setPropertySource(propertySource);
	}
}
