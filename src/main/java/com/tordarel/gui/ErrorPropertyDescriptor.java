/*
 * Property descriptor over a mapping property. It reports that property's mapping errors as a
 * color and a text, and can forward drag-and-drop to an optional handler. Both the errors and the
 * id are looked up by the descriptor's MappingProperty.
 */
package com.tordarel.gui;

import java.util.Map;
import java.util.SortedSet;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.aldetec.component.tree.writer.model.design.MappingProperty;
import org.aldetec.component.tree.writer.util.MappingError;
import org.aldetec.exception.ConfigurationStatus;

import com.tordarel.gui.jface.ColorDescriptor;

/**
 * Property descriptor that highlights mapping errors of its property.
 * 
 */
public class ErrorPropertyDescriptor extends AttributePropertyDescriptor<MappingPropertyDescriptor> implements ColorDescriptor {
	
	/**
	 * Errors keyed by mapping property; may be null, in which case no color or text is reported.
	 */
	private Map<MappingProperty, SortedSet<MappingError>> mappingErrors;
	
	private boolean modifiable;
	
	/**
	 * Null unless the third constructor is used; without it, both drop checks return false.
	 */
	private MappingDropHandler dropHandler;

	/**
	 * Constructor.
	 * 
	 * @param attributeDescriptor
	 * @param errorMap
	 */
	public ErrorPropertyDescriptor(MappingPropertyDescriptor attributeDescriptor, Map<MappingProperty, SortedSet<MappingError>> errorMap) {
		this(attributeDescriptor, errorMap, true);
	}
	
	/**
	 * Constructor.
	 * 
	 * @param attributeDescriptor
	 * @param errorMap
	 * @param modifiable whether the property can be edited
	 */
	public ErrorPropertyDescriptor(MappingPropertyDescriptor attributeDescriptor, Map<MappingProperty, SortedSet<MappingError>> errorMap, boolean modifiable) {
		super(attributeDescriptor);
		this.mappingErrors = errorMap;
		this.modifiable = modifiable;
	}
	
	/**
	 * Constructor.
	 * 
	 * @param attributeDescriptor
	 * @param errorMap
	 * @param dropHandler used for drop validation and performing the drop
	 */
	public ErrorPropertyDescriptor(MappingPropertyDescriptor attributeDescriptor, Map<MappingProperty, SortedSet<MappingError>> errorMap, MappingDropHandler dropHandler) {
		// Always modifiable.
		this(attributeDescriptor, errorMap, true);
		this.dropHandler = dropHandler;
	}

	/**
	 * @see com.tordarel.gui.AttributePropertyDescriptor#createPropertyEditor(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	public CellEditor createPropertyEditor(Composite parent) {
		// A null editor keeps the property from being edited in the sheet.
		if (!modifiable) {
			return null;
		}
		
		CellEditor cellEditor = attributeDescriptor.getType().getCellEditor(parent);
		if (cellEditor.getControl() == null) {
			// make sure the editor's control is created
			cellEditor.create(parent);
		}

		return cellEditor;
    }

	/**
	 * @return {@link MappingProperty}
	 * 
	 * @see com.tordarel.gui.AttributePropertyDescriptor#getId()
	 */
	@Override
	public Object getId() {
		// The id is the mapping property itself, so isCompatibleWith treats two descriptors as
		// compatible only when they cover equal mapping properties.
		return attributeDescriptor.getMappingProperty();
	}
	
	/**
	 * @see com.tordarel.gui.AttributePropertyDescriptor#isCompatibleWith(org.eclipse.ui.views.properties.IPropertyDescriptor)
	 */
	@Override
	public boolean isCompatibleWith(IPropertyDescriptor anotherProperty) {
		return anotherProperty.getId().equals(getId());
	}

	/**
	 * @see com.tordarel.gui.jface.ColorDescriptor#getErrorForeground()
	 */
	@Override
	public Color getErrorForeground() {
		return null;
	}

	/**
	 * Returns needed color for error information.
	 * 
	 * @see com.tordarel.gui.jface.ColorDescriptor#getErrorColor()
	 */
	@Override
	public Color getErrorColor() {
		if (mappingErrors == null) {
			return null;
		}
		SortedSet<MappingError> propertyErrors = mappingErrors.get(attributeDescriptor.getMappingProperty());
		if (propertyErrors == null || propertyErrors.isEmpty()) {
			return null;
		}
		// Only the first error in the set's sort order decides the color: ERROR severity gives the
		// error color, and any other severity gives the info color.
		if (propertyErrors.first().getSeverity() == ConfigurationStatus.Severity.ERROR) {
			return MappingLabelProvider2.ERROR_COLOR;
		}
		return MappingLabelProvider2.INFO_COLOR;
	}

	/**
	 * @see com.tordarel.gui.jface.ColorDescriptor#getErrorText()
	 */
	@Override
	public String getErrorText() {
		if (mappingErrors == null) {
			return null;
		}
		SortedSet<MappingError> errors = mappingErrors.get(attributeDescriptor.getMappingProperty());
		if (errors == null || errors.isEmpty()) {
			return null;
		}
		// Joins every error on its own line. For errors A and B, the builder holds "A\nB\n" and
		// "A\nB" is returned.
		StringBuilder sb = new StringBuilder();
		for (MappingError mappingError : errors) {
			sb.append(mappingError.toString());
			sb.append('\n');
		}
		return sb.substring(0, sb.length() - 1); //return without last '\n'
	}

	/**
	 * @see com.tordarel.gui.jface.ColorDescriptor#canDrop(java.lang.Object, int, org.eclipse.swt.dnd.TransferData)
	 */
	@Override
	public boolean canDrop(Object target, int operation, TransferData transferType) {
		if (dropHandler == null) {
			return false;
		}
		return dropHandler.validateDrop(target, operation, transferType);
	}

	/**
	 * @see com.tordarel.gui.jface.ColorDescriptor#canDropSelection(org.eclipse.jface.viewers.IStructuredSelection)
	 */
	@Override
	public boolean canDropSelection(IStructuredSelection selection) {
		if (dropHandler == null) {
			return false;
		}
		// Passes the selection to performDrop, so this check also carries out the drop and returns
		// its result.
		return dropHandler.performDrop(selection);
	}

}
