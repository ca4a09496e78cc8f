package com.tordarel.gui.propertytoolkit;

import com.tordarel.gui.model.descriptors.PropertyDescriptor;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ICellEditorValidator;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.properties.IPropertySource;

/**
 * Provides the editor, label provider and validator for a property.
 */
public interface UIPropertyToolkit {

	/**
	 * The setters supply the context that the getters below read.
	 */
	void setPropertyDescriptor(PropertyDescriptor attribute);
	void setEditableValue(Object editableValue);
	void setPropertySource(IPropertySource propertySource);
	
	/**
	 * Creates an editor for a property.
	 */
	CellEditor getEditor(Composite parent);
	
    /**
	 * Creates a label provider for a property.
	 */
	ILabelProvider getLabelProvider();

    /**
	 * Creates a validator for a property.
	 */
	ICellEditorValidator getValidator();
}
