/*
 * Lets a viewer column edit Attributes.Attribute2 values in a text cell. The editor opens with the
 * overridden value when there is one, and otherwise with the original value. Edits go to the
 * AttributeListener: a blank entry goes to attributeChanged, and any other text goes to
 * attributeValueChanged.
 */
package com.tordarel.gui;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.widgets.Composite;

/**
 * Text editing support for attribute values. An empty text resets the attribute.
 * 
 */
public class AliasEditingSupport extends EditingSupport {
	
	private AttributeListener manager;
	
	
	public AliasEditingSupport(ColumnViewer viewer, AttributeListener manager) {
		super(viewer);
		this.manager = manager;
	}

	@Override
	protected CellEditor getCellEditor(Object element) {
		return new TextCellEditor((Composite) getViewer().getControl());
	}

	@Override
	protected boolean canEdit(Object element) {
		return element instanceof Attributes.Attribute2;
	}

	@Override
	protected Object getValue(Object element) {
		if (element instanceof Attributes.Attribute2) {
			Attributes.Attribute2 item = (Attributes.Attribute2) element;
			// getValue is shown only when isOverridden is true, so an untouched attribute opens
			// with getOriginalValue in the editor.
			return item.isOverridden() ? item.getValue() : item.getOriginalValue();
		} else {
			return null;
		}
	}

	@Override
	protected void setValue(Object element, Object value) {
		if (element instanceof Attributes.Attribute2 && value instanceof String) {
			Attributes.Attribute2 item = (Attributes.Attribute2) element;
			String text = (String) value;
			// The text is trimmed before the check, so input of only spaces counts as empty and
			// resets the attribute. Non-String values and other element types are ignored.
			if ("".equals(text.trim())) {
				manager.attributeChanged(item);
			} else {
				manager.attributeValueChanged(item, text);
			}
		}
	}
}
